/*
 * JavaFX controller for a window where the user picks an input and an output directory, then
 * exports every supported file of the input directory on a background thread and shows one
 * colour-coded table row per file. The directory pickers and the settings dialog write into the
 * static Settings fields, and extract validates those fields before starting the worker. The
 * worker picks an exporter by file extension and writes its output files either into one subfolder
 * per input file or into the output folder itself with a name prefix. The static extractionRunning
 * flag is the only channel between the stop and exit handlers and the worker, which checks it
 * before each file. Every UI change made from the worker is queued with Platform.runLater, and the
 * worker's finally block re-enables the controls.
 */
package com.bramero.standalone;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exporters;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.FlowPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.filechooser.FileSystemView;

public class MainController extends AbstractController {

    @FXML
    private TextField inputDirTextField;
    @FXML
    private TextField outputDirTextField;
    @FXML
    private Button stopButton;
    /**
     * Shared across controller instances because it is static. extract sets it to true just before
     * starting the worker, the worker polls it between files, stopExtraction and exitApp clear it,
     * and the worker's finally block clears it when a run ends.
     */
    public static final AtomicBoolean extractionRunning = new AtomicBoolean(true);

    @FXML
    private TableView<Result> resultTable;
    @FXML
    private TableColumn<Result, String> statusCol;
    @FXML
    private TableColumn<Result, String> filenameCol;
    @FXML
    private TableColumn<Result, String> exceptionCol;
    /**
     * Backing list of the result table. It is cleared when either directory changes and before
     * each run, and the worker only appends to it through Platform.runLater, so it is changed on
     * the FX thread only.
     */
    private final ObservableList<Result> data = FXCollections.observableArrayList();

    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button extractButton;
    @FXML
    private Button openFileSelectionButton;
    @FXML
    private Button openOutputFolderSelectionButton;
    @FXML
    private Menu settingsMenu;

    /**
     * These values are stored as Result.status, looked up as resource bundle keys by the status
     * cell, and compared there to choose the row colour, so each must exist as a key in every
     * bundle.
     */
    private static final String PROCESSING_SUCCESS = "success";
    private static final String PROCESSING_FAILURE = "failure";
    private static final String PROCESSING_IGNORED = "ignored";

    private static final String RED = "#fea3aa";
    private static final String YELLOW = "#faf884";
    private static final String GREEN = "#baed91";

    /**
     * Marks a directory field that failed validation in extract. The style is cleared again when
     * that directory is chosen or when a run starts.
     */
    private static final String RED_BORDER_STYLE = "-fx-border-color: #FF0000";

    /**
     * Assigns the new bundle to resources before loading main.fxml, so the rebuilt scene and this
     * controller's later dialogs use the new locale. The new scene replaces the stage's current
     * one. If loading fails, the error alert is shown and the old scene stays in place.
     */
    private void changeLanguage(String locale) {
        try {
            Logger.info("MainController.changeLanguage");
            Stage stage = (Stage) resultTable.getScene().getWindow();
            resources = ResourceBundle.getBundle("bundle", new Locale(locale));
            Parent root = FXMLLoader.load(getClass().getResource("/main.fxml"), resources);
            stage.setTitle("Bramero");
            stage.setScene(new Scene(root, BrameroFX.MAIN_WINDOW_WIDTH, BrameroFX.MAIN_WINDOW_HEIGHT));
            stage.show();
        } catch (Exception e) {
            Logger.error("MainController.changeLanguage", e);
            showErrorAlert(e.getMessage());
        }
    }

    @FXML
    public void initialize() {
        try {
            Logger.info("MainController.initialize");
            statusCol.setCellValueFactory(
                    new PropertyValueFactory<>("status")
            );
            // Colours the whole row from the status cell by styling getTableRow(). Rows are reused
            // as the table scrolls or is cleared, so an empty cell resets the row style to avoid
            // leaving a stale colour behind.
            statusCol.setCellFactory(column -> new TableCell<Result, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    TableRow<Result> currentRow = getTableRow();

                    if (!empty && item != null) {
                        // Throws MissingResourceException if the status string is not a key in the
                        // current bundle. The outer try does not cover this, because it runs later
                        // during rendering.
                        setText(resources.getString(item));
                        if (Objects.equals(item, PROCESSING_SUCCESS)) {
                            currentRow.setStyle("-fx-background-color:" + GREEN);
                        } else if (Objects.equals(item, PROCESSING_IGNORED)) {
                            currentRow.setStyle("-fx-background-color:" + YELLOW);
                        } else if (Objects.equals(item, PROCESSING_FAILURE)) {
                            currentRow.setStyle("-fx-background-color:" + RED);
                        }
                    } else {
                        setText(null);
                        setGraphic(null);
                        currentRow.setStyle(null);
                    }
                }
            });

