/*
 * Holds one row of the results table: a status key, the source file name and a message, each kept
 * in a JavaFX string property. The table columns read them through the getters by property name,
 * and the status cell treats the status as a bundle key.
 */
package com.bramero.standalone;

import javafx.beans.property.SimpleStringProperty;

public class Result {
    private final SimpleStringProperty status;
    private final SimpleStringProperty filename;
    private final SimpleStringProperty exception;

    public Result(String status, String filename, String exception) {
        this.status = new SimpleStringProperty(status);
        this.filename = new SimpleStringProperty(filename);
        this.exception = new SimpleStringProperty(exception);
    }

    public String getStatus() {
        return status.get();
    }

    public String getFilename() {
        return filename.get();
    }

    public String getException() {
        return exception.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public void setFilename(String filename) {
        this.filename.set(filename);
    }

    public void setException(String exception) {
        this.exception.set(exception);
    }
}
