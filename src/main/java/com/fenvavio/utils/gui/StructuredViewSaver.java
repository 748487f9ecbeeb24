package com.fenvavio.utils.gui;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Writes what a table or tree viewer shows to a CSV file: its visible columns in display order and
 * its rows as shown (a tree's expanded rows).
 */
public class StructuredViewSaver {

	private final ColumnViewer viewer;

	/**
	 * Creation indexes of the visible columns in display order; set by dump and read by every row
	 * written.
	 */
	private List<Integer> columns;

	public StructuredViewSaver(ColumnViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @param includeHeader
	 *            whether the first line holds the column headers
	 * @param level
	 *            tree level of the top rows; a tree row's first cell is indented by two spaces a
	 *            level
	 * @return true when the file was written
	 */
	public boolean dump(String fileName, boolean includeHeader, int level) {
		Item[] headers;
		int[] order;
		if (viewer.getControl() instanceof Table table) {
			headers = table.getColumns();
			order = table.getColumnOrder();
		} else {
			Tree tree = (Tree) viewer.getControl();
			headers = tree.getColumns();
			order = tree.getColumnOrder();
		}
		columns = new ArrayList<>();
		List<String> header = new ArrayList<>();
		for (int index : order) {
			int width = headers[index] instanceof TableColumn column ? column.getWidth()
					: ((TreeColumn) headers[index]).getWidth();
			// A column of width 0 is hidden and left out of both the header and the rows.
			if (width > 0) {
				columns.add(index);
				header.add(headers[index].getText());
			}
		}
		// Always UTF-8; an existing file is replaced.
		try (PrintWriter out = new PrintWriter(fileName, StandardCharsets.UTF_8)) {
			if (includeHeader) {
				writeRow(out, header, 0);
			}
			if (viewer.getControl() instanceof Table table) {
				for (TableItem item : table.getItems()) {
					writeRow(out, columns.stream().map(item::getText).toList(), 0);
				}
			} else {
				for (TreeItem item : ((Tree) viewer.getControl()).getItems()) {
					writeTree(out, item, level);
				}
			}
			// PrintWriter does not throw on write errors; checkError flushes and reports them.
			return !out.checkError();
		} catch (IOException e) {
			// A file that cannot be opened or created returns false.
			return false;
		}
	}

	private void writeTree(PrintWriter out, TreeItem item, int level) {
		writeRow(out, columns.stream().map(item::getText).toList(), level);
		// Children of a collapsed item are not written.
		if (item.getExpanded()) {
			for (TreeItem child : item.getItems()) {
				writeTree(out, child, level + 1);
			}
		}
	}

	private static void writeRow(PrintWriter out, List<String> cells, int level) {
		StringBuilder line = new StringBuilder();
		// With no visible column, each row is an empty line.
		for (int i = 0; i < cells.size(); i++) {
			// Only the first cell is indented; for example, level 2 puts four spaces in front.
			String cell = (i == 0 ? "  ".repeat(level) : "") + cells.get(i); //$NON-NLS-1$ //$NON-NLS-2$
			// Every cell is quoted and inner quotes are doubled, so a"b becomes "a""b".
			line.append(i == 0 ? "" : ",").append('"').append(cell.replace("\"", "\"\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		out.println(line);
	}
}
