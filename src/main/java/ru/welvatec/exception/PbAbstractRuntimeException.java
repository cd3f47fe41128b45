package ru.welvatec.exception;

import jakarta.ejb.ApplicationException;

import ru.welvatec.PbStringUtils;

/**
 * Корневое исключение, совместимое с ejb, но без требований к обязательным параметрам (применимо в проектах где не нужен локализованый формат вывода исключений)
 *
 */
@ApplicationException(rollback = true)
public abstract class PbAbstractRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Appends the message of the first Pb exception in the cause chain, or of the cause itself,
     * after " -> "; a blank message is replaced by that exception's class name.
     */
    protected PbAbstractRuntimeException(String pMessage, Throwable pCause) {
        super(buildMessage(pMessage, pCause), pCause);
    }

    /**
     * Unlike the cause-taking constructor, the message is passed through unchanged.
     */
    protected PbAbstractRuntimeException(String pMessage) {
        super(pMessage);
    }

    public PbAbstractRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * A null pMessage yields "null -> ..." when a cause is present, because of string
     * concatenation.
     */
    private static String buildMessage(String pMessage, Throwable pCause) {
        String ret = pMessage;
        if (pCause != null) {
            final Throwable realCause = obtainCause(pCause);
            ret = ret + " -> " + (PbStringUtils.isBlank(realCause.getMessage()) ? realCause.getClass().getName() : realCause.getMessage());
        }
        return ret;

    }

    /**
     * Возвращает первое исключение Pb в цепочке причин, либо само исключение, если такого нет
     *
     * @param exception исходное исключение
     * @return найденное исключение Pb либо исходное исключение
     */
    public static Throwable obtainCause(final Throwable exception) {
        //проходим по всей цепочке исключений, но не дальше пока 
        //не дошли до нашего проприеторного исключения
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof PbAbstractRuntimeException) {
                return cause;
            }
        }
        return exception;
    }
}
