/*
 * Handles files with the odp extension through the shared OpenDocument export.
 */
package com.bramero.exporter.libreOffice;

public class ODPExporter extends AbstractLibreOfficeExporter {

    @Override
    public String getSupportedExtension() {
        return "odp";
    }
}
