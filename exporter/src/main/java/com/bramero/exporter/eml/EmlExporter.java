/*
 * Parses an e-mail message from the stream and splits it into its attachments plus one text file
 * of headers and body. Attachments are added first, in the parser's order, followed by a text file
 * named after the original file with a .txt ending. On any exception, the streams gathered so far
 * are closed and a failed result with no files is returned. The input stream is closed on both
 * paths.
 */
package com.bramero.exporter.eml;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.mail.util.MimeMessageParser;
import org.apache.commons.mail.util.MimeMessageUtils;

public class EmlExporter implements Exportable {
    @Override
    public String getSupportedExtension() {
        return "eml";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;
        try{
            // The session is built from empty properties and is used here only to build the
            // message from the stream.
            final Session session = Session.getDefaultInstance(new Properties());
            MimeMessage message = MimeMessageUtils.createMimeMessage(session, inputStream);

            MimeMessageParser mimeMessageParser = new MimeMessageParser(message);
            // parse() must run before hasAttachments and the getters below, because they read what
            // it collected.
            mimeMessageParser.parse();

            if (mimeMessageParser.hasAttachments()){
                for (DataSource dataSource : mimeMessageParser.getAttachmentList()){
                    // The attachment name comes from the message and may be null; OutputFile
                    // passes it to Path.of, so an unnamed attachment is named by its position.
                    String fileName = dataSource.getName() != null ? dataSource.getName() : "attachment" + outputFiles.size();
                    outputFiles.add(new OutputFile(dataSource.getInputStream(), fileName));
                }
            }

            // Built after the attachments, so on success the text file is the last entry in the
            // list.
            String text = getText(mimeMessageParser);
            fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";
            outputFiles.add(new OutputFile(fileInputStream, fileName));

            return new ExportResult(true, "", "", outputFiles);
        }
        catch(Exception e) {
            // Closes the attachment streams already added, so a half-built list does not leave
            // them open.
            for (OutputFile outputFile : outputFiles) {
                if (outputFile != null) {
                    BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                }
            }

            // getMessage() may be null, while toString() also carries the exception class, e.g.
            // "java.io.IOException: boom".
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        }
        finally {
            BrameroIOUtils.closeQuietly(fileInputStream);
            // The caller's stream is closed here on both success and failure, so it must not be
            // read after export returns.
            BrameroIOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Writes one labelled line per header in a fixed order (From, CC, Bcc, To, Subject), then one
     * body line. Each lambda catches its own exception, since Supplier cannot throw checked ones.
     * A failing header therefore yields an empty value instead of aborting the export.
     */
    private String getText(MimeMessageParser parser) {
        StringBuilder sb = new StringBuilder();
        sb.append(getWithoutException("From", () -> {
            try {
                return parser.getFrom();
            } catch (Exception ignored){
                return "";
            }
        }));
        sb.append(getWithoutException("CC", () -> {
            try {
                return getAsString(parser.getCc());
            } catch (Exception ignored){
                return "";
            }
        }));
        sb.append(getWithoutException("Bcc", () -> {
            try {
                return getAsString(parser.getBcc());
            } catch (Exception ignored){
                return "";
            }
        }));
        sb.append(getWithoutException("To", () -> {
            try {
                return getAsString(parser.getTo());
            } catch (Exception ignored){
                return "";
            }
        }));
        sb.append(getWithoutException("Subject", () -> {
            try {
                return parser.getSubject();
            } catch (Exception ignored){
                return "";
            }
        }));
        // HTML content wins when present; the plain part is written only when the message has no
        // HTML.
        if (parser.hasHtmlContent()){
            sb.append(getWithoutException("Html content", () -> {
                try {
                    return parser.getHtmlContent();
                } catch (Exception ignored){
                    return "";
                }
            }));
        }
        else {
            sb.append(getWithoutException("Plain content", () -> {
                try {
                    return parser.getPlainContent();
                } catch (Exception ignored){
                    return "";
                }
            }));
        }
        return sb.toString();
    }

    private  String getWithoutException(String label, Supplier<String> supplier){
        // For example, label "Subject" and value " Hi " give "Subject: Hi" followed by the
        // platform line separator.
        return label + ": " + clean(supplier.get()) + System.lineSeparator();
    }

    private String clean(String str){
        // Null becomes empty, so an absent header prints as "To: ".
        if (str == null){
            return "";
        }
        return str.trim();
    }

    private String getAsString(List<Address> addresses){
        StringBuilder sb = new StringBuilder();
        if (addresses != null){
            for (Address address : addresses){
                if (address != null){
                    // Each address is followed by ", ", so two recipients give "A, B, ". The later
                    // clean call trims this to "A, B,".
                    sb.append(clean(address.toString())).append(", ");
                }
            }
        }
        return sb.toString();
    }
}
