/*
 * Turns each java.util.logging record into one text entry framed by "[#|" and "|#]", with fields
 * separated by "|#|": timestamp, level, logger name, thread ID, source class, source method and
 * message. format picks one of two prebuilt patterns depending on whether the record carries a
 * throwable. The second pattern adds the printed stack trace as one more field, starting on its
 * own line. Every entry ends with the platform line separator.
 */
package ru.welvatec.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Форматтер для логов в формате, аналогичном
 * org.glassfish.main.common.logging.formatter.UniformLogFormatter
 *
 */
public class PbFormatter extends Formatter {

    public final static String START = "[#|";
    public final static String DELIM = "|#|";
    public final static String END = "|#]";
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * The "<" flag makes %tF, %tT and %tL reuse the same Date argument, giving
     * yyyy-MM-ddTHH:mm:ss.SSS in the default time zone, so six %s slots follow that one date.
     */
    private static final String MESSAGE = "%tFT%<tT.%<tL|#|%s|#|%s|#|%s|#|%s|#|%s|#|%s";
    private static final String EXCEPTION = DELIM + System.lineSeparator() + "%s";
    private static final String FORMAT_MESSAGE = START + MESSAGE + END + System.lineSeparator();
    private static final String FORMAT_EXCEPTION = START + MESSAGE + EXCEPTION + END + System.lineSeparator();

    @Override
    public String format(LogRecord record) {
        if (record.getThrown() == null) {
            return String.format(FORMAT_MESSAGE,
                new Date(record.getMillis()),
                record.getLevel(),
                record.getLoggerName(),
                record.getThreadID(),
                obtainSourceClassName(record),
                record.getSourceMethodName(),
                record.getMessage()
            );
        } else {
            // This call passes eight arguments against seven above, because the stack trace fills
            // the %s that EXCEPTION adds.
            return String.format(FORMAT_EXCEPTION,
                new Date(record.getMillis()),
                record.getLevel(),
                record.getLoggerName(),
                record.getThreadID(),
                obtainSourceClassName(record),
                record.getSourceMethodName(),
                record.getMessage(),
                obtainStackTrace(record)
            );
        }
    }

    private String obtainStackTrace(LogRecord record) {
        String ret = null;
        // Closing a StringWriter is declared to throw IOException, so the catch is required; if it
        // fires, null is returned and the entry shows "null" as the trace.
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            record.getThrown().printStackTrace(pw);
            ret = sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Вычисляет и возвращает имя класса, откуда вызван код для формата UniformLogFormatter
     *
     * @param record
     * @return имя класса, откуда вызван код либо значение записи
     */
    private String obtainSourceClassName(LogRecord record) {
        String ret = record.getSourceClassName();
        if (ret != null) {
            // Отрезаем суффикс сгенерированного прокси-класса, начинающийся с "$$"
            int ind = ret.indexOf("$$");
            // The test is ind > 0, so "com.acme.Service$$Proxy" becomes "com.acme.Service", while
            // a name that starts with "$$" is kept whole; a null name is printed as "null".
            if (ind > 0) {
                ret = record.getSourceClassName().substring(0, ind);
            }
        }
        return ret;
    }

}
