/*
 * A runtime exception for an EJB name, implementation or class that PbEjbContext cannot resolve.
 */
package ru.welvatec.ejb;

import ru.welvatec.exception.PbAbstractRuntimeException;

public class PbEjbLookupException extends PbAbstractRuntimeException {

    public PbEjbLookupException(String message) {
        super(message);
    }

    public PbEjbLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
