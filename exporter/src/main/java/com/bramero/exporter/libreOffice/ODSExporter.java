/*
 * Handles files with the ods extension through the shared OpenDocument export.
 */
package com.bramero.exporter.libreOffice;

public class ODSExporter extends AbstractLibreOfficeExporter {

    @Override
    public String getSupportedExtension() {
        return "ods";
    }
}
