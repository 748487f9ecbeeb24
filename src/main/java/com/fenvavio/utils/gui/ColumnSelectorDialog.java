/*
 * Shows a dialog of check boxes, one per column of a table or tree viewer, listed in the current
 * display order and ticked when the column's width is above 0; OK shows or hides each column
 * through show. Two static methods save and restore the visible state and the column order in an
 * IMemento, under the key columnOrder and one column child per model index. show either sets
 * weights on an AbstractColumnLayout parent or sets pixel widths directly. The helpers treat the
 * viewer's control as a Tree whenever it is not a Table.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.AbstractColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;

/**
 * Lets the user choose which columns of a table or tree viewer are shown. A hidden column has
 * width 0; in a parent laid out by a TableColumnLayout or TreeColumnLayout it gets weight 0.
 */
public class ColumnSelectorDialog extends Dialog {

	public static final boolean SUPPORTED = true;

	private static final int SHOWN_WEIGHT = 10;

	private static final int SHOWN_WIDTH = 80;

	private static final String COLUMN = "column"; //$NON-NLS-1$

	private static final String VISIBLE = "visible"; //$NON-NLS-1$

	private static final String ORDER = "columnOrder"; //$NON-NLS-1$

	private final ColumnViewer viewer;

	private final String viewTitle;

	private Button[] checks;

	public ColumnSelectorDialog(Shell shell, ColumnViewer viewer, String viewTitle) {
		super(shell);
		this.viewer = viewer;
		this.viewTitle = viewTitle;
	}

	public static String getTitle() {
		return "Choose Columns..."; //$NON-NLS-1$
	}

	public static String getDescription() {
		return "Choose the columns to show"; //$NON-NLS-1$
	}

	/**
	 * @return null: the action shows its text
	 */
	public static ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(viewTitle + ": " + getDescription()); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Item[] columns = columns(viewer);
		// checks is indexed by model column index, not display position, so okPressed can pair
		// checks[i] with columns[i]; the order loop only decides in which order the boxes are
		// added to the area.
		checks = new Button[columns.length];
		for (int index : order(viewer)) {
			checks[index] = new Button(area, SWT.CHECK);
			checks[index].setText(columns[index].getText());
			// A column counts as shown only when its width is above 0, the same test that
			// getColumnProperties and show use.
			checks[index].setSelection(width(columns[index]) > 0);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		Item[] columns = columns(viewer);
		for (int i = 0; i < columns.length; i++) {
			show(viewer, columns[i], checks[i].getSelection());
		}
		super.okPressed();
	}

	/**
	 * Saves which columns are shown, and their order, into the memento.
	 */
	public static void getColumnProperties(ColumnViewer viewer, IMemento memento) {
		StringBuilder order = new StringBuilder();
		for (int index : order(viewer)) {
			// Example: display order 2, 0, 1 is stored as the string "2,0,1".
			order.append(order.length() == 0 ? "" : ",").append(index); //$NON-NLS-1$ //$NON-NLS-2$
		}
		memento.putString(ORDER, order.toString());
		Item[] columns = columns(viewer);
		for (int i = 0; i < columns.length; i++) {
			memento.createChild(COLUMN, Integer.toString(i)).putBoolean(VISIBLE, width(columns[i]) > 0);
		}
	}

	/**
	 * Restores what {@link #getColumnProperties} saved.
	 */
	public static void setColumnProperties(ColumnViewer viewer, IMemento memento) {
		Item[] columns = columns(viewer);
		String saved = memento.getString(ORDER);
		if (saved != null && !saved.isEmpty()) {
			String[] parts = saved.split(","); //$NON-NLS-1$
			int[] order = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				// A non-numeric entry makes parseInt throw NumberFormatException.
				order[i] = Integer.parseInt(parts[i]);
			}
			// A saved order is applied only when its length matches the current column count;
			// otherwise the columns keep their order, and visibility is still restored below.
			if (order.length == columns.length) {
				if (viewer.getControl() instanceof Table table) {
					table.setColumnOrder(order);
				} else {
					((Tree) viewer.getControl()).setColumnOrder(order);
				}
			}
		}
		for (IMemento child : memento.getChildren(COLUMN)) {
			int index = Integer.parseInt(child.getID());
			// Children whose index is not below the current column count, or that have no visible
			// attribute, are skipped.
			if (index < columns.length && child.getBoolean(VISIBLE) != null) {
				show(viewer, columns[index], child.getBoolean(VISIBLE));
			}
		}
	}

	private static Item[] columns(ColumnViewer viewer) {
		return viewer.getControl() instanceof Table table ? table.getColumns() : ((Tree) viewer.getControl()).getColumns();
	}

	private static int[] order(ColumnViewer viewer) {
		return viewer.getControl() instanceof Table table ? table.getColumnOrder()
				: ((Tree) viewer.getControl()).getColumnOrder();
	}

	private static int width(Item column) {
		return column instanceof TableColumn tableColumn ? tableColumn.getWidth() : ((TreeColumn) column).getWidth();
	}

	private static void show(ColumnViewer viewer, Item column, boolean visible) {
		// Returns early when the column is already in the requested state, so a shown column keeps
		// its width and the parent is not laid out again.
		if (visible == width(column) > 0) {
			return;
		}
		Composite parent = viewer.getControl().getParent();
		if (parent.getLayout() instanceof AbstractColumnLayout layout) {
			// A shown column gets weight 10 with a minimum width of 10, a hidden one weight 0 and
			// minimum 0; layout(true, true) then recomputes the widths from these weights.
			layout.setColumnData(column, visible ? new ColumnWeightData(SHOWN_WEIGHT, SHOWN_WEIGHT, true)
					: new ColumnWeightData(0, 0, true));
			parent.layout(true, true);
		} else if (column instanceof TableColumn tableColumn) {
			// Without a column layout, a shown column gets a fixed 80 pixels, not the width it had
			// before it was hidden.
			tableColumn.setWidth(visible ? SHOWN_WIDTH : 0);
		} else {
			((TreeColumn) column).setWidth(visible ? SHOWN_WIDTH : 0);
		}
	}
}
