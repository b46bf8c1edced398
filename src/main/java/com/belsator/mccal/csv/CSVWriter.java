package com.belsator.mccal.csv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the calculation log as CSV records: each print call adds one cell, separated by a comma
 * or a TAB, and println ends the record. Text cells, and other cells that hold the separator, a
 * quote or a line break, are quoted with doubled inner quotes. Each writer begins a new file.
 */
public class CSVWriter {
	private Writer _writer;
	private char _separator;
	private boolean _cellWritten;

	public CSVWriter(String fileName, boolean utf16Flag, boolean tabFlag) throws IOException {
		FileOutputStream out = new FileOutputStream(fileName);
		// Without utf16Flag the platform default charset is used; Java's UTF-16 encoder starts the
		// file with a byte-order mark.
		_writer = utf16Flag ? new OutputStreamWriter(out, "UTF-16") : new OutputStreamWriter(out);
		_separator = tabFlag ? '\t' : ',';
		_cellWritten = false;
	}

	public void printNumber(String str) {
		// A number that holds the separator, a quote or a line break is quoted instead, so the
		// record keeps its cell count. With a comma separator, 1,5 is written as "1,5".
		if (str.indexOf(_separator) >= 0 || str.indexOf('"') >= 0 || str.indexOf('\n') >= 0
				|| str.indexOf('\r') >= 0) {
			printText(str);
		} else {
			writeCell(str);
		}
	}

	public void printText(String str) {
		writeCell("\"" + str.replace("\"", "\"\"") + "\"");
	}

	public void printlnNumber(String str) {
		printNumber(str);
		println();
	}

	// Each record is flushed so the file is complete whenever it is sent.
	public void println() {
		try {
			_writer.write("\r\n");
			_writer.flush();
		} catch (IOException e) {
		}
		_cellWritten = false;
	}

	public void close() {
		try {
			_writer.close();
		} catch (IOException e) {
		}
	}

	private void writeCell(String cell) {
		try {
			if (_cellWritten) {
				// Write errors are ignored, and the cell still counts as written.
				_writer.write(_separator);
			}
			_writer.write(cell);
		} catch (IOException e) {
		}
		_cellWritten = true;
	}
}
