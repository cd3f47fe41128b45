/*
 * A source of EJB naming settings, ordered by priority, which PbEjbContext merges from every CDI
 * bean that implements it.
 */
package ru.welvatec.ejb;

import java.util.Collections;
import java.util.Map;

public interface PbEjbConfig {

    Map<Class<?>, String> obtainBeanNames();

    default Map<String, String> obtainBeanAltNamesWeb() {
        return Collections.emptyMap();
    }

    default int obtainPriority() {
        return 100;
    }
}
