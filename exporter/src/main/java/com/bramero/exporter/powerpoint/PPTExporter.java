/*
 * Converts a legacy binary PowerPoint file into output files: each embedded picture, named by its
 * index and image type, then a UTF-8 text file of every slide's title and text, named after the
 * original file. Pictures come before the text in the output list. On any failure the streams
 * already collected are closed and an unsuccessful result with no files is returned; the slide
 * show is closed on every path.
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

import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;

public class PPTExporter implements Exportable {

    @Override
    public String getSupportedExtension() {
        return "ppt";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        HSLFSlideShow ppt = null;
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;

        try {
            ppt = new HSLFSlideShow(inputStream);

            List<HSLFPictureData> pictures = ppt.getPictureData();
            // The index is the picture's position in the slide show's picture list, so the third
            // picture, if PNG, becomes "2.png".
            for (int i = 0; i < pictures.size(); i++) {
                String filename = "err.err";
                switch (pictures.get(i).getType()) {
                    case BMP -> filename = i + ".bmp";
                    case GIF -> filename = i + ".gif";
                    case PNG -> filename = i + ".png";
                    case EPS -> filename = i + ".eps";
                    case JPEG -> filename = i + ".jpeg";
                    case TIFF -> filename = i + ".tiff";
                    // Types not listed keep the name "err.err", so several such pictures produce
                    // outputs sharing that one name.
                    default -> {}
                }
                outputFiles.add(new OutputFile(new ByteArrayInputStream(pictures.get(i).getData()), filename));
            }

            StringBuilder sb = new StringBuilder();
            for (HSLFSlide slide : ppt.getSlides()) {
                // Each slide contributes its title line, then one line per text block; a null
                // title is appended by StringBuilder as the text "null".
                sb.append(slide.getTitle()).append(System.lineSeparator());
                for (List<HSLFTextParagraph> paragraphs: slide.getTextParagraphs()) {
                    sb.append(HSLFTextParagraph.getText(paragraphs)).append(System.lineSeparator());
                }
            }

            fileInputStream = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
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
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        } finally {
            // Close the fileInputStream after adding to outputFiles
            BrameroIOUtils.closeQuietly(fileInputStream);
            BrameroIOUtils.closeQuietly(ppt);
        }
    }
}
