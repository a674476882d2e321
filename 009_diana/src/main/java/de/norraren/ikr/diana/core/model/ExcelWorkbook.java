package de.norraren.ikr.diana.core.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel workbook (.xlsx) the analyzer modules export their results to. Each sheet is a list of
 * rows: the key in the first column, the values in the following columns. {@code null} values give
 * empty cells; NaN and infinite numbers are written as text, because a cell cannot hold them as
 * numbers.
 */
public class ExcelWorkbook {

	/** Excel limits sheet names to 31 characters. */
	private static final int MAX_SHEET_NAME_LENGTH = 31;

	private final XSSFWorkbook workbook;

	public ExcelWorkbook() {
		workbook = new XSSFWorkbook();
	}

	/**
	 * Appends a sheet. The name is made valid and unique ("NAME", "NAME (2)", ...).
	 */
	public Sheet createSheet(String name) {
		return new Sheet(workbook.createSheet(getUniqueSheetName(name, -1)));
	}

	/**
	 * Writes the workbook to the file, replacing it.
	 */
	public void saveTo(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		} finally {
			workbook.close();
		}
	}

	private String getUniqueSheetName(String name, int ownIndex) {
		String base = WorkbookUtil.createSafeSheetName((name == null || name.isEmpty()) ? "Ergebnis" : name);
		String candidate = base;
		for (int i = 2; isSheetNameTaken(candidate, ownIndex); i++) {
			String suffix = " (" + i + ")";
			candidate = base.substring(0, Math.min(base.length(), MAX_SHEET_NAME_LENGTH - suffix.length())) + suffix;
		}
		return candidate;
	}

	private boolean isSheetNameTaken(String name, int ownIndex) {
		int index = workbook.getSheetIndex(name);
		return index >= 0 && index != ownIndex;
	}

	/**
	 * One sheet of the workbook; rows are appended from top to bottom.
	 */
	public class Sheet {

		private final XSSFSheet sheet;
		private int nextRow;

		private Sheet(XSSFSheet sheet) {
			this.sheet = sheet;
			this.nextRow = 0;
		}

		/**
		 * Renames the sheet; the name is made valid and unique.
		 */
		public void setName(String name) {
			int index = workbook.getSheetIndex(sheet);
			workbook.setSheetName(index, getUniqueSheetName(name, index));
		}

		/**
		 * Appends an empty row.
		 */
		public void addRow() {
			sheet.createRow(nextRow++);
		}

		public void addRow(String key, String value) {
			setString(newRow(key), 1, value);
		}

		public void addRow(String key, String[] values) {
			Row row = newRow(key);
			for (int i = 0; values != null && i < values.length; i++) {
				setString(row, i + 1, values[i]);
			}
		}

		public void addRow(String key, boolean value) {
			newRow(key).createCell(1).setCellValue(value);
		}

		public void addRow(String key, int value) {
			setNumber(newRow(key), 1, value);
		}

		public void addRow(String key, long value) {
			setNumber(newRow(key), 1, value);
		}

		public void addRow(String key, double value) {
			setNumber(newRow(key), 1, value);
		}

		public void addRow(String key, Boolean value) {
			addRow(key, new Boolean[]{value});
		}

		public void addRow(String key, Integer value) {
			addRow(key, new Integer[]{value});
		}

		public void addRow(String key, Double value) {
			addRow(key, new Double[]{value});
		}

		public void addRow(String key, boolean[] values) {
			Row row = newRow(key);
			for (int i = 0; values != null && i < values.length; i++) {
				row.createCell(i + 1).setCellValue(values[i]);
			}
		}

		public void addRow(String key, int[] values) {
			addRow(key, values != null ? Arrays.stream(values).asDoubleStream().toArray() : null);
		}

		public void addRow(String key, long[] values) {
			addRow(key, values != null ? Arrays.stream(values).asDoubleStream().toArray() : null);
		}

		public void addRow(String key, double[] values) {
			Row row = newRow(key);
			for (int i = 0; values != null && i < values.length; i++) {
				setNumber(row, i + 1, values[i]);
			}
		}

		public void addRow(String key, Integer[] values) {
			addRow(key, (Number[]) values);
		}

		public void addRow(String key, Double[] values) {
			addRow(key, (Number[]) values);
		}

		private void addRow(String key, Number[] values) {
			Row row = newRow(key);
			for (int i = 0; values != null && i < values.length; i++) {
				if (values[i] != null) {
					setNumber(row, i + 1, values[i].doubleValue());
				}
			}
		}

		private void addRow(String key, Boolean[] values) {
			Row row = newRow(key);
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					row.createCell(i + 1).setCellValue(values[i]);
				}
			}
		}

		private Row newRow(String key) {
			Row row = sheet.createRow(nextRow++);
			setString(row, 0, key);
			return row;
		}

		private void setString(Row row, int column, String value) {
			if (value != null) {
				row.createCell(column).setCellValue(value);
			}
		}

		private void setNumber(Row row, int column, double value) {
			Cell cell = row.createCell(column);
			if (Double.isFinite(value)) {
				cell.setCellValue(value);
			} else {
				cell.setCellValue(Double.toString(value));
			}
		}
	}
}
