/*
 * Turns a PDF, read whole from a stream, into in-memory outputs. Each image XObject listed in a
 * page's resources is re-encoded as a PNG named by its running number, and the document text then
 * follows as one UTF-8 .txt named after the input. On any exception the outputs collected so far
 * are closed and a failed result with no files is returned. The input stream and the loaded
 * document are closed either way.
 */
package com.bramero.exporter.pdf;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Exports a PDF as a PNG per image found on its pages' resources plus a .txt of its text.
 */
public class PDFExporter implements Exportable {

    @Override
    public String getSupportedExtension() {
        return "pdf";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        PDDocument doc = null;
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;

        try {
            doc = Loader.loadPDF(inputStream.readAllBytes());
            // The index is not reset per page: one image on page one and one on page two give
            // "0.png" and "1.png".
            int index = 0;
            for (PDPage page : doc.getPages()) {
                PDResources resources = page.getResources();
                if (resources == null) {
                    continue;
                }
                // Only XObjects named directly in the page resources are visited, and any that is
                // not an image is skipped, so images inside a form XObject give no output.
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject xObject = resources.getXObject(name);
                    if (xObject instanceof PDImageXObject) {
                        // Pictures are named by their running index over the whole document,
                        // e.g. "0.png", "1.png".
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ImageIO.write(((PDImageXObject) xObject).getImage(), "png", os);
                        outputFiles.add(new OutputFile(new ByteArrayInputStream(os.toByteArray()), index++ + ".png"));
                    }
                }
            }

            String text = new PDFTextStripper().getText(doc);

            fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            // For example, "reports/q1.pdf" gives "q1.txt".
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";

            outputFiles.add(new OutputFile(fileInputStream, fileName));
            return new ExportResult(true, "", "", outputFiles);
        } catch (Exception e) {
            // Streams of outputs built before the failure are closed here because the caller
            // receives none of them.
            for (OutputFile outputFile : outputFiles) {
                if (outputFile != null) {
                    BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                }
            }
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        } finally {
            // This also runs on success; closing a ByteArrayInputStream has no effect, so the
            // returned text stream can still be read.
            BrameroIOUtils.closeQuietly(fileInputStream);
            BrameroIOUtils.closeQuietly(doc);
            // The caller's stream is closed here as well, so it can't be reused after export.
            BrameroIOUtils.closeQuietly(inputStream);
        }
    }
}
