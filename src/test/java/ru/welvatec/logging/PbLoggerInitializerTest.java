/*
 * Points the GlassFish instance root at a temporary folder and runs PbLoggerInitializer.init once.
 * It then reads back logs/pb/server.log under that folder to check the written records, the
 * handler count and the thread dumps of PbThreadDumpTimer.
 */
package ru.welvatec.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The static block of PbLoggerInitializer runs once per JVM, so all checks share one server folder.
 */
class PbLoggerInitializerTest {

    /**
     * This is the logger field as it appears in a formatted dump record; each log line holding it
     * counts as one dump.
     */
    private static final String DUMP_LOGGER = "|#|ru.welvatec.PbAppServerUtils|#|";

    @TempDir
    static Path instanceRoot;

    private static Path logFile;

    @BeforeAll
    static void init() {
        // Set before init, so the server check sees GlassFish and the log folder is created under
        // the temporary root.
        System.setProperty("com.sun.aas.instanceRoot", instanceRoot.toString());
        PbLoggerInitializer.init();
        logFile = instanceRoot.resolve("logs").resolve("pb").resolve("server.log");
    }

    @AfterAll
    static void clear() {
        // A null level makes the timer logger inherit its level again; stopping the timer ends its
        // dumps before the property is cleared.
        Logger.getLogger(PbThreadDumpTimer.class.getName()).setLevel(null);
        PbThreadDumpTimer.getInstance().stop();
        System.clearProperty("com.sun.aas.instanceRoot");
    }

    @Test
    void writesPbRecordsToServerLog() throws IOException {
        Logger.getLogger("ru.welvatec.test").info("проверка");

        assertTrue(readLog().contains("|#|INFO|#|ru.welvatec.test|#|"));
        assertTrue(readLog().contains("|#|проверка|#]"));
        // Exactly one PbFileHandler is expected on the ru.welvatec logger.
        assertEquals(1, Arrays.stream(Logger.getLogger("ru.welvatec").getHandlers())
            .filter(handler -> handler instanceof PbFileHandler).count());
    }

    @Test
    void restartedTimerDumpsAtOnce() throws Exception {
        // Level value 1 is below FINEST, which is 300, so this logger passes every record.
        Logger.getLogger(PbThreadDumpTimer.class.getName()).setLevel(Level.parse("1"));
        Set<Thread> dumpThreads = ConcurrentHashMap.newKeySet();
        // The filter only notes which thread logs a dump, and through "|| true" it never drops a
        // record.
        Logger.getLogger("ru.welvatec.PbAppServerUtils").setFilter(record -> dumpThreads.add(Thread.currentThread()) || true);

        // each restart dumps at once, also when a dump task is already running
        for (int dumps = 1; dumps <= 2; dumps++) {
            PbThreadDumpTimer.getInstance().stop();
            PbThreadDumpTimer.getInstance().start();
            // Polls every 50 ms, for up to ten seconds, until the dump count reaches the loop
            // number.
            long deadline = System.currentTimeMillis() + 10_000;
            while (countDumps() < dumps && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(dumps, countDumps());
        }
        // The dump holds the main thread's header line and the frame of dumpAllThreads itself.
        assertTrue(readLog().contains(System.lineSeparator() + "\"main\" "));
        assertTrue(readLog().contains("ru.welvatec.PbAppServerUtils.dumpAllThreads("));

        // stop ends the dump thread; the next start makes new ones
        PbThreadDumpTimer.getInstance().stop();
        Logger.getLogger("ru.welvatec.PbAppServerUtils").setFilter(null);
        for (Thread dumpThread : dumpThreads) {
            // Each thread that wrote a dump must have ended within ten seconds of stop.
            dumpThread.join(10_000);
            assertFalse(dumpThread.isAlive());
        }
    }

    private static long countDumps() throws IOException {
        return readLog().lines().filter(line -> line.contains(DUMP_LOGGER)).count();
    }

    private static String readLog() throws IOException {
        return Files.readString(logFile, StandardCharsets.UTF_8);
    }
}
