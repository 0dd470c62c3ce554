/*
 * Holds the outcome of one export: a success flag, a short and a long error text, and the files
 * produced. The exporters shown use empty error strings and their file list on success. On failure
 * they use the exception's message, its toString() and an empty list. The list is stored as given,
 * not copied.
 */
package com.bramero.exporter;

import java.util.List;
import java.util.Objects;

public class ExportResult {
    private final boolean successful;
    private final String shortError;
    private final String longError;
    private final List<OutputFile> outputFiles;

    public ExportResult(boolean successful,
                        String shortError,
                        String longError,
                        List<OutputFile> outputFiles) {
        this.successful = successful;
        this.shortError = shortError;
        this.longError = longError;
        this.outputFiles = outputFiles;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getShortError() {
        return shortError;
    }

    public String getLongError() {
        return longError;
    }

    public List<OutputFile> getOutputFiles() {
        return outputFiles;
    }

    /**
     * Treats a null file list as zero files, so callers can count without checking for null first.
     */
    public int getNumberOfFiles() {
        if (outputFiles != null) {
            return outputFiles.size();
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportResult exportResult = (ExportResult) o;
        // Lists compare element by element, so two results are equal only when their OutputFiles
        // match in the same order.
        return successful == exportResult.successful && Objects.equals(shortError, exportResult.shortError) && Objects.equals(longError, exportResult.longError) && Objects.equals(outputFiles, exportResult.outputFiles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(successful, shortError, longError, outputFiles);
    }

    @Override
    public String toString() {
        return "ExportResult{" +
                "successful=" + successful +
                ", shortError='" + shortError + '\'' +
                ", longError='" + longError + '\'' +
                ", outputFiles=" + outputFiles +
                '}';
    }
}
