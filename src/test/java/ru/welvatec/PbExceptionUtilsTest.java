/*
 * Checks the exception helpers on chains and stacks built inside the test itself. It covers cause
 * lookup, the one-line trace of the current call, and shortened traces that keep this test's
 * frames and collapse the others into one "\t..." line. It also covers the message
 * PbEjbLookupException builds from its cause.
 */
package ru.welvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

import ru.welvatec.ejb.PbEjbLookupException;

class PbExceptionUtilsTest {

    @Test
    void obtainCauseWalksTheChain() {
        IOException io = new IOException("io");
        IllegalStateException state = new IllegalStateException(io);
        RuntimeException top = new RuntimeException(state);

        // The chain is top -> state -> io, and obtainCause must return the innermost link, io.
        assertSame(io, PbExceptionUtils.obtainCause(top));
        // obtainCauseOfType must stop at the link whose class matches, here the middle one.
        assertSame(state, PbExceptionUtils.obtainCauseOfType(top, IllegalStateException.class));
        // exact class only
        assertNull(PbExceptionUtils.obtainCauseOfType(top, Exception.class));
    }

    @Test
    void buildShortStackTraceKeepsCallerAndPbFrames() {
        String trace = PbExceptionUtils.buildShortStackTrace();

        // Only the calling test method's frame is expected; every frame beneath it belongs to
        // JUnit or the JDK and is left out.
        assertEquals(1, trace.lines().count());
        assertTrue(trace.startsWith(getClass().getName() + ".buildShortStackTraceKeepsCallerAndPbFrames("));
    }

    @Test
    void getShortStackTraceCollapsesForeignFrames() {
        RuntimeException exception = new RuntimeException("outer", inner());

        List<String> lines = PbExceptionUtils.getShortStackTrace(exception).lines().toList();

        // There are six lines: the header, the test frame and one "\t..." line, then the same
        // three for the cause, which shows only its inner() frame.
        assertEquals(6, lines.size());
        assertEquals("java.lang.RuntimeException: outer", lines.get(0));
        assertTrue(lines.get(1).startsWith("\tat " + getClass().getName()));
        assertEquals("\t...", lines.get(2));
        assertEquals("Caused by: java.lang.IllegalStateException: inner", lines.get(3));
        assertTrue(lines.get(4).startsWith("\tat " + getClass().getName() + ".inner("));
        assertEquals("\t...", lines.get(5));
    }

    private static IllegalStateException inner() {
        return new IllegalStateException("inner");
    }

    @Test
    void getShortStackTraceWithoutPbFramesIsUnchanged() {
        RuntimeException exception = new RuntimeException("foreign");
        // The only frame lies outside ru.welvatec, so nothing is shortened and the result must
        // equal the full Commons Lang trace.
        exception.setStackTrace(new StackTraceElement[] {new StackTraceElement("java.lang.Thread", "run", "Thread.java", 1)});

        assertEquals(ExceptionUtils.getStackTrace(exception), PbExceptionUtils.getShortStackTrace(exception));
    }

    @Test
    void pbExceptionMessageNamesTheCause() {
        // The messages are joined with " -> ". With a wrapped cause, "inner" is named rather than
        // "wrapper". A blank cause message gives way to the cause's class name.
        assertEquals("lookup -> io", new PbEjbLookupException("lookup", new IOException("io")).getMessage());
        assertEquals("lookup -> inner", new PbEjbLookupException("lookup",
            new RuntimeException("wrapper", new PbEjbLookupException("inner"))).getMessage());
        assertEquals("lookup -> java.io.IOException", new PbEjbLookupException("lookup", new IOException(" ")).getMessage());
    }
}
