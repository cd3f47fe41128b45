package ru.welvatec.ejb;

import java.util.Map;

/**
 * Two configs mapping Greeter: the lower priority one wins, and outside an EJB its name is
 * replaced by the web alternative.
 */
public class GreeterConfigs {

    public interface Missing {
    }

    public static class HighPriority implements PbEjbConfig {

        @Override
        public Map<Class<?>, String> obtainBeanNames() {
            // No bean has the name "nobody", so looking up Missing must fail.
            return Map.of(Greeter.class, "englishGreeter", Missing.class, "nobody");
        }

        @Override
        public int obtainPriority() {
            return 200;
        }
    }

    /**
     * This config does not override the priority, so it keeps the interface default; the tests
     * expect this config to win for Greeter.
     */
    public static class LowPriority implements PbEjbConfig {

        @Override
        public Map<Class<?>, String> obtainBeanNames() {
            return Map.of(Greeter.class, "russianGreeter");
        }

        @Override
        public Map<String, String> obtainBeanAltNamesWeb() {
            // Outside an EJB, russianGreeter becomes englishGreeter.
            return Map.of("russianGreeter", "englishGreeter");
        }
    }
}
