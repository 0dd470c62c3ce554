/*
 * Turns an OpenDocument package into output files: every stored part whose path has an extension
 * other than xml or rdf, then one UTF-8 text file of the document's text named after the original
 * file. Subclasses only report the extension they handle. Any failure gives an unsuccessful result
 * with no files, and the caller's stream is closed either way.
 */
package com.bramero.exporter.libreOffice;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.incubator.doc.text.OdfTextExtractor;

public abstract class AbstractLibreOfficeExporter implements Exportable {

    /**
     * Compared after lowercasing, so "XML" or "Rdf" parts are excluded too.
     */
    private static final Set<String> BANNED_EXTENSIONS = Set.of("xml", "rdf");

    @Override
    public abstract String getSupportedExtension();

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        List<OutputFile> outputFiles = new LinkedList<>();

        InputStream fileInputStream = null;

        // The document is closed on every path; the parts handed out are copies in memory.
        try (OdfDocument doc = OdfDocument.loadDocument(inputStream)) {

            // The element's own getTextContent reads only its direct text, none of its paragraphs.
            String text = OdfTextExtractor.newOdfTextExtractor(doc.getContentRoot()).getText();

            // Null paths are dropped before the later filters read their extension, and so are
            // paths whose extension is blank.
            doc.getPackage().getFilePaths().stream()
                    .filter(Objects::nonNull)
                    .filter(s -> !isEmpty(BrameroIOUtils.getFileExtension(s)))
                    .filter(s -> !BANNED_EXTENSIONS.contains(BrameroIOUtils.getFileExtension(s).toLowerCase()))
                    .forEach(s -> {
                        // Get the entry name
                        String entryName = s.replaceAll("/", "_").toLowerCase();
                        // The path is flattened and lowercased, so "Pictures/Logo.PNG" becomes
                        // "pictures_logo.png"; two paths differing only in case give outputs with
                        // the same name.
                        outputFiles.add(new OutputFile(doc.getPackage().getInputStream(s), entryName));
                    });

            fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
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
            // Ensure streams are closed
            BrameroIOUtils.closeQuietly(fileInputStream);
            // The caller's stream is closed on success and failure alike, so it cannot be reused
            // after export.
            BrameroIOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * True for null and for strings of only whitespace, e.g. "  "; used to drop parts with no
     * usable extension.
     */
    public boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

}
