/*
 * Stateless bean whose methods, run inside an EJB call, look up Greeter by its configured name or
 * obtain this bean's own reference.
 */
package ru.welvatec.ejb;

import jakarta.ejb.Stateless;

import ru.welvatec.PbBeanUtils;

/**
 * Runs the lookups inside an EJB method.
 */
@Stateless
public class GreeterCaller {

    public String greet() {
        return PbBeanUtils.lookupEjb(Greeter.class).greet();
    }

    public String greetThroughThis() {
        return PbBeanUtils.obtainEjbThis(GreeterCaller.class).greet();
    }
}
