/*
 * Converts an Outlook message into output files: one per attachment that carries its own data,
 * then a UTF-8 text file of labeled header fields and the plain-text body, named after the
 * original file. Each header field is read on its own, and an exception while reading it leaves
 * that field blank, so one unreadable property does not fail the export. A failure to parse the
 * message or read its attachments gives an unsuccessful result with no files, and the parsed
 * message is closed on every path.
 */
package com.bramero.exporter.outlook;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;

public class OutlookExporter implements Exportable {

    @Override
    public String getSupportedExtension() {
        return "msg";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        MAPIMessage msg = null;
        InputStream fileInputStream = null;
        // Stays null until the message parses, which is why the error path checks it before
        // closing streams.
        List<OutputFile> outputFiles = null;

        try {
            msg = new MAPIMessage(inputStream);
            AttachmentChunks[] attachments = msg.getAttachmentFiles();
            outputFiles = new LinkedList<>();
            if (attachments.length > 0) {
                for (AttachmentChunks attachment: attachments) {
                    // An embedded message keeps no attachment data of its own and is skipped.
                    if (attachment.getAttachData() == null) {
                        continue;
                    }
                    ByteArrayInputStream attachmentInputStream = new ByteArrayInputStream(attachment.getAttachData().getValue());
                    // Attachments are named by their long file name as stored, else by their short
                    // one, else by their position; two attachments with the same name give two
                    // outputs with that name.
                    StringChunk name = attachment.getAttachLongFileName() != null ? attachment.getAttachLongFileName() : attachment.getAttachFileName();
                    // The position is the count of outputs so far, so skipped embedded messages
                    // are not counted: an unnamed attachment after two named ones becomes
                    // "attachment2".
                    String fileName = name != null ? name.toString() : "attachment" + outputFiles.size();
                    outputFiles.add(new OutputFile(attachmentInputStream, fileName));
                }
            }

            String text = getText(msg);
            fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";

            // The text file is always the last output, after every attachment.
            outputFiles.add(new OutputFile(fileInputStream, fileName));
            return new ExportResult(true, "", "", outputFiles);

        } catch (Exception e) {
            if (outputFiles != null) {
                // Close any streams in case of error
                for (OutputFile outputFile : outputFiles) {
                    if (outputFile != null) {
                        BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                    }
                }
            }
            // The failure result carries the exception's message and its toString text with an
            // empty list, so no partially read files reach the caller.
            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        } finally {
            BrameroIOUtils.closeQuietly(fileInputStream);
            BrameroIOUtils.closeQuietly(msg);
        }
    }

    /**
     * Builds one line per field in a fixed order, from sender through recipients, date and subject
     * to the body last; a field that is null or throws still gets its label with an empty value,
     * e.g. "Subject: ".
     */
    private String getText(MAPIMessage msg) {
        StringBuilder sb = new StringBuilder();

        sb.append(getWithoutException("Display from", () -> {
            try {
                return msg.getDisplayFrom();
            } catch (Exception ignored) {
                return "";
            }
        }));

        sb.append(getWithoutException("Display BCC", () -> {
            try {
                return msg.getDisplayBCC();
            } catch (Exception ignored) {
                return "";
            }
        }));

        sb.append(getWithoutException("Display CC", () -> {
            try {
                return msg.getDisplayCC();
            } catch (Exception ignored) {
                return "";
            }
        }));

        sb.append(getWithoutException("Display to", () -> {
            try {
                return msg.getDisplayTo();
            } catch (Exception ignored) {
                return "";
            }
        }));

        sb.append(getWithoutException("Recipient email address", () -> {
            try {
                return msg.getRecipientEmailAddress();
            } catch (Exception ignored) {
                return "";
            }
        }));

        // Lists follow the same catch-and-blank rule, with an empty array standing for an
        // unreadable list.
        sb.append(getArrayWithoutException("Recipient names", () -> {
            try {
                return msg.getRecipientNamesList();
            } catch (Exception ignored) {
                return new String[0];
            }
        }));

        sb.append(getArrayWithoutException("Recipient email addresses", () -> {
            try {
                return msg.getRecipientEmailAddressList();
            } catch (Exception ignored) {
                return new String[0];
            }
        }));

        // A null date would throw inside getAsString and be caught here, leaving the Date value
        // empty.
        sb.append(getWithoutException("Date", () -> {
            try {
                return getAsString(msg.getMessageDate());
            } catch (Exception ignored) {
                return "";
            }
        }));

        sb.append(getWithoutException("Subject", () -> {
            try {
                return msg.getSubject();
            } catch (Exception ignored) {
                return "";
            }
        }));

        sb.append(getWithoutException("Text body", () -> {
            try {
                return msg.getTextBody();
            } catch (Exception ignored) {
                return "";
            }
        }));

        return sb.toString();
    }

    /**
     * Exceptions are caught by the suppliers, not here; the line is the label, ": ", the trimmed
     * value and the platform line separator.
     */
    private String getWithoutException(String label, Supplier<String> supplier) {
        return label + ": " + clean(supplier.get()) + System.lineSeparator();
    }

    /**
     * Skips null entries and trims the rest, ending each with ", ": ["a", null, " b "] gives
     * "Recipient names: a, b, " with the trailing separator kept.
     */
    private String getArrayWithoutException(String label, Supplier<String[]> supplier) {
       StringBuilder sb = new StringBuilder();
       for (String s : supplier.get()) {
           if (s != null) {
               sb.append(clean(s)).append(", ");
           }
       }
       return label + ": " + sb + System.lineSeparator();
    }

    /**
     * Maps null to an empty string so labels never show the text null.
     */
    private String clean(String str) {
        if (str == null) {
            return "";
        }
        return str.trim();
    }

    private String getAsString(Calendar calendar) {
        // Uses a 24-hour clock and the default time zone, e.g. "05-3-2024 14:07:09".
        return new SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(calendar.getTime());
    }

}
