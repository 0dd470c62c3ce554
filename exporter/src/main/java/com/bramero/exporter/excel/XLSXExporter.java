/*
 * Reads an OOXML Excel workbook and turns its embedded pictures into separate files. These are
 * followed by one .txt holding every sheet's cell text, named after the original file. Pictures
 * are named by their list index. On failure, the streams already gathered are closed, and the
 * result carries both error texts and an empty list.
 */
package com.bramero.exporter.excel;

import com.bramero.exporter.ExportResult;
import com.bramero.exporter.Exportable;
import com.bramero.exporter.OutputFile;
import com.bramero.exporter.file.BrameroIOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXExporter implements Exportable {
    @Override
    public String getSupportedExtension() {
        return "xlsx";
    }

    @Override
    public ExportResult export(InputStream inputStream, String originalFileName) {
        XSSFWorkbook xlsx = null;
        List<OutputFile> outputFiles = new LinkedList<>();
        InputStream fileInputStream = null;

        try{
            // The workbook reads the package from the stream, and closing that stream is left to
            // the caller.
            xlsx = new XSSFWorkbook(inputStream);
            List<XSSFPictureData> pictures = xlsx.getAllPictures();

            for (int i = 0; i < pictures.size(); i++){
                // Index plus suggested extension, e.g. index 0 holding a JPEG gives "0.jpeg".
                outputFiles.add(new OutputFile(new ByteArrayInputStream(pictures.get(i).getData()), i + "." + pictures.get(i).suggestFileExtension()));
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < xlsx.getNumberOfSheets(); i++){
                XSSFSheet sheet = xlsx.getSheetAt(i);
                // Each sheet's text follows the previous one directly, in sheet order.
                sb.append(ExcelExporterUtil.exportTextFromSheet(sheet));
            }
            fileInputStream = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
            String fileName = BrameroIOUtils.getFileNameWithoutExtension(originalFileName) + ".txt";
            outputFiles.add(new OutputFile(fileInputStream, fileName));

            return new ExportResult(true, "", "", outputFiles);
        }
        catch(Exception e) {
            for (OutputFile outputFile : outputFiles) {
                if (outputFile != null) {
                    BrameroIOUtils.closeQuietly(outputFile.getInputStream());
                }
            }

            return new ExportResult(false, e.getMessage(), e.toString(), new LinkedList<>());
        }
        finally {
            BrameroIOUtils.closeQuietly(fileInputStream);
            // The workbook is closed in finally, so it is released on both the success and the
            // failure path.
            BrameroIOUtils.closeQuietly(xlsx);
        }
    }
}
