package com.bramero.exporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ExportersTest {

    static ExportResult export(String extension, byte[] input, String fileName) {
        return Exporters.getExporter(extension).export(new ByteArrayInputStream(input), fileName);
    }

    static List<String> names(ExportResult result) {
        return result.getOutputFiles().stream().map(OutputFile::getFileName).collect(Collectors.toList());
    }

    static byte[] content(ExportResult result, int index) throws IOException {
        return result.getOutputFiles().get(index).getInputStream().readAllBytes();
    }

    static String lastText(ExportResult result) throws IOException {
        return new String(content(result, result.getNumberOfFiles() - 1), StandardCharsets.UTF_8);
    }

    static BufferedImage picture(ExportResult result, int index) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(content(result, index)));
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", os);
        return os.toByteArray();
    }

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
        String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard First line\\par "
                + "{\\*\\shppict{\\pict{\\*\\picprop}\\pngblip\\picw4\\pich3 " + HexFormat.of().formatHex(png(4, 3)) + "}}"
                + "{\\nonshppict{\\pict\\wmetafile8 0102}}Second line\\par }";

        ExportResult result = export("rtf", rtf.getBytes(StandardCharsets.US_ASCII), "letter.rtf");

        assertThat(names(result)).containsExactly("image11.png", "letter.txt");
        assertThat(picture(result, 0).getHeight()).isEqualTo(3);
        assertThat(lastText(result)).isEqualTo("First line\n Second line\n");
    }

    @Test
    void brokenInputGivesFailureWithoutFiles() {
        ExportResult result = export("pdf", "not a document".getBytes(StandardCharsets.US_ASCII), "broken.pdf");

        assertThat(result.isSuccessful()).isFalse();
        assertThat(result.getShortError()).isNotBlank();
        assertThat(result.getOutputFiles()).isEmpty();
    }
}
