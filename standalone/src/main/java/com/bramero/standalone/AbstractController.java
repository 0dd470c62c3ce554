/*
 * Base for JavaFX controllers that shows an error dialog naming this run's report file plus the
 * error text, capped at 1000 characters.
 */
package com.bramero.standalone;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

public class AbstractController {

    /**
     * Filled by FXMLLoader with the bundle passed to load; the alert takes its title and message
     * from it.
     */
    @FXML
    protected ResourceBundle resources;

    public void showErrorAlert(String error) {
        // The dialog is built inside Platform.runLater, so it can be called from any thread.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(resources.getString("unexpectedError"));
            alert.setHeaderText(null);
            List<String> message = new ArrayList<>();
            message.add(String.format(resources.getString("unexpectedErrorHappened"), Logger.REPORT_FILE_NAME));
            // A 2500-character error shows only its first 1000. The error must not be null, since
            // its length is read.
            String displayError = error.length() > 1000 ? error.substring(0, 1000) : error;
            message.add(displayError);
            alert.setContentText(String.join(System.lineSeparator(), message));
            alert.showAndWait();
        });
    }
}
