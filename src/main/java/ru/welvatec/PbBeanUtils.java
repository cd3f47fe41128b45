/*
 * Static helpers for getting beans and firing events. EJB lookup goes through the PbEjbContext
 * singleton, and CDI lookup and events go through CDI.current(). obtainEjbThis gets the running
 * EJB's own business reference through its SessionContext in JNDI. Each fireEvent overload without
 * a BeanManager uses the current container's manager and passes to the overload that takes one.
 */
package ru.welvatec;

import jakarta.ejb.SessionContext;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.util.AnnotationLiteral;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import ru.welvatec.ejb.PbEjbContext;

public class PbBeanUtils {

    private PbBeanUtils() {
        // prevent instantiation
    }

    public static <T> T lookupEjb(Class<T> ejbClass) {
        return PbEjbContext.getInstance().lookupEjb(ejbClass);
    }

    public static <T> T lookupCdiBean(Class<T> beanClass) {
        return CDI.current().select(beanClass).get();
    }

    /**
     * Works only inside an EJB invocation. Elsewhere the JNDI lookup fails and its NamingException
     * is rethrown wrapped in an IllegalStateException.
     */
    public static <T> T obtainEjbThis(Class<T> cls) {
        try {
            InitialContext initialContext = new InitialContext();
            SessionContext sessionContext;
            try {
                sessionContext = (SessionContext) initialContext.lookup("java:comp/EJBContext");
            } finally {
                // The finally block closes the context even when the lookup throws. The
                // SessionContext already fetched is used after that.
                initialContext.close();
            }
            return sessionContext.getBusinessObject(cls);
        }
        catch(NamingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static <T> void fireEvent(T event) {
        fireEvent(CDI.current().getBeanManager(), event);
    }

    public static <T> void fireEvent(T event, AnnotationLiteral<?>... annotations) {
        fireEvent(CDI.current().getBeanManager(), event, annotations);
    }

    public static <T> void fireEvent(BeanManager beanManager, T event) {
        // The event type comes from the runtime class, not from T. A subclass instance passed
        // through a supertype variable is fired as the subclass type.
        Class<T> eventClass = (Class<T>) event.getClass();
        beanManager.getEvent().select(eventClass).fire(event);
    }

    public static <T> void fireEvent(BeanManager beanManager, T event, AnnotationLiteral<?>... annotations) {
        Class<T> eventClass = (Class<T>) event.getClass();
        beanManager.getEvent().select(eventClass, annotations).fire(event);
    }
}
