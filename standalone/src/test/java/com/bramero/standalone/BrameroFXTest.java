/*
 * Drives the real JavaFX application through TestFX. The primary stage is registered once, and
 * before each test the licence file is deleted, the static Settings are reset and BrameroFX is
 * started afresh, so every test begins at the licence window. Tests click through menus and
 * buttons and put folders straight into Settings instead of using the choosers. They then wait for
 * the dialog that ends each action and read the result table.
 */
package com.bramero.standalone;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the program's own BrameroFX headless and goes through its windows as a user would.
 */
class BrameroFXTest extends FxRobot {

    /**
     * Accepting the licence creates this file. It lives in the real home directory, not in the
     * test's temp folder.
     */
    private static final Path EULA_FILE = Paths.get(System.getProperty("user.home"), ".bramero", "bramero.eula");

    private static Stage stage;

    /**
     * A new folder is made for each test, so input and output folders never carry files from an
     * earlier test.
     */
    @TempDir
    Path temp;

    @BeforeAll
    static void registerStage() throws Exception {
        stage = FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void startAtFirstStart() throws Exception {
        Files.deleteIfExists(EULA_FILE);
        // The Settings fields are static and outlive a test, so they are cleared before the
        // application starts.
        Settings.inputDir = null;
        Settings.outputDir = null;
        Settings.extractionOption = Settings.EXTRACTION_OPTION.TO_SINGLE_FOLDER;
        FxToolkit.setupApplication(BrameroFX.class);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closes every window the test opened, including any dialog left showing.
        FxToolkit.cleanupStages();
    }

    @Test
    void licenceWindowShowsFirstAndAcceptOpensTheMainWindow() {
        assertThat(stage.getTitle()).isEqualTo("Bramero");
        assertThat(stage.getIcons()).isNotEmpty();
        assertThat(lookup(".text-area").queryTextInputControl().getText()).startsWith("Bramero licence agreement");

        clickOn("#acceptButton");

        assertThat(EULA_FILE).exists();
        assertThat(lookup("#extractButton").tryQuery()).isPresent();
        assertThat(lookup("#acceptButton").tryQuery()).isEmpty();
    }

    @Test
    void extractsIntoSingleFolderWithPrefixedNames() throws Exception {
        Path input = folder("in");
        docx(input.resolve("report.docx"), "Quarterly figures");
        Files.writeString(input.resolve("broken.pdf"), "not a pdf");
        Files.writeString(input.resolve("notes.xyz"), "unsupported");
        Path output = folder("out");
        acceptLicence();

        String summary = extract(input, output);

        // Rows appear in file-name order, and only the success row carries the count of its
        // outputs.
        assertThat(rows()).containsExactly(
                "failure broken.pdf", "ignored notes.xyz", "success report.docx number of files: 1");
        assertThat(summary).isEqualTo("Processed files: 3\nExtracted: 1\nIgnored: 1\nFailed: 1");
        // In single-folder mode an output's name joins the input base name, the input extension
        // and the output name with underscores.
        assertThat(output.resolve("report_docx_report.txt")).hasContent("Quarterly figures");
        // The failed and ignored inputs leave nothing behind in the output folder.
        assertThat(output.toFile().list()).containsExactly("report_docx_report.txt");
    }

    @Test
    void separateFoldersOptionPutsFilesIntoTheDocumentsFolder() throws Exception {
        Path input = folder("in");
        docx(input.resolve("Report.docx"), "Separate");
        Path output = folder("out");
        acceptLicence();

        clickOn("Settings").clickOn("Export options...");
        assertThat(dialog().getContentText()).isEqualTo("Extract files:");
        clickOn("to separate folders").clickOn("to separate folders");
        clickOn(dialog().lookupButton(ButtonType.OK));
        extract(input, output);

        // Separate-folder mode makes one folder per input, here "Report_docx", and keeps the case
        // of the name.
        assertThat(output.resolve("Report_docx").resolve("Report.txt")).hasContent("Separate");
    }

    @Test
    void checksWarnAndWriteNothing() throws Exception {
        acceptLicence();

        clickOn("#extractButton");
        // Both missing folders are listed in one warning, and the empty input field is then styled
        // red.
        assertThat(dialog().getContentText()).isEqualTo("No input folder is selected.\nNo output folder is selected.");
        clickOn(dialog().lookupButton(ButtonType.OK));
        assertThat(lookup("#inputDirTextField").queryAs(TextField.class).getStyle()).contains("#FF0000");

        Settings.inputDir = folder("in").toFile();
        Files.writeString(Settings.inputDir.toPath().resolve("notes.xyz"), "unsupported");
        Settings.outputDir = folder("out").toFile();
        Files.writeString(Settings.outputDir.toPath().resolve("earlier.txt"), "earlier");
        clickOn("#extractButton");
        // Neither check stops at the first problem: both lines show, and the file already in the
        // output folder stays the only one there.
        assertThat(dialog().getContentText()).isEqualTo("The input folder holds no supported file.\nThe output folder is not empty.");
        clickOn(dialog().lookupButton(ButtonType.OK));

        assertThat(Settings.outputDir.list()).containsExactly("earlier.txt");
        assertThat(rows()).isEmpty();
    }

    @Test
    void stopEndsTheRunBeforeAllFiles() throws Exception {
        Path input = folder("in");
        docx(input.resolve("a0000.docx"), "copy");
        // A thousand copies of one small document give the run enough work for the stop click to
        // land before it ends.
        int files = 1000;
        for (int i = 1; i < files; i++) {
            // "%04d" keeps the names the same length, from "a0001.docx" to "a0999.docx", so they
            // sort in number order.
            Files.copy(input.resolve("a0000.docx"), input.resolve(String.format("a%04d.docx", i)));
        }
        acceptLicence();
        Settings.inputDir = input.toFile();
        Settings.outputDir = folder("out").toFile();

        clickOn("#extractButton").clickOn("#stopButton");
        // Waits for whatever dialog ends the run; the aborted window is then picked out by its
        // title.
        dialog();

        assertThat(rows()).isNotEmpty().hasSizeLessThan(files);
        assertThat(listWindows()).anyMatch(w -> w instanceof Stage && "Extraction aborted".equals(((Stage) w).getTitle()));
    }

    @Test
    void languageDialogSwitchesToPolish() {
        acceptLicence();

        clickOn("Settings").clickOn("Language...");
        clickOn(".combo-box").clickOn("Polish");
        clickOn(dialog().lookupButton(ButtonType.OK));

        // After OK the open window is relabelled at once, with no restart.
        assertThat(lookup("#extractButton").queryButton().getText()).isEqualTo("Wyodrębnij");
        assertThat(lookup("Ustawienia").tryQuery()).isPresent();
    }

    @Test
    void aboutDialogShowsTheHomepageLink() {
        acceptLicence();

        clickOn("Help").clickOn("About");

        assertThat(lookup(".hyperlink").queryLabeled().getText()).isEqualTo("https://homepage.example");
        clickOn(dialog().lookupButton(ButtonType.OK));
    }

    private void acceptLicence() {
        clickOn("#acceptButton");
    }

    /**
     * Sets the folders as the choosers would, clicks Extract and waits for the summary dialog.
     */
    private String extract(Path input, Path output) {
        Settings.inputDir = input.toFile();
        Settings.outputDir = output.toFile();
        clickOn("#extractButton");
        // The summary dialog is left open for the caller to close or inspect.
        return dialog().getContentText();
    }

    private DialogPane dialog() {
        try {
            // Polls for up to 60 seconds because a dialog may appear only after a long extraction.
            // A timeout becomes an AssertionError so the test fails with a clear message.
            WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        } catch (Exception e) {
            throw new AssertionError("no dialog showed", e);
        }
        return lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    private List<String> rows() {
        // Lets pending FX events run first, so rows added by the run are already in the table.
        WaitForAsyncUtils.waitForFxEvents();
        TableView<Result> table = lookup("#resultTable").queryTableView();
        // Formats a row as status and file name and adds the third column only for successes, as
        // in "success report.docx number of files: 1".
        return table.getItems().stream()
                .map(r -> r.getStatus() + " " + r.getFilename() + (r.getStatus().equals("success") ? " " + r.getException() : ""))
                .collect(Collectors.toList());
    }

    private Path folder(String name) throws IOException {
        // Creates the folder with any missing parents and still succeeds if it already exists.
        return Files.createDirectories(temp.resolve(name));
    }

    private static void docx(Path file, String text) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(file)) {
            doc.createParagraph().createRun().setText(text);
            doc.write(os);
        }
    }
}
