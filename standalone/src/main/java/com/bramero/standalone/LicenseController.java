/*
 * Handles the license window's buttons and builds the main window. Accepting writes the EULA file
 * and loads the main scene into the same stage; declining closes the stage and ends the process.
 * BrameroFX.start also calls showMainWindow when the EULA was accepted earlier. showMainWindow
 * installs a close handler that clears MainController.extractionRunning before exiting.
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
            // acceptEula logs its own failures, so the main window still opens when the file was
            // not written, and the license is asked again on the next launch.
            EulaService.acceptEula();
            // Both buttons share one window, so declineButton is enough to reach the stage.
            Stage stage = (Stage) declineButton.getScene().getWindow();
            showMainWindow(stage);
        } catch (Exception e) {
            Logger.error("LicenseController.acceptButtonAction", e);
            showErrorAlert(e.getMessage());
        }
    }

    public static void showMainWindow(Stage stage) throws IOException {
        ResourceBundle bundle = ResourceBundle.getBundle("bundle", new Locale("en"));
        Parent root = FXMLLoader.load(LicenseController.class.getResource("/main.fxml"), bundle);
        stage.setTitle(BRAMERO_TITLE);
        stage.setScene(new Scene(root, BrameroFX.MAIN_WINDOW_WIDTH, BrameroFX.MAIN_WINDOW_HEIGHT));

        stage.setOnCloseRequest(we -> {
            Logger.info("setOnCloseRequest");
            MainController.extractionRunning.set(false);
            System.exit(0);
        });

        stage.show();
    }

}