            // PropertyValueFactory finds the value by reflection, trying a filenameProperty()
            // method and then a getFilename() getter on Result. A renamed getter makes the cell
            // blank instead of causing a compile error.
            filenameCol.setCellValueFactory(new PropertyValueFactory<>("filename"));
            exceptionCol.setCellValueFactory(new PropertyValueFactory<>("exception"));

            resultTable.setItems(data);
        } catch (Exception e) {
            Logger.error("MainController.initialize", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * The chosen option is matched by its localized display text against the same list it was
     * built from. The dialog always preselects the first option, whatever is currently set.
     * Cancelling gives an empty Optional and leaves Settings.extractionOption unchanged.
     */
    @FXML
    private void showSettingsDialog() {
        try {
            Logger.info("MainController.showSettingsDialog");
            List<String> choices = new ArrayList<>();
            choices.add(resources.getString("toSeparateFolders"));
            choices.add(resources.getString("toSingleFolder"));

            ChoiceDialog<String> dialog = new ChoiceDialog<>(choices.get(0), choices);
            dialog.setTitle(resources.getString("export"));
            dialog.setHeaderText(null);
            dialog.setContentText(resources.getString("extractFiles"));

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(choice -> {
                if (Objects.equals(choice, choices.get(0))) {
                    Settings.extractionOption = Settings.EXTRACTION_OPTION.TO_SEPARATE_FOLDERS;
                    Logger.info("showSettingsDialog, changed to: TO_SEPARATE_FOLDERS");
                } else if (Objects.equals(choice, choices.get(1))) {
                    Settings.extractionOption = Settings.EXTRACTION_OPTION.TO_SINGLE_FOLDER;
                    Logger.info("showSettingsDialog, changed to: TO_SINGLE_FOLDER");
                }
            });
        } catch (Exception e) {
            Logger.error("MainController.showSettingsDialog", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * The option labels are fixed English words and are not taken from the bundle. The scene is
     * reloaded with the new locale first, and Settings.language is recorded after that. Cancelling
     * changes nothing.
     */
    @FXML
    private void showLanguageDialog() {
        try {
            Logger.info("MainController.showLanguageDialog");
            List<String> choices = new ArrayList<>();
            choices.add("English");
            choices.add("Polish");

            ChoiceDialog<String> dialog = new ChoiceDialog<>(choices.get(0), choices);
            dialog.setTitle(resources.getString("languages"));
            dialog.setHeaderText(null);
            dialog.setContentText(resources.getString("interfaceLanguage"));

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(choice -> {
                if (Objects.equals(choice, choices.get(0))) {
                    changeLanguage("en");
                    Settings.language = Settings.LANGUAGE.ENGLISH;
                    Logger.info("showLanguageDialog, changed to: ENGLISH");
                } else if (Objects.equals(choice, choices.get(1))) {
                    changeLanguage("pl");
                    Settings.language = Settings.LANGUAGE.POLISH;
                    Logger.info("showLanguageDialog, changed to: POLISH");
                }
            });
        } catch (Exception e) {
            Logger.error("MainController.showLanguageDialog", e);
            showErrorAlert(e.getMessage());
        }
    }

    @FXML
    private void showAboutDialog() {
        try {
            Logger.info("MainController.showAboutDialog");
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(resources.getString("about"));
            alert.setHeaderText("Bramero");

            FlowPane fp = new FlowPane();
            Label lbl = new Label(resources.getString("visitHomepage"));

            Hyperlink link = new Hyperlink("https://product-homepage.example");

            fp.getChildren().addAll(lbl, link);

            // Catches Throwable so that a failure to open the page is only logged and the dialog
            // stays open.
            link.setOnAction(evt -> {
                try {
                    Logger.info("MainController.showAboutDialog.goToBrameroHomepage");
                    BrameroFX.goToBrameroHomepage();
                } catch (Throwable e) {
                    Logger.error("MainController.showAboutDialog.goToBrameroHomepage");
                }
            });

            // Replaces the dialog's whole content node with the label-and-link pane, instead of
            // setting plain content text.
            alert.getDialogPane().contentProperty().set(fp);
            alert.showAndWait();
        } catch (Exception e) {
            Logger.error("MainController.showAboutDialog", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * The window that owns the chooser comes from the clicked control's scene, so the chooser is
     * modal to that window. Cancelling returns null and leaves everything as it was. A new
     * selection stores the directory in Settings, clears the red border and empties the table,
     * because old rows belong to the previous input.
     */
    @FXML
    private void openDocumentFileSelection(ActionEvent ae) {
        try {
            Logger.info("MainController.openDocumentFileSelection");
            Node source = (Node) ae.getSource();
            Window stage = source.getScene().getWindow();

            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(resources.getString("selectDocumentFile"));
            dirChooser.setInitialDirectory(getDefaultDir());
            File selectedDir = dirChooser.showDialog(stage);

            if (selectedDir != null) {
                inputDirTextField.setText(selectedDir.getAbsolutePath());
                inputDirTextField.setStyle(null);
                Settings.inputDir = selectedDir;
                Logger.info("openDocumentFileSelection, changed to: " + selectedDir);
                data.clear();
            }
        } catch (Exception e) {
            Logger.error("MainController.openDocumentFileSelection", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Mirrors openDocumentFileSelection for the output directory. Only Settings.outputDir is
     * changed, and the table is emptied.
     */
    @FXML
    private void openOutputFolderSelection(ActionEvent ae) {
        try {
            Logger.info("MainController.openOutputFolderSelection");
            Node source = (Node) ae.getSource();
            Window stage = source.getScene().getWindow();

            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(resources.getString("selectOutputFolder"));
            dirChooser.setInitialDirectory(getDefaultDir());
            File selectedDir = dirChooser.showDialog(stage);

            if (selectedDir != null) {
                outputDirTextField.setText(selectedDir.getAbsolutePath());
                outputDirTextField.setStyle(null);
                Settings.outputDir = selectedDir;
                data.clear();
            }
        } catch (Exception e) {
            Logger.error("MainController.openOutputFolderSelection", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Prefers a "Desktop" folder inside the home directory given by FileSystemView. For example,
     * with home /home/u, it returns /home/u/Desktop when that folder exists, otherwise /home/u.
     */
    private File getDefaultDir() {
        File homeDir = FileSystemView.getFileSystemView().getHomeDirectory();
        File desktop = new File(homeDir.getAbsolutePath(), "Desktop");
        if (desktop.exists()) {
            return desktop;
        } else {
            return homeDir;
        }
    }

    /**
     * Collects every validation error before showing anything, so a single warning lists all
     * problems and marks each failing field in red. Input fails when it is unset or has no file
     * with a supported extension. Output fails when it is unset or holds any entry whose name does
     * not start with a dot.
     */
    @FXML
    private void extract() {
        try {
            Logger.info("MainController.extract");
            List<String> errors = new ArrayList<>();

            if (Settings.inputDir == null) {
                errors.add(resources.getString("notSelectedInput"));
                inputDirTextField.setStyle(RED_BORDER_STYLE);
            } else {
                int count = countSupportedFiles();
                if (count == 0) {
                    errors.add(resources.getString("incorrectInput"));
                    inputDirTextField.setStyle(RED_BORDER_STYLE);
                }
            }

            if (Settings.outputDir == null) {
                errors.add(resources.getString("notSelectedOutput"));
                outputDirTextField.setStyle(RED_BORDER_STYLE);
            } else if (countNotHiddenFiles(Settings.outputDir) > 0) {
                errors.add(resources.getString("notEmptyOutput"));
                outputDirTextField.setStyle(RED_BORDER_STYLE);
            }

            if (errors.size() > 0) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(resources.getString("about"));
                alert.setHeaderText(null);
                alert.setContentText(String.join(System.lineSeparator(), errors));
                alert.showAndWait();
            } else {
                // The flag must be true before the thread starts, because the previous run's
                // finally block left it false and the worker would otherwise stop before its first
                // file. Because this handler runs on the FX thread, data.clear() runs before the
                // worker can queue any new rows.
                extractionRunning.set(true);
                setRunningAsync();
                data.clear();
                extractAsync();
            }

        } catch (Exception e) {
            Logger.error("extract", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * A file counts once even if its name ends with several supported extensions, because of the
     * break. Names are lowercased, so "A.PDF" matches when the supported list contains "pdf" or
     * ".pdf".
     */
    private int countSupportedFiles() {
        int count = 0;
        for (File file : BrameroIOUtils.filesInDirectory(Settings.inputDir)) {
            for (String extension : Exporters.getSupportedExtensions()) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    /**
     * The counters are AtomicIntegers because the FX thread reads them inside the runLater
     * callbacks of stoppedExtracting and onFinishExport. The directory is listed once for the
     * total and again for the loop.
     */
    private void extractAsync() {

        new Thread(() -> {
            try {
                AtomicInteger counter = new AtomicInteger();
                AtomicInteger success = new AtomicInteger();
                AtomicInteger ignored = new AtomicInteger();
                AtomicInteger error = new AtomicInteger();
                // The total includes unsupported files, since the loop also reports those as
                // ignored rows.
                final int allFilesCount = BrameroIOUtils.filesInDirectory(Settings.inputDir).length;
                System.out.println("MainController.extract.SIZE = " + allFilesCount);
                for (File file : BrameroIOUtils.filesInDirectory(Settings.inputDir)) {
                    // Stopping only takes effect between files, so an export already in progress
                    // finishes first. The return still passes through the finally block below.
                    if (!extractionRunning.get()) {
                        stoppedExtracting(counter, success, ignored, error);
                        return;
                    }

                    // The exporter is looked up with an extension taken from the lowercased path,
                    // so the lookup ignores case. The subfolder name uses the extension from the
                    // unchanged file name, while the single-folder prefix uses the lowercased one.
                    String fileExtension = BrameroIOUtils.getFileExtension(file.getAbsolutePath().toLowerCase());
                    if (Exporters.getExporter(fileExtension) != null) {
                        ExportResult exportResult = null;
                        String fileNameWithoutExtension = BrameroIOUtils.getFileNameWithoutExtension(file.getName());
                        String extension = BrameroIOUtils.getFileExtension(file.getName());
                        String outputDir = fileNameWithoutExtension + "_" + extension;

                        String outputPath = null;
                        String prefixForFiles = null;
                        // In single-folder mode every output file goes straight into the output
                        // directory, and each name gets a prefix built from the source name and
                        // extension so that outputs of different inputs do not collide. The other
                        // mode creates a subfolder per input. createDirectories does not fail when
                        // that subfolder already exists.
                        if (Settings.extractionOption.equals(Settings.EXTRACTION_OPTION.TO_SINGLE_FOLDER)) {
                            outputPath = Settings.outputDir.getAbsolutePath();
                            prefixForFiles = fileNameWithoutExtension + "_" + fileExtension + "_";
                        } else {
                            try {
                                outputPath = new File(Settings.outputDir.getAbsolutePath(), outputDir).getAbsolutePath();
                                Files.createDirectories(Paths.get(outputPath).normalize());
                            } catch (IOException e) {
                                String errorMessage = "Cannot create directory: " + outputPath;
                                Logger.error("MainController.extract " + errorMessage, e);
                                // Presetting a failed result makes the check below skip the
                                // export, so the file is reported as a failure with this message.
                                exportResult = new ExportResult(false, errorMessage, errorMessage, new LinkedList<>());
                            }
                        }

                        if (exportResult == null) {
                            try {
                                exportResult = Exporters.getExporter(fileExtension).export(new FileInputStream(file), file.getName());
                            } catch (IOException e) {
                                String errorMessage = "Cannot open file: " + outputPath;
                                Logger.error("MainController.extract " + errorMessage, e);
                                exportResult = new ExportResult(false, errorMessage, errorMessage, new LinkedList<>());
                            }

                            // Declared outside the loop so the error message can name the file
                            // whose write failed. Files written before that failure stay on disk,
                            // but the whole input is reported as failed.
                            String outputFileAbsolutePath = "";
                            try {
                                for (OutputFile outputFile : exportResult.getOutputFiles()) {
                                    if (prefixForFiles != null) {
                                        // Every file name supplied by the exporter passes through
                                        // resolveInsideDir, so a name that would land outside
                                        // outputPath aborts writing with an IOException.
                                        outputFileAbsolutePath = resolveInsideDir(outputPath, prefixForFiles + outputFile.getFileName());
                                    } else {
                                        outputFileAbsolutePath = resolveInsideDir(outputPath, outputFile.getFileName());
                                    }
                                    BrameroIOUtils.copyStreamToFileAndClose(outputFile.getInputStream(), outputFileAbsolutePath);
                                }
                            } catch (IOException e) {
                                String errorMessage = "Cannot write to file: " + outputFileAbsolutePath;
                                Logger.error("MainController.extract " + errorMessage, e);
                                exportResult = new ExportResult(false, errorMessage, errorMessage, new LinkedList<>());
                            }
                        }

                        if (exportResult.isSuccessful()) {
                            String message = String.format("%s: %d", resources.getString("numberOfFiles"), exportResult.getNumberOfFiles());
                            // counter.get() is read before the increment at the end of the loop,
                            // so the progress values are 0/n, 1/n, up to (n-1)/n. For example,
                            // with 4 files the bar shows 0, 0.25, 0.5 and 0.75.
                            addResultsAsync(PROCESSING_SUCCESS, file.getName(), message, counter.get(), allFilesCount);
                            success.incrementAndGet();
                            Logger.info("extract_success " + file.getName());
                        } else {
                            addResultsAsync(PROCESSING_FAILURE, file.getName(), exportResult.getShortError(), counter.get(), allFilesCount);
                            error.incrementAndGet();
                            Logger.error("extract_failure " + file.getName() + " " + exportResult.getLongError());
                        }
                    } else {
                        addResultsAsync(PROCESSING_IGNORED, file.getName(), "Not supported file type", counter.get(), allFilesCount);
                        ignored.incrementAndGet();
                        Logger.info("extract_ignored " + file.getName());
                    }
                    // Counts every file, including ignored and failed ones, so the summary's
                    // processed total equals success plus ignored plus error.
                    counter.incrementAndGet();
                }

                // Reached only when the loop ends without a stop, because a stop returns early and
                // shows its own summary. A RuntimeException skips both summaries, but the finally
                // block still runs.
                onFinishExport(counter, success, ignored, error);
            } finally {
                // Runs on every exit path. Its setFinishedAsync is queued after every
                // setRunningAsync that addResultsAsync queued, and runLater runs tasks in
                // submission order, so the controls end up enabled.
                extractionRunning.set(false);
                setFinishedAsync();
            }
        }).start();
    }

    /**
     * normalize() removes "." and ".." segments before the containment check. For example, with
     * base /out, "sub/../a.png" becomes /out/a.png and is accepted, while "../a.png" becomes
     * /a.png and is rejected. An absolute name replaces the base in resolve() and is rejected
     * unless it lies under /out. An empty name resolves to the base itself and is rejected too.
     * Path.startsWith compares whole name elements, so /out2/a does not count as being inside
     * /out.
     */
    private static String resolveInsideDir(String dir, String fileName) throws IOException {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid output file name: " + fileName);
        }
        return target.toString();
    }

    /**
     * The worker has already returned when this runs, so the counters shown are final. The count-1
     * cases use their own bundle keys without a number. The other keys are format strings and must
     * contain a placeholder that accepts an int.
     */
    private void stoppedExtracting(AtomicInteger counter, AtomicInteger success, AtomicInteger ignored, AtomicInteger error) {
        Logger.info("MainController.extract - stop");
        // If stopped
        setFinishedAsync();
        // The alert must be built on the FX thread, because this method is called from the worker.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(resources.getString("executionAborded"));
            alert.setHeaderText(null);
            List<String> message = new ArrayList<>();
            message.add(String.format(resources.getString("processedFiles"), counter.get()));
            if (success.get() == 1) {
                message.add(resources.getString("processedSuccess1"));
            } else {
                message.add(String.format(resources.getString("processedSuccess"), success.get()));
            }
            if (ignored.get() == 1) {
                message.add(resources.getString("processedIgnored1"));
            } else {
                message.add(String.format(resources.getString("processedIgnored"), ignored.get()));
            }
            if (error.get() == 1) {
                message.add(resources.getString("processedError1"));
            } else {
                message.add(String.format(resources.getString("processedError"), error.get()));
            }
            alert.setContentText(String.join(System.lineSeparator(), message));
            alert.showAndWait();
        });
    }

    /**
     * Uses the plural format keys for every count, with no special case for 1 as in
     * stoppedExtracting.
     */
    private void onFinishExport(AtomicInteger counter, AtomicInteger success, AtomicInteger ignored, AtomicInteger error) {
        //When all finished
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(resources.getString("completedSuccessfully"));
            alert.setHeaderText(null);
            List<String> message = new ArrayList<>();
            message.add(String.format(resources.getString("processedFiles"), counter.get()));
            message.add(String.format(resources.getString("processedSuccess"), success.get()));
            message.add(String.format(resources.getString("processedIgnored"), ignored.get()));
            message.add(String.format(resources.getString("processedError"), error.get()));
            alert.setContentText(String.join(System.lineSeparator(), message));
            alert.showAndWait();
        });
    }

    /**
     * Also called for every result row, so the isDisable checks keep repeated calls from changing
     * controls that are already in the running state. The red borders are cleared here because
     * validation has just passed.
     */
    private void setRunningAsync() {
        Platform.runLater(() -> {
            inputDirTextField.setStyle(null);
            outputDirTextField.setStyle(null);

            stopButton.setVisible(true);
            progressBar.setVisible(true);
            if (!extractButton.isDisable()) {
                extractButton.setDisable(true);
            }

            if (!openFileSelectionButton.isDisable()) {
                openFileSelectionButton.setDisable(true);
            }

            if (!openOutputFolderSelectionButton.isDisable()) {
                openOutputFolderSelectionButton.setDisable(true);
            }

            if (!settingsMenu.isDisable()) {
                settingsMenu.setDisable(true);
            }
        });
    }

    private void setFinishedAsync() {
        Platform.runLater(() -> {
            stopButton.setVisible(false);
            progressBar.setVisible(false);

            if (extractButton.isDisable()) {
                extractButton.setDisable(false);
            }

            if (openFileSelectionButton.isDisable()) {
                openFileSelectionButton.setDisable(false);
            }

            if (openOutputFolderSelectionButton.isDisable()) {
                openOutputFolderSelectionButton.setDisable(false);
            }

            if (settingsMenu.isDisable()) {
                settingsMenu.setDisable(false);
            }
        });
    }

    /**
     * Queues setRunningAsync before the row, so the controls are in the running state when the row
     * appears. fileNumber and allFilesCount are passed by value, so the lambda uses the numbers
     * from the moment of the call, not later counter values. allFilesCount is at least 1 here,
     * because this is only called from inside the loop over the listed files.
     */
    private void addResultsAsync(String result, String fileName, String message, int fileNumber, int allFilesCount) {
        setRunningAsync();
        Platform.runLater(() -> {
            data.add(new Result(result, fileName, message));
            resultTable.scrollTo(data.size());
            progressBar.setProgress((double) fileNumber / allFilesCount);
        });
    }

    /**
     * Only clears the flag. The worker stops at the next file boundary and then shows the aborted
     * summary.
     */
    @FXML
    private void stopExtraction() {
        Logger.info("MainController.stopExtraction");
        extractionRunning.set(false);
    }

    /**
     * System.exit ends the JVM, including the worker thread, so clearing the flag first only
     * matters if something runs before the exit completes.
     */
    @FXML
    private void exitApp() {
        Logger.info("MainController.exitApp");
        extractionRunning.set(false);
        Stage stage = (Stage) resultTable.getScene().getWindow();
        stage.close();
        System.exit(0);
    }

    /**
     * Only a leading dot counts as hidden, and subdirectories count as entries. dir.list() returns
     * null when the path is not a directory or cannot be read, and this method then returns 0, so
     * such an output path passes the emptiness check in extract.
     */
    private long countNotHiddenFiles(File dir) {
        if (dir == null) {
            return 0;
        }
        String[] files = dir.list();
        if (files == null) {
            return 0;
        }
        return Arrays.stream(files).filter(fileName -> !fileName.startsWith(".")).count();
    }
}
