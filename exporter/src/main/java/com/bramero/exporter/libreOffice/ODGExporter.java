/*
 * Handles files with the odg extension through the shared OpenDocument export.
 */
package com.bramero.exporter.libreOffice;

public class ODGExporter extends AbstractLibreOfficeExporter {

    @Override
    public String getSupportedExtension() {
        return "odg";
    }
}
