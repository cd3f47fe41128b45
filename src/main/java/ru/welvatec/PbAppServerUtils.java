package ru.welvatec;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Tells which application server runs this code, from the system property that each server sets
 * at start; the properties are read on every call.
 */
public class PbAppServerUtils {

    private static final Logger LOGGER = Logger.getLogger(PbAppServerUtils.class.getName());

    private static final String GLASSFISH_INSTANCE_ROOT = "com.sun.aas.instanceRoot";
    private static final String TOMEE_BASE = "catalina.base";
    private static final String WEBLOGIC_NAME = "weblogic.Name";
    private static final String WILDFLY_LOG_DIR = "jboss.server.log.dir";

    private PbAppServerUtils() {
        // prevent instantiation
    }

    public static boolean isGlassfish() {
        return System.getProperty(GLASSFISH_INSTANCE_ROOT) != null;
    }

    public static boolean isTomee() {
        return System.getProperty(TOMEE_BASE) != null;
    }

    public static boolean isWebLogic() {
        return System.getProperty(WEBLOGIC_NAME) != null;
    }

    public static boolean isWildfly() {
        return System.getProperty(WILDFLY_LOG_DIR) != null;
    }

    /**
     * WebLogic runs in its domain's home, so its server logs lie under the working directory.
     */
    public static Path obtainLogsFolderPath() {
        // The checks run in this order and the first set property wins, so a JVM with several of
        // these properties set is taken for the earliest server in the chain.
        if (isGlassfish()) {
            return Paths.get(System.getProperty(GLASSFISH_INSTANCE_ROOT), "logs");
        } else if (isTomee()) {
            return Paths.get(System.getProperty(TOMEE_BASE), "logs");
        } else if (isWebLogic()) {
            // For example, user.dir /srv/domain and weblogic.Name AdminServer give
            // /srv/domain/servers/AdminServer/logs.
            return Paths.get(System.getProperty("user.dir"), "servers", System.getProperty(WEBLOGIC_NAME), "logs");
        } else if (isWildfly()) {
            // This property already names the log folder itself, so no "logs" is appended.
            return Paths.get(System.getProperty(WILDFLY_LOG_DIR));
        } else {
            // This is reached when none of the four properties is set.
            throw new RuntimeException("Неучтенный сервер приложений");
        }
    }

    /**
     * Logs one INFO record with the name, state and stack of every live thread.
     */
    public static void dumpAllThreads() {
        StringBuilder dump = new StringBuilder("Дамп потоков приложения");
        // The map's iteration order is not defined, so threads appear in no fixed order, and the
        // calling thread is among them.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            dump.append(System.lineSeparator()).append('"').append(thread.getName()).append("\" ").append(thread.getState());
            for (StackTraceElement element : entry.getValue()) {
                dump.append(System.lineSeparator()).append("\tat ").append(element);
            }
        }
        // The whole dump goes in a single record, so its lines stay together.
        LOGGER.info(dump.toString());
    }
}
