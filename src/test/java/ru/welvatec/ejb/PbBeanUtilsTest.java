/*
 * Runs PbBeanUtils against the beans and configs of this package. It covers named EJB lookup under
 * config priorities and web alternatives, and the fallback to CDI for unconfigured types. It also
 * covers the bean's own reference, obtainable only inside an EJB call, and CDI events fired with
 * and without a qualifier.
 */
package ru.welvatec.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ejb.embeddable.EJBContainer;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.welvatec.PbBeanUtils;

/**
 * The EJB and CDI calls in TomEE's embeddable container, started once: PbEjbContext reads the
 * configs when its class loads.
 */
class PbBeanUtilsTest {

    /**
     * Shared by all tests; created before the first and closed after the last.
     */
    private static EJBContainer container;

    @BeforeAll
    static void startContainer() {
        container = EJBContainer.createEJBContainer();
    }

    @AfterAll
    static void closeContainer() {
        container.close();
    }

    @Test
    void lookupEjbPicksConfiguredName() {
        // an unconfigured class falls back to plain CDI
        GreeterCaller caller = PbBeanUtils.lookupEjb(GreeterCaller.class);

        // Inside the EJB, Greeter maps to russianGreeter from LowPriority. Called from the test,
        // outside any EJB, that name is swapped for the web alternative englishGreeter, hence
        // "hello".
        assertEquals("привет", caller.greet());
        // PlainGreeter, a CDI bean, also implements Greeter and is passed over
        assertEquals("hello", PbBeanUtils.lookupEjb(Greeter.class).greet());
        // Missing, mapped only by HighPriority to "nobody", must make the lookup throw.
        assertThrows(PbEjbLookupException.class, () -> PbBeanUtils.lookupEjb(GreeterConfigs.Missing.class));
    }

    @Test
    void obtainEjbThisOnlyInsideEjb() {
        // greetThroughThis runs inside the bean, so its own reference is found; the same call made
        // from the test must throw.
        assertEquals("привет", PbBeanUtils.lookupEjb(GreeterCaller.class).greetThroughThis());
        assertThrows(IllegalStateException.class, () -> PbBeanUtils.obtainEjbThis(GreeterCaller.class));
    }

    @Test
    void lookupCdiBean() {
        assertInstanceOf(PingObserver.class, PbBeanUtils.lookupCdiBean(PingObserver.class));
    }

    @Test
    void fireEventReachesObserversOfRuntimeClass() {
        Object ping = new PingObserver.Ping();
        BeanManager beanManager = CDI.current().getBeanManager();

        // Each unqualified event reaches only onPing. Passing LOUD adds onLoudPing, whether the
        // BeanManager is given or taken by default.
        assertEquals(List.of("any"), fired(() -> PbBeanUtils.fireEvent(ping)));
        assertEquals(List.of("any", "loud"), fired(() -> PbBeanUtils.fireEvent(ping, PingObserver.LOUD)));
        assertEquals(List.of("any"), fired(() -> PbBeanUtils.fireEvent(beanManager, ping)));
        assertEquals(List.of("any", "loud"), fired(() -> PbBeanUtils.fireEvent(beanManager, ping, PingObserver.LOUD)));
    }

    /**
     * Clears the shared list, fires, then sorts, since CDI does not fix the order of observers
     * without a priority.
     */
    private static List<String> fired(Runnable fire) {
        PingObserver.RECEIVED.clear();
        fire.run();
        return PingObserver.RECEIVED.stream().sorted().toList();
    }
}
