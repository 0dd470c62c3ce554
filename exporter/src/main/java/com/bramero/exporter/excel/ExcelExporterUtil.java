package com.bramero.exporter.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelExporterUtil {
    /**
     * Writes every defined cell on its own line, row by row. Cells whose string read fails are
     * written as numbers, and cells that are neither (booleans, errors) as their own text.
     */
    public static String exportTextFromSheet(Sheet sheet){
        StringBuilder sb = new StringBuilder();
        int lastRow = sheet.getLastRowNum();

        // getLastRowNum is 0 both for an empty sheet and for a sheet with only row 0, so the
        // physical row count tells the two apart.
        if (lastRow == 0 && sheet.getPhysicalNumberOfRows() == 0) {
            return "";
        }

        for (int j = 0; j < lastRow + 1; j++) {
            Row row = sheet.getRow(j);
            // rows that were never written are not defined in the sheet
            if (row == null) {
                continue;
            }
            int cellMinIdx = row.getFirstCellNum();
            // getFirstCellNum is negative for a row with no cells.
            if (cellMinIdx >= 0) {
                int cellMaxIdx = row.getLastCellNum();
                // getLastCellNum is one past the last cell index, hence the exclusive bound.
                for (int k = cellMinIdx; k < cellMaxIdx; k++) {
                    Cell cell = row.getCell(k);
                    if (cell != null) {
                        try {
                            sb.append(cell.getStringCellValue()).append(System.lineSeparator());
                        } catch (Exception ex) {
                            try {
                                sb.append(cell.getNumericCellValue()).append(System.lineSeparator());
                            } catch (Exception notNumeric) {
                                // e.g. "TRUE" or "#DIV/0!"
                                sb.append(cell.toString()).append(System.lineSeparator());
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
}
