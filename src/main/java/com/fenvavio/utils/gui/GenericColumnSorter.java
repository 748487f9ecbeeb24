package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a table or tree viewer by one column; clicking the column header cycles ascending,
 * descending, unsorted.
 */
public abstract class GenericColumnSorter extends ViewerComparator {
	/**
	 * Multiplied into doCompare's result: 1 keeps the ascending order, and -1 flips it.
	 */
	private static final int ASC = 1;
	private static final int NONE = 0;
	private static final int DESC = -1;

	private final ColumnViewer viewer;

	private final Item column;

	private final int columnType;

	private int direction = NONE;

	/**
	 * @param columnType
	 *            handed back to {@link #doCompare}
	 */
	public GenericColumnSorter(ColumnViewer viewer, ViewerColumn column, int columnType) {
		this.viewer = viewer;
		this.column = column instanceof TableViewerColumn tableColumn ? tableColumn.getColumn()
				: ((TreeViewerColumn) column).getColumn();
		this.columnType = columnType;
		this.column.addListener(SWT.Selection, event -> {
			// A click on a column whose sorter is not active starts ascending; ascending goes to
			// descending, and descending goes to unsorted.
			if (viewer.getComparator() != this) {
				setSorter(this, ASC);
			} else if (direction == ASC) {
				setSorter(this, DESC);
			} else {
				setSorter(this, NONE);
			}
		});
	}

	/**
	 * Sorts the viewer with the sorter in the direction ({@link #ASC}, {@link #DESC}), or unsorts
	 * it ({@link #NONE}).
	 */
	public void setSorter(GenericColumnSorter sorter, int direction) {
		// NONE removes the comparator and the header's sort indicator.
		if (direction == NONE) {
			setSortColumn(null, SWT.NONE);
			viewer.setComparator(null);
			return;
		}
		sorter.direction = direction;
		// Ascending shows SWT.DOWN on the header, and descending shows SWT.UP.
		setSortColumn(sorter.column, direction == ASC ? SWT.DOWN : SWT.UP);
		// The comparator stays the same while its direction changed, so a refresh re-sorts with
		// it.
		if (viewer.getComparator() == sorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(sorter);
		}
	}

	private void setSortColumn(Item item, int sortDirection) {
		if (viewer.getControl() instanceof Table table) {
			table.setSortColumn((TableColumn) item);
			table.setSortDirection(sortDirection);
		} else if (viewer.getControl() instanceof Tree tree) {
			tree.setSortColumn((TreeColumn) item);
			tree.setSortDirection(sortDirection);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Flipping the sign gives the descending order without a second compare.
		return direction * doCompare(viewer, e1, e2, columnType);
	}

	/**
	 * @return the ascending order of the two elements in this column
	 */
	protected abstract int doCompare(Viewer viewer, Object e1, Object e2, int columnType);
}
