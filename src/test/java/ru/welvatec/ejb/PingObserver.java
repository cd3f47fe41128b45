/*
 * Application-scoped observer that records in a static list which observers a fired Ping reached.
 * onPing takes any Ping, and onLoudPing takes only Pings qualified @Loud.
 */
package ru.welvatec.ejb;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@ApplicationScoped
public class PingObserver {

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Loud {
    }

    /**
     * Literal instance used to pass the Loud qualifier when firing.
     */
    public static final AnnotationLiteral<Loud> LOUD = new AnnotationLiteral<Loud>() {
    };

    public static class Ping {
    }

    public static final List<String> RECEIVED = new ArrayList<>();

    void onPing(@Observes Ping ping) {
        RECEIVED.add("any");
    }

    void onLoudPing(@Observes @Loud Ping ping) {
        RECEIVED.add("loud");
    }
}
