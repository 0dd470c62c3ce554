/*
 * Checks each exporter end to end. A document is built in memory with the format's own library, or
 * read from a test resource, and passed to the exporter chosen by its extension. The result is
 * then checked for success, for the exact names and order of the output files, for picture sizes
 * and for the extracted text. In every expected name list the text output comes last, which is why
 * lastText reads the final file. Picture sizes differ between pictures, so a width or height shows
 * which image came out.
 */
package com.bramero.exporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.doc.OdfGraphicsDocument;
import org.odftoolkit.odfdom.doc.OdfPresentationDocument;
import org.odftoolkit.odfdom.doc.OdfSpreadsheetDocument;
import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.dom.element.text.TextPElement;

import static org.assertj.core.api.Assertions.assertThat;

class ExportersTest {

    /**
     * Looks the exporter up by the bare extension, as in "pdf", and hands it a fresh stream over
     * the bytes.
     */
    static ExportResult export(String extension, byte[] input, String fileName) {
        return Exporters.getExporter(extension).export(new ByteArrayInputStream(input), fileName);
    }

    static List<String> names(ExportResult result) {
        return result.getOutputFiles().stream().map(OutputFile::getFileName).collect(Collectors.toList());
    }

    /**
     * Reads the chosen output's stream to its end, so each output is read only once per test.
     */
    static byte[] content(ExportResult result, int index) throws IOException {
        return result.getOutputFiles().get(index).getInputStream().readAllBytes();
    }

    static String lastText(ExportResult result) throws IOException {
        // Decodes the final output as UTF-8; in every test below that is the text file.
        return new String(content(result, result.getNumberOfFiles() - 1), StandardCharsets.UTF_8);
    }

    static BufferedImage picture(ExportResult result, int index) throws IOException {
        // ImageIO.read gives null for bytes it can't decode, and the test then fails at the size
        // check.
        return ImageIO.read(new ByteArrayInputStream(content(result, index)));
    }

