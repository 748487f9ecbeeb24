/*
 * Builds a throwaway three-column TableViewer, reorders its columns for display, saves it with
 * SwvSaveViewToFile and checks the CSV line by line. The expected output shows the columns in
 * display order, leaves out the zero-width column, and quotes every field with inner quotes
 * doubled.
 */
package com.fenvavio.swv.views.helpers;

import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class SwvSaveViewToFileTest {

	@Test
	public void writesTheVisibleColumnsInDisplayOrderAsCsv() throws Exception {
		File csv = File.createTempFile("view", ".csv"); //$NON-NLS-1$ //$NON-NLS-2$
		boolean saved = ui(() -> {
			Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			try {
				TableViewer viewer = new TableViewer(shell, SWT.BORDER);
				String[] headers = { "Function", "Samples", "Hidden" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				for (int i = 0; i < headers.length; i++) {
					int column = i;
					TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
					viewerColumn.getColumn().setText(headers[i]);
					// The third column has width 0, and the expected lines leave it out.
					viewerColumn.getColumn().setWidth(i == 2 ? 0 : 100);
					viewerColumn.setLabelProvider(new ColumnLabelProvider() {
						@Override
						public String getText(Object element) {
							return ((String[]) element)[column];
						}
					});
				}
				// Display order 1, 0, 2 puts Samples first, so the header line is
				// "Samples","Function".
				viewer.getTable().setColumnOrder(new int[] { 1, 0, 2 });
				viewer.setContentProvider(ArrayContentProvider.getInstance());
				// "1,024" holds a comma and say "hi" holds quotes, to check that fields are quoted
				// and inner quotes are doubled.
				viewer.setInput(new String[][] { { "main", "1,024", "x" }, { "say \"hi\"", "7", "y" } }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				return new SwvSaveViewToFile(viewer).dump(csv.getPath(), true, 0);
			} finally {
				shell.dispose();
			}
		});
		assertTrue(saved);
		assertEquals(List.of("\"Samples\",\"Function\"", "\"1,024\",\"main\"", "\"7\",\"say \"\"hi\"\"\""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Files.readAllLines(csv.toPath()));
	}
}
