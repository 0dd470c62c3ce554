/*
 * Turns an RTF stream into a plain-text output file plus one PNG per embedded picture, all packed
 * into an ExportResult. export parses the whole stream into a document model and walks it
 * character by character to find ImageIcon attributes. It passes each icon through the two convert
 * overloads, icon to RGB raster and then raster to PNG bytes. The UTF-8 text is added last, under
 * the original base name with a .txt suffix, and any exception yields an unsuccessful result with
 * an empty file list.
 */
package com.bramero.exporter.rtf;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import rtf.AdvancedRTFDocument;
import rtf.AdvancedRTFEditorKit;

public class RTFExporter implements Exportable {

    @Override
    public String getSupportedExtension() {
        return "rtf";
    }
    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;

        try {
            AdvancedRTFEditorKit rtfParser = new AdvancedRTFEditorKit();
            AdvancedRTFDocument doc = new AdvancedRTFDocument();
            rtfParser.read(inputStream, doc, 0);
            String text = doc.getText(0, doc.getLength());

            // embedded pictures show up as ImageIcon attributes of character elements
            for (int i = 0; i < doc.getLength(); i++) {
                // Each offset looks up the character element that covers it, and the picture name
                // carries that offset, so an icon found at offset 12 becomes image12.png.
                for (Iterator<?> iterator = doc.getCharacterElement(i).getAttributes().getAttributeNames().asIterator(); iterator.hasNext();) {
                    Object object = iterator.next();
                    Object attribute = doc.getCharacterElement(i).getAttributes().getAttribute(object);
                    if (attribute instanceof ImageIcon) {
                        ImageIcon icon = (ImageIcon) attribute;
                        BufferedImage bufferedImage = convert(icon);
                        InputStream inputStreamResult = convert(bufferedImage);
                        outputFiles.add(new OutputFile(inputStreamResult, "image" + i + ".png"));
                    }
                }
            }
            fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";
            outputFiles.add(new OutputFile(fileInputStream, fileName));
            return new ExportResult(true, "", "", outputFiles);
        } catch (Exception e) {
            // Picture streams gathered before the exception are closed and dropped, since the
            // failure result carries no files.
            for (OutputFile outputFile : outputFiles) {
                if (outputFile != null) {
                    BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                }
            }
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        } finally {
            // Closing a ByteArrayInputStream has no effect, so the text stream handed out on
            // success stays readable; the caller's input stream is closed here in every outcome.
            BrameroIOUtils.closeQuietly(fileInputStream);
            BrameroIOUtils.closeQuietly(inputStream);
        }
    }

    private BufferedImage convert(ImageIcon icon) {
        // TYPE_INT_RGB has no alpha channel, so transparency is not kept. An icon with zero width
        // or height makes this constructor throw, and export turns that into a failed result.
        BufferedImage bufferedImage = new BufferedImage(
                icon.getIconWidth(),
                icon.getIconHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics g = bufferedImage.createGraphics();
        icon.paintIcon(null, g, 0,0);
        g.dispose();
        return bufferedImage;
    }

    private InputStream convert(BufferedImage bufferedImage) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "png", os);
            return new ByteArrayInputStream(os.toByteArray());
        }
    }
}