    /**
     * Builds a black RGB picture of the given size, encoded as PNG; only its dimensions are ever
     * asserted.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", os);
        return os.toByteArray();
    }

    /**
     * One page carries a Helvetica line and a 4x3 image drawn at (50, 500). The image must come
     * first as "0.png" and the text after it as "report.txt".
     */
    @Test
    void pdfGivesItsPicturesAndText() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(50, 700);
                content.showText("Hello from a PDF");
                content.endText();
                content.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)), 50, 500);
            }
            doc.save(pdf);
        }

        ExportResult result = export("pdf", pdf.toByteArray(), "report.pdf");

        assertThat(result.isSuccessful()).isTrue();
        assertThat(names(result)).containsExactly("0.png", "report.txt");
        assertThat(picture(result, 0).getWidth()).isEqualTo(4);
        assertThat(lastText(result)).contains("Hello from a PDF");
    }

    @Test
    void rtfGivesEachPictureAsPngAndItsText() throws Exception {
        // The RTF holds three picture groups: a 4x3 PNG in \shppict, a WMF in \nonshppict that
        // yields no output, and a 5x2 PNG inside a shape. Each kept picture stands as a space in
        // the text, hence the leading spaces before "Second line" and "Third". The names match
        // those spaces' offsets: "First line\n" is 11 characters, so the first picture sits at 11,
        // and that space plus "Second line\n" adds 13, putting the second at 24.
        String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard First line\\par "
                + "{\\*\\shppict{\\pict{\\*\\picprop}\\pngblip\\picw4\\pich3 " + HexFormat.of().formatHex(png(4, 3)) + "}}"
                + "{\\nonshppict{\\pict\\wmetafile8 0102}}Second line\\par "
                + "{\\shp{\\*\\shpinst{\\sp{\\sn pib}{\\sv {\\pict\\pngblip " + HexFormat.of().formatHex(png(5, 2)) + "}}}}}Third\\par }";

        ExportResult result = export("rtf", rtf.getBytes(StandardCharsets.US_ASCII), "letter.rtf");

        assertThat(names(result)).containsExactly("image11.png", "image24.png", "letter.txt");
        assertThat(picture(result, 0).getHeight()).isEqualTo(3);
        assertThat(picture(result, 1).getWidth()).isEqualTo(5);
        assertThat(lastText(result)).isEqualTo("First line\n Second line\n Third\n");
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdf", "msg", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt"})
    void brokenInputGivesFailureWithoutFiles(String extension) {
        // Plain ASCII text is not a valid file in any of these formats, so each exporter here must
        // report failure with a short error and hand back no files.
        ExportResult result = export(extension, "not a document".getBytes(StandardCharsets.US_ASCII), "broken." + extension);

        assertThat(result.isSuccessful()).isFalse();
        assertThat(result.getShortError()).isNotBlank();
        assertThat(result.getOutputFiles()).isEmpty();
    }

    @Test
    void emlGivesAttachmentsThenHeadersAndBody() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("anna@example.com"));
        message.setRecipients(Message.RecipientType.TO, "bob@example.com");
        message.setRecipients(Message.RecipientType.CC, "carl@example.com");
        message.setSubject("Invoice");
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Please find it attached.");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource("a,b".getBytes(StandardCharsets.UTF_8), "text/csv")));
        attachment.setFileName("invoice.csv");
        MimeBodyPart unnamed = new MimeBodyPart();
        unnamed.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1}, "application/octet-stream")));
        // The message has three parts: the plain body, a named CSV attachment and an unnamed
        // binary part.
        message.setContent(new MimeMultipart(body, attachment, unnamed));
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        message.writeTo(eml);

        ExportResult result = export("eml", eml.toByteArray(), "mail.eml");

        // The unnamed part comes out as "attachment1", while the body gives no file of its own and
        // appears only in the text.
        assertThat(names(result)).containsExactly("invoice.csv", "attachment1", "mail.txt");
        assertThat(new String(content(result, 0), StandardCharsets.UTF_8)).isEqualTo("a,b");
        // Header lines come in the order From, CC, Bcc, To, Subject. Each address list ends with a
        // comma, and an empty Bcc leaves "Bcc: " with its trailing space.
        assertThat(lastText(result).split(System.lineSeparator())).containsExactly("From: anna@example.com",
                "CC: carl@example.com,", "Bcc: ", "To: bob@example.com,", "Subject: Invoice", "Plain content: Please find it attached.");
    }

    @Test
    void msgGivesAttachmentsThenSubjectAndBody() throws Exception {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // A bare compound file holds only the streams the test needs: two message strings, two
        // attachment folders with a name and data each, a third attachment holding only an empty
        // nested folder, and one ASCII stream on the root.
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.getRoot().createDocument("__substg1.0_0037001F", utf16("Meeting"));
            fs.getRoot().createDocument("__substg1.0_1000001F", utf16("See you at noon."));
            DirectoryEntry attachment = fs.getRoot().createDirectory("__attach_version1.0_#00000000");
            attachment.createDocument("__substg1.0_3707001F", utf16("agenda.txt"));
            attachment.createDocument("__substg1.0_37010102", new ByteArrayInputStream("1. lunch".getBytes(StandardCharsets.UTF_8)));
            DirectoryEntry shortName = fs.getRoot().createDirectory("__attach_version1.0_#00000001");
            shortName.createDocument("__substg1.0_3704001F", utf16("MENU.TXT"));
            shortName.createDocument("__substg1.0_37010102", new ByteArrayInputStream(new byte[]{1}));
            fs.getRoot().createDirectory("__attach_version1.0_#00000002").createDirectory("__substg1.0_3701000D");
            fs.getRoot().createDocument("__substg1.0_00470102", new ByteArrayInputStream("l=HOST-221115140709Z-1".getBytes(StandardCharsets.US_ASCII)));
            fs.writeFilesystem(msg);
        }

        ExportResult result = export("msg", msg.toByteArray(), "meeting.msg");

        // The attachment with a long name and the one with only a short name both keep their names
        // as written, and the third attachment gives no file.
        assertThat(names(result)).containsExactly("agenda.txt", "MENU.TXT", "meeting.txt");
        assertThat(new String(content(result, 0), StandardCharsets.UTF_8)).isEqualTo("1. lunch");
        // SimpleDateFormat uses the JVM's default time zone, so the expected Date line is
        // formatted the same way instead of being fixed text.
        assertThat(lastText(result)).contains("Subject: Meeting", "Text body: See you at noon.",
                "Date: " + new SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(new Date(1668521229000L)));
    }

    @Test
    void docGivesPicturesAndText() throws Exception {
        // The .doc file comes from the test classpath; if it is missing, getResourceAsStream gives
        // null and readAllBytes throws.
        byte[] doc = ExportersTest.class.getResourceAsStream("/picture.doc").readAllBytes();

        ExportResult result = export("doc", doc, "old.doc");

        assertThat(names(result)).containsExactly("0.png", "old.txt");
        assertThat(picture(result, 0).getWidth()).isEqualTo(4);
        assertThat(lastText(result)).contains("Text of an old document");
    }

    @Test
    void docxGivesPicturesAndParagraphs() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("First paragraph");
            XWPFRun run = doc.createParagraph().createRun();
            run.setText("Second paragraph");
            // The display size is given in EMUs, but the exported PNG keeps its own 4-pixel width.
            run.addPicture(new ByteArrayInputStream(png(4, 3)), Document.PICTURE_TYPE_PNG, "p.png", 40000, 30000);
            doc.write(docx);
        }

        ExportResult result = export("docx", docx.toByteArray(), "new.docx");

        assertThat(names(result)).containsExactly("image1.png", "new.txt");
        assertThat(picture(result, 0).getWidth()).isEqualTo(4);
        // Each paragraph ends with the platform line separator, including the last one.
        assertThat(lastText(result)).isEqualTo("First paragraph" + System.lineSeparator() + "Second paragraph" + System.lineSeparator());
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void spreadsheetGivesPicturesAndCellsSheetBySheet(String extension) throws Exception {
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        // The same cells are written through HSSF for .xls and through XSSF for .xlsx, so both
        // exporters face identical content.
        try (Workbook workbook = extension.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook()) {
            Sheet first = workbook.createSheet("first");
            first.createRow(0).createCell(0).setCellValue("Name");
            // Row 1 is never created, and the expected text has no empty line for it.
            first.createRow(2).createCell(1).setCellValue(42);
            first.getRow(2).createCell(2).setCellValue(true);
            first.getRow(2).createCell(3).setCellErrorValue(FormulaError.DIV0.getCode());
            workbook.createSheet("second").createRow(0).createCell(0).setCellValue("Total");
            int picture = workbook.addPicture(png(4, 3), Workbook.PICTURE_TYPE_PNG);
            // A default anchor places the picture on the first sheet, and it is expected back as
            // "0.png".
            first.createDrawingPatriarch().createPicture(workbook.getCreationHelper().createClientAnchor(), picture);
            workbook.write(book);
        }

        ExportResult result = export(extension, book.toByteArray(), "book." + extension);

        assertThat(names(result)).containsExactly("0.png", "book.txt");
        assertThat(picture(result, 0).getWidth()).isEqualTo(4);
        String n = System.lineSeparator();
        // Cells come out one per line, sheet by sheet and then row by row. The number 42 becomes
        // "42.0", the boolean becomes "TRUE" and the division error becomes "#DIV/0!", followed by
        // the second sheet's only cell.
        assertThat(lastText(result)).isEqualTo("Name" + n + "42.0" + n + "TRUE" + n + "#DIV/0!" + n + "Total" + n);
    }

    @Test
    void pptGivesPicturesAndSlideTitlesAndText() throws Exception {
        ByteArrayOutputStream ppt = new ByteArrayOutputStream();
        try (HSLFSlideShow show = new HSLFSlideShow()) {
            HSLFSlide slide = show.createSlide();
            slide.addTitle().setText("Plan");
            slide.createTextBox().setText("Grow");
            slide.createPicture(show.addPicture(png(4, 3), PictureData.PictureType.PNG));
            show.write(ppt);
        }

        ExportResult result = export("ppt", ppt.toByteArray(), "deck.ppt");

        assertThat(names(result)).containsExactly("0.png", "deck.txt");
        assertThat(picture(result, 0).getWidth()).isEqualTo(4);
        // The title "Plan" is expected on two separate lines, ahead of the text box's "Grow".
        assertThat(lastText(result).split(System.lineSeparator())).containsExactly("Plan", "Plan", "Grow");
    }

    @Test
    void pptxGivesPicturesAndSlideText() throws Exception {
        ByteArrayOutputStream pptx = new ByteArrayOutputStream();
        try (XMLSlideShow show = new XMLSlideShow()) {
            XSLFSlide slide = show.createSlide();
            slide.createTextBox().setText("Roadmap");
            slide.createPicture(show.addPicture(png(4, 3), PictureData.PictureType.PNG));
            show.write(pptx);
        }

        ExportResult result = export("pptx", pptx.toByteArray(), "deck.pptx");

        // This picture keeps the package-style name "image1.png", not a running index as in .ppt.
        assertThat(names(result)).containsExactly("image1.png", "deck.txt");
        assertThat(picture(result, 0).getWidth()).isEqualTo(4);
        assertThat(lastText(result)).contains("Roadmap");
    }

    @ParameterizedTest
    @ValueSource(strings = {"odt", "ods", "odp", "odg"})
    void openDocumentGivesPartsOtherThanXmlAndText(String extension) throws Exception {
        // Each ODF kind gets a paragraph appended to its content root and a PNG inserted into the
        // package as "Pictures/Logo.png".
        OdfDocument doc = switch (extension) {
            case "odt" -> OdfTextDocument.newTextDocument();
            case "ods" -> OdfSpreadsheetDocument.newSpreadsheetDocument();
            case "odp" -> OdfPresentationDocument.newPresentationDocument();
            default -> OdfGraphicsDocument.newGraphicsDocument();
        };
        TextPElement paragraph = new TextPElement(doc.getContentDom());
        paragraph.setTextContent("Open text");
        doc.getContentRoot().appendChild(paragraph);
        doc.getPackage().insert(png(4, 3), "Pictures/Logo.png", "image/png");
        ByteArrayOutputStream odf = new ByteArrayOutputStream();
        doc.save(odf);

        ExportResult result = export(extension, odf.toByteArray(), "open." + extension);

        // The part path becomes a flat lower-case name, "Pictures/Logo.png" to
        // "pictures_logo.png", and no other part of the package gives a file besides the text.
        assertThat(names(result)).containsExactly("pictures_logo.png", "open.txt");
        assertThat(lastText(result)).contains("Open text");
    }

    @Test
    void outputNamesStayInsideTheOutputFolder() {
        // A ".." cancels the folder before it and is dropped where there is none, a leading slash
        // is stripped and "." steps vanish. So "docs/../../up.csv" ends as "up.csv".
        assertThat(new OutputFile(null, "../../evil.csv").getFileName()).isEqualTo("evil.csv");
        assertThat(new OutputFile(null, "docs/../../up.csv").getFileName()).isEqualTo("up.csv");
        assertThat(new OutputFile(null, "/etc/passwd").getFileName()).isEqualTo("etc/passwd");
        assertThat(new OutputFile(null, "docs/./a.csv").getFileName()).isEqualTo("docs/a.csv");
    }

    /**
     * The message and attachment strings are written as UTF-16LE.
     */
    private static ByteArrayInputStream utf16(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16LE));
    }
}
