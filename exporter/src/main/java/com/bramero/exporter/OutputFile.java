/*
 * Pairs a produced stream with the name it should be saved under. The name is sanitised on
 * construction, so leading slashes and "../" steps never reach the stored value.
 */
package com.bramero.exporter;

import java.io.InputStream;
import java.util.Objects;

public class OutputFile {
    private final InputStream inputStream;
    private final String fileName;

    public OutputFile(InputStream inputStream, String fileName) {
        this.inputStream = inputStream;
        // A null name fails here, because Path.of rejects null.
        this.fileName = ZipSlipProtectUtil.zipSlipProtect(fileName);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OutputFile that = (OutputFile) o;
        // InputStream does not override equals, so two streams match only when they are the same
        // object.
        return Objects.equals(inputStream, that.inputStream) && Objects.equals(fileName, that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputStream, fileName);
    }

    @Override
    public String toString() {
        return "OutputFile{" +
                "inputStream=" + inputStream +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
