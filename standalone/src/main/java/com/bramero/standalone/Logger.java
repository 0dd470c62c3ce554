/*
 * Writes INFO and ERROR lines to standard output and to a per-run report file under .bramero in
 * the user's home directory. The static block fixes the folder and report paths once, and
 * EulaService and AbstractController read them. Each call only queues a task on a one-thread
 * executor. The printing and file writing then happen off the caller's thread, in the order the
 * calls were queued.
 */
package com.bramero.standalone;

import com.bramero.exporter.file.BrameroIOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {

    public static final String REPORT_FILE_NAME;

    public static final String BRAMERO_FOLDER_PATH;

    /**
     * A single thread keeps lines in submission order and stops file writes from overlapping.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(1);

    static {
        String homeDir = System.getProperty("user.home");
        BRAMERO_FOLDER_PATH = Paths.get(homeDir, ".bramero").toAbsolutePath().toString();
        // The timestamp is taken once at class load, so each run writes to its own report file,
        // e.g. bramero_report_2024_01_31_09_05_07.txt.
        String filename = "bramero_report_" + getAsString() + ".txt";
        REPORT_FILE_NAME = Paths.get(BRAMERO_FOLDER_PATH, filename).toAbsolutePath().toString();
    }

    private static String getAsString() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
        return now.format(formatter);
    }

    public static synchronized void info(String message) {
        EXECUTOR_SERVICE.execute(() -> {
            try {
                // The timestamp is taken when the task runs, which can be later than the call if
                // the queue is busy.
                String messageToLog = String.format("INFO %s: %s %s", getAsString(), message, System.lineSeparator());
                System.out.print(messageToLog);
                BrameroIOUtils.writeStringToFile(new File(Logger.REPORT_FILE_NAME), messageToLog);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public static synchronized void error(String message, Exception e) {
        // Appends the exception text and delegates, so both error paths share one line format.
        error(message + " " + BrameroIOUtils.exceptionToString(e));
    }

    public static synchronized void error(String message) {
        EXECUTOR_SERVICE.execute(() -> {
            try {
                String messageToLog = String.format("ERROR %s: %s %s", getAsString(), message, System.lineSeparator());
                System.out.print(messageToLog);
                BrameroIOUtils.writeStringToFile(new File(Logger.REPORT_FILE_NAME), messageToLog);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

}
