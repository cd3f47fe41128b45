/*
 * Checks the layout of PbFormatter. Each record is "[#|" then time, level, logger, a number,
 * source class, method and message, separated by "|#|" and closed by "|#]" and a line separator.
 */
package ru.welvatec.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class PbFormatterTest {

    private static final String HEAD = "\\[#\\|\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|#\\|INFO\\|#\\|ru\\.welvatec\\.test\\|#\\|\\d+"
        + "\\|#\\|ru\\.welvatec\\.Service\\|#\\|run\\|#\\|сообщение";

    @Test
    void formatsRecordWithAndWithoutThrown() {
        LogRecord record = new LogRecord(Level.INFO, "сообщение");
        record.setLoggerName("ru.welvatec.test");
        // The $$Proxy suffix must be cut off, as HEAD expects ru.welvatec.Service.
        record.setSourceClassName("ru.welvatec.Service$$Proxy");
        record.setSourceMethodName("run");
        PbFormatter formatter = new PbFormatter();

        assertTrue(formatter.format(record).matches(HEAD + "\\|#]" + System.lineSeparator()));

        // With a thrown exception, the message line ends in "|#|" and the stack trace follows on
        // its own lines, before the closing "|#]".
        record.setThrown(new IllegalStateException("сбой"));
        String formatted = formatter.format(record);

        assertTrue(formatted.split(System.lineSeparator())[0].matches(HEAD + "\\|#\\|"));
        assertTrue(formatted.contains(System.lineSeparator() + "java.lang.IllegalStateException: сбой" + System.lineSeparator()));
        assertTrue(formatted.endsWith("|#]" + System.lineSeparator()));
    }
}
