/*
 * Starts the JavaFX desktop application and decides which window the primary stage shows first.
 * start stores the host services in a static holder and asks EulaService whether the licence was
 * accepted. It then either hands the stage to LicenseController.showMainWindow or loads the
 * licence screen from license.fxml. goToBrameroHomepage reads the stored host services, so it
 * works from a static context once start has run.
 */
package com.bramero.standalone;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class BrameroFX extends Application {

    public static final int LICENSE_WINDOW_WIDTH = 600;
    public static final int LICENSE_WINDOW_HEIGHT = 400;
    public static final int MAIN_WINDOW_WIDTH = 800;
    public static final int MAIN_WINDOW_HEIGHT = 600;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Static so that goToBrameroHomepage can reach it; it stays empty until start runs.
     */
    private static AtomicReference<HostServices> hostServices = new AtomicReference<>();

    @Override
    public void start(Stage primaryStage) throws IOException {
        hostServices.set(getHostServices());
        Logger.info("Bramero.start - reading license");
        boolean eulaAccepted = EulaService.eulaAccepted();
        Logger.info(String.format("Bramero start - eulaAccepted=%s", eulaAccepted));

        if (eulaAccepted) {
            Logger.info("Bramero.start - eula accepted");
            LicenseController.showMainWindow(primaryStage);
        } else {
            Logger.info("Bramero.start - eula not accepted");
            loadLicenseWindow(primaryStage);
        }
    }

    private void loadLicenseWindow(Stage primaryStage) throws IOException {
        ResourceBundle bundle = ResourceBundle.getBundle("bundle");
        Parent root = FXMLLoader.load(getClass().getResource("/license.fxml"), bundle);

        primaryStage.getIcons().add(new Image(BrameroFX.class.getResourceAsStream("/bramero.png")));
        primaryStage.setTitle("Bramero");
        primaryStage.setScene(new Scene(root, LICENSE_WINDOW_WIDTH, LICENSE_WINDOW_HEIGHT));
        // The minimum size equals the initial 600 by 400 scene size, so the licence window can
        // grow but not shrink.
        primaryStage.setMinWidth(LICENSE_WINDOW_WIDTH);
        primaryStage.setMinHeight(LICENSE_WINDOW_HEIGHT);
        primaryStage.show();
    }

    public static void goToBrameroHomepage() {
        // If start has not run yet the reference holds null and the call does nothing.
        Optional.ofNullable(hostServices.get())
                .ifPresent(x -> x.showDocument("https://homepage.example"));
    }
}
