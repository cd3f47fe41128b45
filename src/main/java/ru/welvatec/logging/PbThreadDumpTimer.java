/*
 * Keeps one background task that reads the level of this class's logger each minute and uses its
 * numeric value as a thread dump period in minutes. Based on that value it starts, reschedules or
 * cancels a second task that calls PbAppServerUtils.dumpAllThreads. Each task runs on its own
 * single-thread executor. start and stop are synchronized and can be paired repeatedly, since
 * start rebuilds executors that stop has shut down.
 */
package ru.welvatec.logging;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.welvatec.PbAppServerUtils;

/**
 * Потоковый таймер логирования дампов потоков процесса приложения
 *
 */
public class PbThreadDumpTimer {

    private static final Logger LOGGER = Logger.getLogger(PbThreadDumpTimer.class.getName());

    private static final PbThreadDumpTimer INSTANCE = new PbThreadDumpTimer();

    // рабочий тред
    private ScheduledExecutorService configService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Threads from the default factory are not daemon threads, so both executors stay alive until
     * stop shuts them down.
     */
    private ScheduledExecutorService dumpService = Executors.newSingleThreadScheduledExecutor();

    private ScheduledFuture<?> configFuture;
    private ScheduledFuture<?> dumpFuture;
    private int period;

    private PbThreadDumpTimer() {
    }

    public static PbThreadDumpTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Запускает рабочий тред сервиса
     */
    public synchronized void start() {
        if (configFuture != null && !configFuture.isDone()) {
            return;
        }
        if (configService.isShutdown()) {
            configService = Executors.newSingleThreadScheduledExecutor();
            dumpService = Executors.newSingleThreadScheduledExecutor();
        }

        // Период дампа в минутах берётся из числового значения уровня логгера
        configFuture = configService.scheduleAtFixedRate(() -> {
            Level level = LOGGER.getLevel();
            // A custom level with value 5 gives a dump every 5 minutes, and INFO (800) gives 800
            // minutes; a null level or a negative value such as ALL gives 0, which cancels
            // dumping.
            int requiredPeriod = level != null ? Math.max(level.intValue(), 0) : 0;
            if (requiredPeriod > 0) {
                // A changed level takes effect within a minute: the running dump task is cancelled
                // and a new one starts at once with the new period.
                if (dumpFuture == null || dumpFuture.isDone() || period != requiredPeriod) {
                    stopDumpTimer();
                    startDumpTimer(requiredPeriod);
                }
            } else {
                stopDumpTimer();
            }

        }, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Останавливает рабочий тред сервиса
     */
    public synchronized void stop() {
        if (configFuture != null && !configFuture.isDone()) {
            // cancel(false) lets a run that has already started finish, whether it is a config
            // check or a dump.
            configFuture.cancel(false);
        }
        stopDumpTimer();
        configService.shutdown();
        dumpService.shutdown();
    }

    private void stopDumpTimer() {
        if (dumpFuture != null && !dumpFuture.isDone()) {
            dumpFuture.cancel(false);
        }
    }

    private void startDumpTimer(int requiredPeriod) {
        dumpFuture = dumpService.scheduleAtFixedRate(PbAppServerUtils::dumpAllThreads, 0, requiredPeriod, TimeUnit.MINUTES);
        this.period = requiredPeriod;
    }
}
