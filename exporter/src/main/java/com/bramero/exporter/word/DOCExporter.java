/*
 * Extracts the pictures and the plain text of a binary Word document into separate output files.
 * Pictures are added first, each from its raw stored bytes. The document text is then encoded as
 * UTF-8 and added last under the original base name with .txt. On any exception, the streams
 * gathered so far are closed and a failed ExportResult with an empty list is returned.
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

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Picture;

public class DOCExporter implements Exportable {

    @Override
    public String getSupportedExtension() {
        return "doc";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        HWPFDocument doc = null;
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;

        try {
            doc = new HWPFDocument(inputStream);
            List<Picture> pictures = doc.getPicturesTable().getAllPictures();
            for (int i = 0; i < pictures.size(); i++) {
                // Pictures are named by their index in the picture table plus the extension Apache
                // POI suggests, for example 0.jpg, 1.png.
                outputFiles.add(new OutputFile(new ByteArrayInputStream(pictures.get(i).getRawContent()), i + "." + pictures.get(i).suggestFileExtension()));
            }

            String text = doc.getText().toString();

            fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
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
            // The parsed document is released whether the export succeeded or not.
            BrameroIOUtils.closeQuietly(doc);
        }
    }
}
