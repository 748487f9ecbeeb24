/*
 * Eclipse editor that shows a host-strings file as a two-column table of names and values, where
 * strings can be added, deleted and have their values edited. init parses the file into a
 * SwvHostStringsDocument before createPartControl binds it as the viewer input. Each change
 * updates the DOM directly, refreshes the viewer and marks the editor dirty. doSave writes the
 * file, clears the dirty flag on success and refreshes the workspace resource; Save As does
 * nothing and is reported as not allowed.
 */
package com.fenvavio.swv.editors.hoststrings;

import com.fenvavio.swv.Activator;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SwvHostStringsEditor extends EditorPart {

	/**
	 * Created in init and used as the viewer input, so it exists before createPartControl runs.
	 */
	private SwvHostStringsDocument document;
	private TableViewer tableViewer;
	private boolean dirty = false;
	private Button deleteButton;
	
	public SwvHostStringsEditor() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The editor stays dirty when the write failed.
		if (document.saveFile())
			setDirty(false);
		// The file is written through java.io, so the resource is refreshed at depth zero, even
		// after a failed write, to resync the workspace; errors are only printed.
		try {
			((IFileEditorInput) getEditorInput()).getFile().refreshLocal(IResource.DEPTH_ZERO, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (input instanceof IFileEditorInput) {
			try {
				openFile((IFileEditorInput) input);
			} catch (SAXException e) {
				throw new PartInitException(e.getMessage());
			} catch (IOException e) {
				throw new PartInitException(e.getMessage());
			}
			setInput(input);
			setSite(site);
			setPartName(input.getName());
		} else {
			throw new PartInitException(Messages.getString("SwvHostStringsEditor.0"));
		}
	}

	public boolean isDirty() {
		return dirty ;
	}

	/**
	 * dirty == !wasDirty holds exactly when the flag changes, so PROP_DIRTY fires only on a flip;
	 * setting true while already dirty fires nothing.
	 */
	public void setDirty(boolean dirty) {
		boolean wasDirty = isDirty();
		this.dirty = dirty;
		
		if (dirty == !wasDirty) {
			firePropertyChange(PROP_DIRTY);
		}
	}
	
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		// The table on the left spans two grid rows, and the Add and Delete buttons stack in the
		// right column.
		parent.setLayout(new GridLayout(2, false));
		parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite viewerContainer = new Composite(parent, SWT.NONE);
		GridData viewerLayoutData = new GridData(GridData.FILL_BOTH);
		viewerLayoutData.verticalSpan = 2;
		viewerContainer.setLayoutData(viewerLayoutData);
		
		SelectionListener tableSelectionListener = new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteButton.setEnabled(!tableViewer.getSelection().isEmpty());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};
		
		// MULTI selection lets one Delete remove several strings.
		tableViewer = new TableViewer(viewerContainer, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		
		Table table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.addSelectionListener(tableSelectionListener);
		// The table sits alone in its own container for this layout, whose weights give the name
		// and value columns one and two shares of the width.
		TableColumnLayout layout = new TableColumnLayout();
		viewerContainer.setLayout(layout);
		
		TableViewerColumn tableViewerNameColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableViewerColumn tableViewerValueColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		tableViewerNameColumn.getColumn().setText(Messages.getString("SwvHostStringsEditor.1"));
		tableViewerValueColumn.getColumn().setText(Messages.getString("SwvHostStringsEditor.2"));
		// Only the value column gets editing support, so names cannot be changed in place.
		initCellEditor(tableViewerValueColumn);

		layout.setColumnData(tableViewerNameColumn.getColumn(), new ColumnWeightData(1));
		layout.setColumnData(tableViewerValueColumn.getColumn(), new ColumnWeightData(2));
		
		tableViewer.setContentProvider(new  SwvHostStringsEditorContentProvider());
		tableViewer.setLabelProvider(new SwvHostStringsEditorLabelProvider());
		tableViewer.setInput(document);
		
		Listener addButtonListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				addString();
			}
		};
		Button addButton = new Button(parent, SWT.PUSH);
		addButton.setText(Messages.getString("SwvHostStringsEditor.3"));
		addButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		addButton.addListener(SWT.Selection, addButtonListener);

		Listener deleteButtonListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
					// Every selected node is removed. Delete is then disabled because the
					// refreshed table no longer holds that selection.
					IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
					deleteStrings(selection.toArray());
					deleteButton.setEnabled(false);
					tableViewer.refresh();				
					setDirty(true);
			}
		};
		deleteButton = new Button(parent, SWT.PUSH);
		deleteButton.setText(Messages.getString("SwvHostStringsEditor.4"));
		deleteButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		deleteButton.addListener(SWT.Selection, deleteButtonListener);
		deleteButton.setEnabled(false);
	}

	@Override
	public void setFocus() {
		tableViewer.getControl().setFocus();
	}

	void openFile(IFileEditorInput input) throws SAXException, IOException {
		document = new SwvHostStringsDocument(new File(input.getFile().getLocationURI()));
	}
	
	/**
	 * The dialog's name and value go into the document's first channel group. Afterwards the
	 * selection is cleared and Delete is disabled to match.
	 */
	void addString() {
		SwvHostStringsAddDialog dialog = new SwvHostStringsAddDialog(tableViewer.getTable());
		try {
			if (dialog.open() == Window.CANCEL) {
				return;
			}
		} catch (Exception e) {
			Activator.getDefault().trace(e);
		}
		
		document.addHostString(dialog.getHostStringName(), dialog.getHostStringValue());
		tableViewer.refresh();
		tableViewer.setSelection(null);
		deleteButton.setEnabled(false);
		setDirty(true);
	}
	
	/**
	 * Each element is a DOM node from the viewer, removed together with its trailing newline node.
	 */
	void deleteStrings(Object[] selection) {
		for (int i = 0; i < selection.length; i++) {
			document.deleteHostString(selection[i]);
		}
	}

    /**
     * One TextCellEditor is shared by every row. A committed edit replaces the node's text but
     * keeps its attributes, and index and packing are recomputed on the next save.
     */
    private void initCellEditor(TableViewerColumn column) {
        column.setEditingSupport(new EditingSupport(column.getViewer()) {
            TextCellEditor cellEditor = new TextCellEditor((Composite) getViewer().getControl());

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
			
            @Override
            protected CellEditor getCellEditor(Object element) {
                return cellEditor;
            }

            @Override
            protected Object getValue(Object element) {
                return ((Node) element).getTextContent();
            }

            @Override
            protected void setValue(Object element, Object value) {
                ((Node) element).setTextContent((String) value);
    			setDirty(true);
                // Null properties relabel the whole row, so the icon in the name column also
                // reflects the new value.
                getViewer().update(element, null);
            }

        });
    }
}
