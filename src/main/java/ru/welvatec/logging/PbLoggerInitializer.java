/*
 * Registers a file handler on the "ru.welvatec" logger from a static initializer, which runs when
 * the class is first initialized; init is an empty hook, and calling it forces that
 * initialization. The thread dump timer is started before any handler work.
 */
package ru.welvatec.logging;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.welvatec.PbAppServerUtils;

/**
 * Утилита инициализации логгера для Welvatec
 *
 */
public final class PbLoggerInitializer {

    static {
        // Поток для периодического сохранения дампов запущенных потоков приложения PbThreadDumpTimer
        PbThreadDumpTimer.getInstance().start();

        Logger pbRootLogger = Logger.getLogger("ru.welvatec");

        boolean needAttachLogger = false;
        if (pbRootLogger.getHandlers().length == 0) {
            // если ничего не зарегистрировано, регистрируем свой обработчик
            needAttachLogger = true;
        } else {
            // Если кастомных логгеров нет можно регистрировать
            needAttachLogger = true;
            // Both the class name and the Class object must match, so a PbFileHandler loaded by a
            // different class loader does not count and a further handler is attached.
            for (Handler handler : pbRootLogger.getHandlers()) {
                if (handler.getClass().getName().equals(PbFileHandler.class.getName())//
                    && handler.getClass().equals(PbFileHandler.class) //
                ) {
                    needAttachLogger = false;
                    break;
                }
            }
        }
        if (needAttachLogger) {
            try {
                pbRootLogger
                    .info("Получен корневой Logger, регистрирую обработчик файлов ru.welvatec.logging.PbFileHandler");
                PbFileHandler handler = new PbFileHandler();
                // Log files go to a "pb" subfolder of the application server's logs folder; if
                // creating or configuring the handler throws IOException, the failure is logged at
                // SEVERE and addHandler is not reached.
                handler.setPath(PbAppServerUtils.obtainLogsFolderPath().resolve("pb").toString());
                pbRootLogger.addHandler(handler);
                pbRootLogger.info("Обработчик файлов ru.welvatec.logging.PbFileHandler успешно зарегистрирован");
            } catch (IOException e) {
                pbRootLogger.log(Level.SEVERE,
                    "Не удалось зарегистрировать логгер ru.welvatec.logging.PbFileHandler", e);
            }
        }

    }

    private PbLoggerInitializer() {
    }

    /**
     * Формальный пустой метод запуска. Логика в статическом инициализаторе
     */
    public static void init() {
    }

}
