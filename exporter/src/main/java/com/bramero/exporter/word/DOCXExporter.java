/*
 * Extracts the pictures and the body-paragraph text of an OOXML Word document into output files.
 * Every picture part is copied byte for byte under the file name stored in the package. The
 * paragraphs are then joined line by line and added last as a UTF-8 .txt file named after the
 * original. Failures close the streams gathered so far and return an unsuccessful ExportResult
 * with no files.
 */
package com.bramero.exporter.word;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;

public class DOCXExporter implements Exportable {

    @Override
    public String getSupportedExtension() {
        return "docx";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        XWPFDocument doc = null;
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;
        try {
            // The entire stream is parsed up front, so input that is not a valid package throws
            // here, before any output is built.
            doc = new XWPFDocument(inputStream);
            List<XWPFPictureData> pictures = doc.getAllPictures();
            for (int i = 0; i < pictures.size(); i++) {
                outputFiles.add(new OutputFile(new ByteArrayInputStream(pictures.get(i).getData()), pictures.get(i).getFileName()));
            }

            List<XWPFParagraph> paragraphList = doc.getParagraphs();
            StringBuilder sb = new StringBuilder();
            for (XWPFParagraph paragraph: paragraphList) {
                // Each paragraph ends its own line. Only body paragraphs are read, so text held in
                // tables is not in the output.
                sb.append(paragraph.getText()).append(System.lineSeparator());
            }

            // Because System.lineSeparator is used, line endings depend on the platform running
            // the export, for example CRLF on Windows.
            fileInputStream = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";

            outputFiles.add(new OutputFile(fileInputStream, fileName));
            return new ExportResult(true, "", "", outputFiles);
        } catch (Exception e) {
            for (OutputFile outputFile : outputFiles) {
                if (outputFile != null) {
                    BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                }
            }
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        } finally {
            BrameroIOUtils.closeQuietly(fileInputStream);
            // The document is closed in every outcome; the returned text stream stays usable
            // because closing a ByteArrayInputStream has no effect.
            BrameroIOUtils.closeQuietly(doc);
        }
    }
}
