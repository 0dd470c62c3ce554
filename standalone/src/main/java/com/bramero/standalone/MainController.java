/*
 * Drives the main window: the user picks an input and an output directory, can change the
 * extraction mode or interface language, and starts a run that exports each supported file in the
 * input directory. extract validates the selections on the JavaFX thread, then extractAsync walks
 * the directory on a background thread. For each file it picks an exporter by extension, writes
 * every produced output file under the output folder and reports one Result row. The worker never
 * touches controls directly; each UI change is queued with Platform.runLater. Run state is shared
 * through the static extractionRunning flag, which the stop and exit actions clear and the worker
 * polls before each file, and through the static fields of Settings.
 */
package com.bramero.standalone;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exporters;
import com.bramero.exporter.OutputFile;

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
import javafx.scene.control.Alert.AlertType;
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

import static com.bramero.exporter.file.BrameroIOUtils.copyStreamToFileAndClose;
import static com.bramero.exporter.file.BrameroIOUtils.filesInDirectory;
import static com.bramero.exporter.file.BrameroIOUtils.getFileExtension;
import static com.bramero.exporter.file.BrameroIOUtils.getFileNameWithoutExtension;

public class MainController extends AbstractController {
    @FXML
    private TextField inputDirTextField;
    @FXML
    private TextField outputDirTextField;
    @FXML
    private Button stopButton;

    /**
     * stopExtraction and exitApp clear this to ask the worker to stop; the worker checks it only
     * before each file, so a file already being exported finishes first. extract sets it back to
     * true before each run, since the worker's finally block leaves it false when a run ends.
     * Being static, it is shared by every instance of this controller.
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
     * Backing list of resultTable. Rows are appended only inside Platform.runLater tasks. Picking
     * a new input or output folder clears it, and so does starting a run.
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
     * These status keys are stored in each Result. They double as resource bundle keys for the
     * status cell text and select the row colour in initialize.
     */
    private static final String PROCESSING_SUCCESS = "success";
    private static final String PROCESSING_FAILURE = "failure";
    private static final String PROCESSING_IGNORED = "ignored";

    /**
     * Row background colours used by the status cell: red for failure, yellow for ignored and
     * green for success rows.
     */
    private static final String RED = "#fea3aa";
    private static final String YELLOW = "#faf884";
    private static final String GREEN = "#baed91";
    /**
     * Set on a directory text field that fails validation in extract. It is removed when a folder
     * is chosen or a run starts.
     */
    private static final String RED_BORDER_STYLE = "-fx-border-color: #FF0000";

    /**
     * Replaces the stage's scene with a freshly loaded /main.fxml built from the bundle for the
     * given locale code, so every label is read again in the new language. The new scene has new
     * nodes, so rows shown in the current table do not carry over, while the static Settings
     * fields do. It reads the window from resultTable's scene, so the table must already be shown.
     */
    private void changeLanguage(String locale) {
        try {
            Logger.info("MainController.changeLanguage");
            Stage stage = (Stage) resultTable.getScene().getWindow();

            // Assigns the inherited resources field, so later lookups by this controller also use
            // the new language.
            resources = ResourceBundle.getBundle("bundle", new Locale(locale));
            Parent root = FXMLLoader.load(getClass().getResource("/main.fxml"), resources);
            stage.setTitle("Bramero");
            stage.setScene(new Scene(root, BrameroFX.MAIN_WINDOW_WIDTH, BrameroFX.MAIN_WINDOW_HEIGHT));
            stage.show();

        }catch (Exception e) {
            Logger.error("MainController.changeLanguage", e);
            showErrorAlert(e.getMessage());
        }
    }

