/*
 * Handles the licence window's two buttons and builds the main window. Declining closes the window
 * and ends the JVM. Accepting records acceptance through EulaService and then reuses the same
 * stage for the main window. BrameroFX.start also calls showMainWindow directly when the licence
 * was accepted earlier.
 */
package com.bramero.standalone;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

public class LicenseController extends AbstractController {

    private static final String BRAMERO_TITLE = "Bramero";

    @FXML
    private Button declineButton;

    @FXML
    private Button acceptButton;

    @FXML
    private void declineButtonAction() {
        try {
            Logger.info("LicenseController.declineButtonAction");
            Stage stage = (Stage) declineButton.getScene().getWindow();
            stage.close();
            System.exit(0);
        } catch (Exception e) {
            Logger.error("LicenseController.declineButtonAction", e);
            showErrorAlert(e.getMessage());
        }
    }

    @FXML
    private void acceptButtonAction() {
        try {
            Logger.info("LicenseController.acceptButtonAction");
            EulaService.acceptEula();

            // The stage comes from declineButton's scene; acceptance is stored before the switch,
            // so a failure while loading main.fxml still leaves the licence accepted.
            Stage stage = (Stage) declineButton.getScene().getWindow();
            showMainWindow(stage);

        } catch (Exception e) {
            Logger.error("LicenseController.acceptButtonAction", e);
            showErrorAlert(e.getMessage());
        }
    }

    public static void showMainWindow(Stage stage) throws IOException {
        // Unlike the licence window, the main window's bundle is loaded with the English locale
        // rather than the default one.
        ResourceBundle bundle = ResourceBundle.getBundle("bundle", new Locale("en"));
        Parent root = FXMLLoader.load(LicenseController.class.getResource("/main.fxml"), bundle);

        stage.setTitle(BRAMERO_TITLE);
        stage.setScene(new Scene(root, BrameroFX.MAIN_WINDOW_WIDTH, BrameroFX.MAIN_WINDOW_HEIGHT));
        stage.setOnCloseRequest(windowEvent -> {
            Logger.info("setOnCloseRequest");
            // The shared extractionRunning flag is cleared before System.exit ends the process.
            MainController.extractionRunning.set(false);
            System.exit(0);
        });
        stage.show();
    }
}
