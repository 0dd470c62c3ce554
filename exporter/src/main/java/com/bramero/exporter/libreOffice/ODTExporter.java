/*
 * Handles files with the odt extension through the shared OpenDocument export.
 */
package com.bramero.exporter.libreOffice;

public class ODTExporter extends AbstractLibreOfficeExporter {

    @Override
    public String getSupportedExtension() {
        return "odt";
    }
}
