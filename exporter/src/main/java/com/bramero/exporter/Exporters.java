/*
 * Static registry that maps a file extension to the exporter that handles it. The static block
 * fills the map once, when the class is loaded, and later calls only read it.
 */
package com.bramero.exporter;

import com.bramero.exporter.eml.EmlExporter;
import com.bramero.exporter.excel.XLSExporter;
import com.bramero.exporter.excel.XLSXExporter;
import com.bramero.exporter.libreOffice.ODGExporter;
import com.bramero.exporter.libreOffice.ODPExporter;
import com.bramero.exporter.libreOffice.ODSExporter;
import com.bramero.exporter.libreOffice.ODTExporter;
import com.bramero.exporter.outlook.OutlookExporter;
import com.bramero.exporter.pdf.PDFExporter;
import com.bramero.exporter.powerpoint.PPTExporter;
import com.bramero.exporter.powerpoint.PPTXExporter;
import com.bramero.exporter.rtf.RTFExporter;
import com.bramero.exporter.word.DOCExporter;
import com.bramero.exporter.word.DOCXExporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Exporters {
    /**
     * Keyed by the string each exporter returns from getSupportedExtension, such as "xls" or
     * "eml".
     */
    private static final Map<String, Exportable> EXPORTERS = new HashMap<>();

    static {
        // Registration order matters only when two exporters report the same extension, because
        // the first one registered is kept.
        insertExporter(new PDFExporter());
        insertExporter(new EmlExporter());
        insertExporter(new DOCExporter());
        insertExporter(new DOCXExporter());
        insertExporter(new XLSExporter());
        insertExporter(new XLSXExporter());
        insertExporter(new PPTExporter());
        insertExporter(new PPTXExporter());
        insertExporter(new OutlookExporter());
        insertExporter(new ODTExporter());
        insertExporter(new ODSExporter());
        insertExporter(new ODPExporter());
        insertExporter(new ODGExporter());
        insertExporter(new RTFExporter());
    }

    private static void insertExporter(Exportable exportable) {
        // putIfAbsent keeps the earlier exporter for a repeated extension and drops the later one
        // without any error.
        EXPORTERS.putIfAbsent(exportable.getSupportedExtension(), exportable);
    }

    public static Exportable getExporter(String fileExtension) {
        // Exact, case-sensitive match: "xls" finds XLSExporter, while "XLS" or ".xls" return null.
        return EXPORTERS.get(fileExtension);
    }

    public static Set<String> getSupportedExtensions() {
        // Returns the map's live key view, not a copy.
        return EXPORTERS.keySet();
    }
}
