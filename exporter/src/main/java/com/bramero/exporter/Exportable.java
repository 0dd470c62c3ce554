/*
 * Converts one input stream into an ExportResult for one extension.
 */
package com.bramero.exporter;

import java.io.InputStream;

public interface Exportable {
    ExportResult export(InputStream inputStream,
                        String originalFileName);

    String getSupportedExtension();
}
