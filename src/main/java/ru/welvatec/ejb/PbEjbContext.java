/*
 * Resolves EJB references through CDI by EJB name, so that an interface with several
 * implementations gives a chosen one. The singleton merges every PbEjbConfig once, when it is
 * created. lookupEjb then picks a name, switching to the alternative name outside an EJB context.
 * It finds the implementation class whose EJB annotation carries that name, caches the class, and
 * returns a CDI reference to the bean of exactly that class. An interface with no configured name
 * is left to plain CDI resolution.
 */
package ru.welvatec.ejb;

import jakarta.ejb.Singleton;
import jakarta.ejb.Stateful;
import jakarta.ejb.Stateless;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PbEjbContext {

    /**
     * Created eagerly while the class initializes, and the constructor calls CDI.current(). The
     * class must first be used while a CDI container is running. Configs are read only at that
     * moment.
     */
    private static final PbEjbContext INSTANCE = new PbEjbContext();

    /**
     * Interface mapped to EJB name, merged from every config.
     */
    private final Map<Class<?>, String> beanNames;
    /**
     * EJB name mapped to the name used when no EJB context is found.
     */
    private final Map<String, String> beanAltNamesWeb;
    // implementation classes cached per interface and bean name
    private final Map<Class<?>, Map<String, Class<?>>> implClasses = new ConcurrentHashMap<>();

    private PbEjbContext() {

        Map<Class<?>, String> names = new HashMap<>();
        Map<String, String> altNamesWeb = new HashMap<>();

        // Configs are applied from highest to lowest priority, so later puts overwrite earlier
        // ones. For example, with priority 100 and 50 configs that both map one interface, the 50
        // entry wins.
        CDI.current().select(PbEjbConfig.class)
            .stream()
            .sorted(Comparator.comparing(PbEjbConfig::obtainPriority, Comparator.reverseOrder()))
            .forEach(config -> {
                names.putAll(config.obtainBeanNames());
                altNamesWeb.putAll(config.obtainBeanAltNamesWeb());
            });

        beanNames = Collections.unmodifiableMap(names);
        beanAltNamesWeb = Collections.unmodifiableMap(altNamesWeb);
    }

    public static PbEjbContext getInstance() {
        return INSTANCE;
    }

    public <T> T lookupEjb(Class<T> ejbClass) {

        String beanName = obtainBeanName(ejbClass);
        if(beanName != null) {
            Bean<T> bean = obtainBean(ejbClass, beanName);
            BeanManager beanManager = CDI.current().getBeanManager();

            CreationalContext<T> ctx = beanManager.createCreationalContext(null);

            return (T) beanManager.getReference(bean, ejbClass, ctx);
        }

        // An unconfigured interface goes through ordinary typesafe resolution, which fails when
        // the type is ambiguous or unsatisfied.
        return CDI.current().select(ejbClass).get();
    }

    private String obtainBeanName(Class<?> ejbClass) {

        String beanName = beanNames.get(ejbClass);

        if(beanName == null) {
            return null;
        }

        String altBeanName = beanAltNamesWeb.get(beanName);
        if(altBeanName == null) {
            return beanName;
        }

        // outside of an EJB context the alternative name is used
        InitialContext initialContext;
        try {
            initialContext = new InitialContext();
            try {
                // The lookup only probes for an EJB context. Any NamingException here, from
                // creating the context, the lookup or close, selects the alternative name.
                initialContext.lookup("java:comp/EJBContext");
            } finally {
                initialContext.close();
            }
        } catch (NamingException e) {
            return altBeanName;
        }

        return beanName;
    }

    private <T> Bean<T> obtainBean(Class<T> ejbClass, String beanName) {

        // Two passes over the beans of ejbClass: the cached name lookup picks the class, then the
        // Bean with exactly that class is chosen.
        Class<?> implClass = obtainImplClass(ejbClass, beanName);

        BeanManager beanManager = CDI.current().getBeanManager();
        for(Bean<?> bean: beanManager.getBeans(ejbClass)) {
            Class<?> beanClass = bean.getBeanClass();
            if(beanClass == implClass) {
                return (Bean<T>) bean;
            }
        }

        throw new PbEjbLookupException(String.format("EJB с именем '%s', реализующий интерфейс '%s' не найден", beanName, ejbClass));
    }

    private Class<?> obtainImplClass(Class<?> ejbClass, String beanName) {
        // Cached per interface and then per name. If the mapping function throws,
        // ConcurrentHashMap stores nothing, so a failed name is searched again on the next call.
        return implClasses.computeIfAbsent(ejbClass, interfaceClass -> new ConcurrentHashMap<>())
            .computeIfAbsent(beanName, name -> {

            BeanManager beanManager = CDI.current().getBeanManager();
            for(Bean<?> bean : beanManager.getBeans(ejbClass)) {
                Class<?> beanClass = bean.getBeanClass();
                try {
                    if (beanName.equals(obtainEJBName(beanClass))) {
                        return beanClass;
                    }
                } catch (PbEjbLookupException e) {
                    // a CDI bean or producer exposing the interface is not an EJB and is skipped
                }
            }

            throw new PbEjbLookupException(String.format("EJB с именем '%s', реализующий интерфейс '%s' не найден", beanName, ejbClass));
        });
    }

    /**
     * The annotations are checked as Stateless, then Singleton, then Stateful. The name of the
     * first one present is returned.
     */
    private String obtainEJBName(Class<?> beanClass) {

        Stateless statelessAnnotation = beanClass.getAnnotation(Stateless.class);
        if(statelessAnnotation != null) {
            return statelessAnnotation.name();
        }

        Singleton singletonAnnotation = beanClass.getAnnotation(Singleton.class);
        if(singletonAnnotation != null) {
            return singletonAnnotation.name();
        }

        Stateful statefulAnnotation = beanClass.getAnnotation(Stateful.class);
        if(statefulAnnotation != null) {
            return statefulAnnotation.name();
        }

        throw new PbEjbLookupException(String.format("Класс '%s' не является EJB", beanClass));
    }
}
