package ru.welvatec.logging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Обработчик логов, дописывающий записи в формате PbFormatter в файл server.log заданной папки
 *
 */
public class PbFileHandler extends StreamHandler {

    private static final String FILE_NAME = "server.log";

    /**
     * Until setPath supplies a stream, StreamHandler has no writer and drops published records.
     */
    public PbFileHandler() throws IOException {
        setFormatter(new PbFormatter());
        setEncoding(StandardCharsets.UTF_8.name());
    }

    /**
     * Создаёт папку, если её нет, и открывает в ней файл логов на дозапись
     *
     * @param path папка файла логов
     */
    public void setPath(String path) throws IOException {
        // The folder may already exist; createDirectories then just returns it.
        Path folder = Files.createDirectories(Paths.get(path));
        // Append mode keeps earlier records across restarts. A later call makes StreamHandler
        // flush and close the previous stream.
        setOutputStream(new FileOutputStream(folder.resolve(FILE_NAME).toFile(), true));
    }

    /**
     * Каждая запись сбрасывается в файл сразу, чтобы файл можно было читать во время работы сервера
     */
    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