    @FXML
    public void initialize() {
        try {
            Logger.info("MainController.initialize");
            statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
            // The cell colours the whole row, not just the cell, from the status key. An empty
            // cell clears the row style; rows are reused while scrolling and would otherwise keep
            // a stale colour.
            statusCol.setCellFactory(column -> {
                return new TableCell<Result, String> () {
                    protected void updateItem (String item, boolean empty)  {
                        super.updateItem (item, empty);
                        TableRow<Result> currentRow = getTableRow();
                        if (!empty && item != null) {
                            // The status value is a bundle key, so "failure" is shown as its
                            // translated text; a key missing from the bundle makes getString throw
                            // MissingResourceException.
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
                };
            });
            // PropertyValueFactory finds Result's getFilename and getException by these names, so
            // renaming those getters leaves the columns empty.
            filenameCol.setCellValueFactory(new PropertyValueFactory<>("filename"));
            exceptionCol.setCellValueFactory(new PropertyValueFactory<>("exception"));
            resultTable.setItems(data);
        }catch (Exception e) {
            Logger.error("MainController.initialize", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Offers the two extraction modes as translated labels and maps the chosen label back to a
     * Settings value by comparing it with the list entries. The separate-folders entry is
     * preselected whatever the current setting is, and cancelling leaves the mode unchanged.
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
        }catch (Exception e) {
            Logger.error("MainController.showSettingsDialog", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Choosing a language rebuilds the scene through changeLanguage and then records the choice in
     * Settings.language. The two choice labels are fixed English words rather than bundle entries.
     * Cancelling changes nothing.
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
        }catch (Exception e) {
            Logger.error("MainController.showLanguageDialog", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * The alert's content is replaced by a label and a hyperlink. A failure opening the homepage
     * is only logged, so the dialog stays usable.
     */
    @FXML
    private void showAboutDialog() {
        try {
            Logger.info("MainController.showAboutDialog");
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(resources.getString("about"));
            alert.setHeaderText("Bramero");
            final FlowPane fp = new FlowPane();
            final Label lbl = new Label(resources.getString("visitHomepage"));

            final Hyperlink link = new Hyperlink("https://homepage.example");
            fp.getChildren().addAll(lbl, link);

            link.setOnAction((evt) -> {
                try {
                    Logger.info("MainController.showAboutDialog.goToBrameroHomepage");
                    BrameroFX.goToBrameroHomepage();
                } catch (Throwable e) {
                    Logger.error("MainController.showAboutDialog.goToBrameroHomepage");
                }
            });

            alert.getDialogPane().contentProperty().set(fp);

            alert.showAndWait();
        }catch (Exception e) {
            Logger.error("MainController.showAboutDialog", e);
            showErrorAlert(e.getMessage());
        }

    }

    /**
     * Lets the user choose the input directory. A chosen directory is stored in Settings.inputDir
     * and shown in the text field with any red validation border removed, and the results of a
     * previous run are cleared. Cancelling the chooser returns null and changes nothing.
     */
    @FXML
    private void openDocumentFileSelection(ActionEvent ae) {
        try {
            Logger.info("MainController.openDocumentFileSelection");
            final Node source = (Node) ae.getSource();
            final Window stage = source.getScene().getWindow();
            final DirectoryChooser dirChooser = new DirectoryChooser();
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
        }catch (Exception e) {
            Logger.error("MainController.openDocumentFileSelection", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Same flow as the input chooser, but stores the choice in Settings.outputDir and does not log
     * the chosen path.
     */
    @FXML
    private void openOutputFolderSelection(ActionEvent ae) {
        try {
            Logger.info("MainController.openOutputFolderSelection");
            final Node source = (Node) ae.getSource();
            final Window stage = source.getScene().getWindow();
            final DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(resources.getString("selectOutputFolder"));
            dirChooser.setInitialDirectory(getDefaultDir());

            File selectedDir = dirChooser.showDialog(stage);
            if (selectedDir != null) {
                outputDirTextField.setText(selectedDir.getAbsolutePath());
                outputDirTextField.setStyle(null);
                Settings.outputDir = selectedDir;
                data.clear();
            }
        }catch (Exception e) {
            Logger.error("MainController.openOutputFolderSelection", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Starting folder for both choosers: a "Desktop" subfolder of the home directory reported by
     * FileSystemView when it exists, otherwise that home directory itself.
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
     * Runs on the FX thread. It gathers every validation problem before showing any, so one
     * warning lists both input and output issues. The input must be chosen and hold at least one
     * file with a supported extension. The output must be chosen and hold no entry whose name
     * lacks a leading dot. On any problem the failing fields get a red border and no run starts.
     */
    @FXML
    private void extract() {
        try {
            Logger.info("MainController.extract");
            final List<String> errors = new ArrayList<>();
            if (Settings.inputDir == null) {
                errors.add(resources.getString("notSelectedInput"));
                inputDirTextField.setStyle(RED_BORDER_STYLE);
            } else {
                final int count = countSupportedFiles();
                if (count == 0) {
                    errors.add(resources.getString("incorrectInput"));
                    inputDirTextField.setStyle(RED_BORDER_STYLE);
                }
            }
            if (Settings.outputDir == null) {
                errors.add(resources.getString("notSelectedOutput"));
                outputDirTextField.setStyle(RED_BORDER_STYLE);
            } else {
                // Names starting with a dot are not counted, so an output folder holding only
                // ".hidden" passes as empty.
                long size = countNotHiddenFiles(Settings.outputDir);
                if (size > 0) {
                    errors.add(resources.getString("notEmptyOutput"));
                    outputDirTextField.setStyle(RED_BORDER_STYLE);
                }
            }

            if (errors.size() > 0) {
                Alert alert = new Alert(AlertType.WARNING);
                alert.setTitle(resources.getString("about"));
                alert.setHeaderText(null);
                alert.setContentText(String.join(System.lineSeparator(), errors));
                alert.showAndWait();
                return;
            }

            // The flag must be reset here, otherwise the worker would stop at its first file after
            // any earlier run. setRunningAsync only queues the control changes, which apply after
            // this handler returns while the worker may already be running.
            extractionRunning.set(true);
            setRunningAsync();
            data.clear();
            extractAsync();
        }catch (Exception e) {
            Logger.error("extract", e);
            showErrorAlert(e.getMessage());
        }
    }

    /**
     * Counts files whose lower-cased name ends with any supported extension. The break makes a
     * name that matches two extensions still add only 1.
     */
    private int countSupportedFiles() {
        int count = 0;
        for (File file : filesInDirectory(Settings.inputDir)) {
            for(String extension : Exporters.getSupportedExtensions()) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Exports on a new plain thread so the FX thread stays responsive. Each IOException for one
     * file becomes a failure row, and the loop goes on with the next file. The finally block
     * clears the flag and queues the control reset even when an unchecked exception ends the
     * thread early.
     */
    private void extractAsync() {
        new Thread(() -> {
            try {
                // counter holds the number of files already handled, and success, ignored and
                // error split that total. The summary methods read these objects later inside
                // runLater tasks.
                AtomicInteger counter = new AtomicInteger();
                AtomicInteger success = new AtomicInteger();
                AtomicInteger ignored = new AtomicInteger();
                AtomicInteger error = new AtomicInteger();
                // allFilesCount includes unsupported files, so ignored files also advance the
                // progress. The directory is listed a second time for the loop below.
                final int allFilesCount = filesInDirectory(Settings.inputDir).length;
                System.out.println("MainController.extract.SIZE = "+allFilesCount);

                for (File file : filesInDirectory(Settings.inputDir)) {
                    if (!extractionRunning.get()) {
                        stoppedExtracting(counter, success, ignored, error);
                        return;
                    }
                    // The exporter is looked up by the lower-cased extension of the full path, so
                    // "A.TXT" and "a.txt" pick the same exporter; a null exporter marks the file
                    // as ignored.
                    final String fileExtension = getFileExtension(file.getAbsolutePath().toLowerCase());
                    if (Exporters.getExporter(fileExtension)!= null) {
                        ExportResult exportResult = null;
                        String fileNameWithoutExtension = getFileNameWithoutExtension(file.getName());
                        String extension = getFileExtension(file.getName());
                        // In separate-folder mode each file gets its own folder, named from its
                        // base name, an underscore and its extension in original case.
                        String outputDir = fileNameWithoutExtension + "_" + extension;
                        String outputPath = null;

                        // In single-folder mode, output files are prefixed with the source name to avoid collisions
                        String prefixForFiles = null;
                        if (Settings.extractionOption.equals(Settings.EXTRACTION_OPTION.TO_SINGLE_FOLDER)) {
                            outputPath= Settings.outputDir.getAbsolutePath();
                            // Unlike the folder name, the prefix uses the lower-cased extension.
                            prefixForFiles = fileNameWithoutExtension + "_" + fileExtension + "_";
                        } else {
                            try {
                                outputPath= new File(Settings.outputDir.getAbsolutePath(), outputDir).getAbsolutePath();
                                // createDirectories also succeeds when the folder already exists.
                                // A failure fills exportResult, which makes the export below be
                                // skipped and the file be reported as a failure.
                                Files.createDirectories(Paths.get(outputPath).normalize());
                            } catch (IOException e) {
                                String errorMessage = "Cannot create directory: " + outputPath;
                                Logger.error("MainController.extract " + errorMessage, e );
                                exportResult = new ExportResult(false, errorMessage, errorMessage, new LinkedList<>());
                            }
                        }

                        // A non-null result at this point can only be the directory failure from
                        // above.
                        if(exportResult == null) {
                            try {
                                exportResult = Exporters.getExporter(fileExtension)
                                        .export(new FileInputStream(file), file.getName());
                            } catch (IOException e) {
                                String errorMessage = "Cannot open file: " + outputPath;
                                Logger.error("MainController.extract " + errorMessage, e );
                                exportResult = new ExportResult(false, errorMessage, errorMessage, new LinkedList<>());
                            }
                            // Declared outside the loop so the error message can name the output
                            // file that failed.
                            String outputFileAbsolutePath = "";
                            try {
                                // Every output name goes through resolveOutputFile. A name that
                                // would land outside outputPath raises IOException and turns the
                                // whole file into a failure. Outputs written before that stay on
                                // disk.
                                for (OutputFile outputFile : exportResult.getOutputFiles()) {
                                    if (prefixForFiles != null) {
                                        outputFileAbsolutePath = resolveOutputFile(outputPath, prefixForFiles + outputFile.getFileName());
                                    } else {
                                        outputFileAbsolutePath = resolveOutputFile(outputPath, outputFile.getFileName());
                                    }
                                    copyStreamToFileAndClose(outputFile.getInputStream(), outputFileAbsolutePath);
                                }
                            } catch (IOException e) {
                                String errorMessage = "Cannot write to file: " + outputFileAbsolutePath;
                                Logger.error("MainController.extract " + errorMessage, e );
                                exportResult = new ExportResult(false, errorMessage, errorMessage, new LinkedList<>());
                            }
                        }
                        // The message is the translated "numberOfFiles" label, a colon and the
                        // count the exporter reports, for example the label followed by ": 3".
                        if (exportResult.isSuccessful()) {
                            String message = String.format("%s: %d", resources.getString("numberOfFiles"), exportResult.getNumberOfFiles());
                            addResultsAsync(PROCESSING_SUCCESS, file.getName(), message, counter.get(), allFilesCount);
                            success.incrementAndGet();
                            Logger.info("extract_success " +file.getName() );
                        } else {
                            addResultsAsync(PROCESSING_FAILURE, file.getName(), exportResult.getShortError(), counter.get(), allFilesCount);
                            error.incrementAndGet();
                            Logger.error("extract_failure " +file.getName() + " " + exportResult.getLongError());
                        }
                    } else {
                        // This message is literal English text, not taken from the bundle.
                        addResultsAsync(PROCESSING_IGNORED, file.getName(), "Not supported file type", counter.get(), allFilesCount);
                        ignored.incrementAndGet();
                        Logger.info("extract_ignored " + file.getName());
                    }
                    counter.incrementAndGet();
                }
                // Reached only when the loop ends without a stop request.
                onFinishExport(counter, success, ignored, error);
            } finally {
                extractionRunning.set(false);
                setFinishedAsync();
            }
        }).start();
    }

    /**
     * Resolves fileName against the normalized output folder and rejects any result that lies
     * outside that folder or equals it. Normalizing after resolve collapses "..": with base /out,
     * "a/../b.txt" becomes /out/b.txt and passes, "../x" becomes /x and fails, and "." resolves to
     * /out itself and fails. startsWith compares whole path elements, so /out2 does not count as
     * inside /out. An absolute fileName replaces the base and passes only if it lies inside the
     * folder.
     */
    private static String resolveOutputFile(String outputPath, String fileName) throws IOException {
        Path base = Paths.get(outputPath).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Output file outside of output folder: " + fileName);
        }
        return target.toString();
    }

    /**
     * Called by the worker when it finds the flag cleared. It queues the control reset and a
     * warning with the counts so far; counter does not include the file that was about to start. A
     * count of exactly 1 uses a separate singular bundle key that takes no number, and any other
     * count, including 0, uses the numbered key.
     */
    private void stoppedExtracting(AtomicInteger counter, AtomicInteger success, AtomicInteger ignored, AtomicInteger error) {
        Logger.info("MainController.extract - stop");
        setFinishedAsync();
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.WARNING);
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
     * Shown after a complete run. Unlike stoppedExtracting, it always uses the numbered keys, even
     * for a count of 1. The worker has finished counting by the time the queued task reads the
     * counters.
     */
    private void onFinishExport(AtomicInteger counter, AtomicInteger success, AtomicInteger ignored, AtomicInteger error) {
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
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
     * Queued on the FX thread so the worker can call it. It shows the stop button and progress bar
     * and disables the extract button, both folder choosers and the settings menu. The isDisable
     * checks make the repeated calls from addResultsAsync change nothing.
     */
    private void setRunningAsync() {
        Platform.runLater(() -> {
            inputDirTextField.setStyle(null);
            outputDirTextField.setStyle(null);
            stopButton.setVisible(true);
            progressBar.setVisible(true);
            if (!extractButton.isDisable()) extractButton.setDisable(true);
            if (!openFileSelectionButton.isDisable()) openFileSelectionButton.setDisable(true);
            if (!openOutputFolderSelectionButton.isDisable()) openOutputFolderSelectionButton.setDisable(true);
            if (!settingsMenu.isDisable()) settingsMenu.setDisable(true);
        });
    }

    /**
     * Undoes setRunningAsync. After a stop it is queued twice, by stoppedExtracting and by the
     * worker's finally block, and the second call changes nothing.
     */
    private void setFinishedAsync() {
        Platform.runLater(() -> {
            stopButton.setVisible(false);
            progressBar.setVisible(false);
            if (extractButton.isDisable()) extractButton.setDisable(false);
            if (openFileSelectionButton.isDisable()) openFileSelectionButton.setDisable(false);
            if (openOutputFolderSelectionButton.isDisable()) openOutputFolderSelectionButton.setDisable(false);
            if (settingsMenu.isDisable()) settingsMenu.setDisable(false);
        });
    }

    /**
     * Called from the worker for each file. It first queues the running state again, then appends
     * the row, scrolls and sets the progress to fileNumber / allFilesCount. fileNumber is the
     * count before the current file, so with 4 files the bar shows 0, 0.25, 0.5 and 0.75. Both
     * tasks run in the order they were queued on the FX thread.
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
     * Only requests a stop; the worker notices at its next file and then shows the partial
     * summary.
     */
    @FXML
    private void stopExtraction() {
        Logger.info("MainController.stopExtraction");
        extractionRunning.set(false);
    }

    /**
     * Clears the flag and closes the window, then System.exit(0) ends the JVM. That also ends a
     * running worker mid-file, with no summary.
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
     * Counts directory entries, folders included, whose name does not start with a dot. A null
     * dir, or a listing that File.list cannot produce and so returns null (not a directory, or an
     * I/O error), counts as 0, which extract treats as empty.
     */
    private long countNotHiddenFiles(File dir) {
        if (dir == null) return 0;
        String[] files = dir.list();
        if (files == null) return 0;
        return Arrays.stream(files).filter(s -> !s.startsWith(".")).count();
    }
}
