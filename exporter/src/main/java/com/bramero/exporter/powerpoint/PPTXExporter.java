/*
 * Converts an OOXML PowerPoint file into output files: each picture stored in the package under
 * its own file name, then a UTF-8 text file from the library's slide show text extractor, named
 * after the original file. It follows the same collect, return and on-error close pattern as the
 * binary PowerPoint exporter, and closes the slide show on every path.
 */
package com.bramero.exporter.powerpoint;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;

public class PPTXExporter implements Exportable {


    @Override
    public String getSupportedExtension() {
        return "pptx";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        XMLSlideShow pptx = null;
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;

        try {
            // Load the PowerPoint presentation
            pptx = new XMLSlideShow(inputStream);

            // Extract pictures
            List<XSLFPictureData> pictures = pptx.getPictureData();
            for (int i = 0; i < pictures.size(); i++) {
                // Each name is the picture part's own file name, so unlike the binary exporter no
                // type switch or index is involved.
                String filename = pictures.get(i).getFileName();
                outputFiles.add(new OutputFile(new ByteArrayInputStream(pictures.get(i).getData()), filename));
            }

            // Extract text
            SlideShowExtractor<XSLFShape, XSLFTextParagraph> extractor = new SlideShowExtractor<>(pptx);
            fileInputStream = new ByteArrayInputStream(extractor.getText().getBytes(StandardCharsets.UTF_8));
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";

            outputFiles.add(new OutputFile(fileInputStream, fileName));

            return new ExportResult(true, "", "", outputFiles);

        } catch (Exception e) {
            // If an exception occurs, close the InputStreams for already added OutputFiles
            for (OutputFile outputFile : outputFiles) {
                if (outputFile != null) {
                    BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                }
            }
            // On failure only an empty list is returned, after the picture streams gathered so far
            // have been closed.
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        } finally {
            // Close the fileInputStream after adding to outputFiles
            BrameroIOUtils.closeQuietly(fileInputStream);
            BrameroIOUtils.closeQuietly(pptx);
        }
    }
}
