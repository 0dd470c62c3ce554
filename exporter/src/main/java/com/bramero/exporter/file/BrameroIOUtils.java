package com.bramero.exporter.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * File and stream helpers shared by the exporters and the program.
 */
public class BrameroIOUtils {

    /**
     * The name without folders and without its last extension: "dir/report.odt" gives "report".
     */
    public static String getFileNameWithoutExtension(String fileName) {
        // Only the last extension goes: "archive.tar.gz" gives "archive.tar".
        return FilenameUtils.getBaseName(fileName);
    }

    /**
     * What follows the last dot of the last path element, "" where there is none.
     */
    public static String getFileExtension(String fileName) {
        // Case is kept: "Report.DOCX" gives "DOCX". Callers lower-case it where they need to.
        return FilenameUtils.getExtension(fileName);
    }

    public static void closeQuietly(Closeable closeable) {
        // Accepts null and swallows an IOException from close, so it can run in finally blocks
        // without replacing the outcome already decided.
        IOUtils.closeQuietly(closeable);
    }

    /**
     * The files directly in the folder, sorted by name; empty where it can't be listed.
     */
    public static File[] filesInDirectory(File directory) {
        // Only regular files are listed, so subfolders are never exported. listFiles gives null
        // when the path is not a readable directory.
        File[] files = directory.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        // Sorted by path name, so files are processed in name order.
        Arrays.sort(files);
        return files;
    }

    /**
     * Writes the stream to the file, creating its folders, and closes the stream.
     */
    public static void copyStreamToFileAndClose(InputStream inputStream, String filePath) throws IOException {
        // Missing folders on the path are created, and an existing file at that path is
        // overwritten.
        FileUtils.copyInputStreamToFile(inputStream, new File(filePath));
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Appends the text in UTF-8, creating the parent folder on first use.
     */
    public static void writeStringToFile(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, true);
    }

    public static String exceptionToString(Exception e) {
        // The full stack trace, causes included, as one string.
        return ExceptionUtils.getStackTrace(e);
    }
}
