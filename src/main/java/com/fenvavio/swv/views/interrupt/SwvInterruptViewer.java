package com.fenvavio.swv.views.interrupt;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModelColumnLabelProvider;
import com.fenvavio.swv.model.SwvDataModelContentProvider;
import com.fenvavio.swv.packets.SwvConfigureIntSample;
import com.fenvavio.swv.packets.SwvConfigureIntStatistics;
import com.fenvavio.swv.packets.SwvConfigureTimeStamp;
import com.fenvavio.swv.packets.SwvRequestIntStatistics;
import com.fenvavio.swv.packets.SwvResetIntStatistics;
import com.fenvavio.swv.views.canvas.SwvIntTrace;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvColumnInfo;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.helpers.SwvSaveViewToFile;
import com.fenvavio.swv.views.helpers.SwvSourceFileLookup;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptDataItem;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptHeader;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.ColumnSelectorDialog;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.gui.ILinkToolTipListener;
import com.fenvavio.utils.gui.LinkToolTip;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Interrupt statistics view. It implements ILinkToolTipListener so a function name clicked in a
 * tooltip opens its source.
 */
public class SwvInterruptViewer extends AbstractSwvViewPart implements ILinkToolTipListener
{
  //
  // Static data
  //
  private static final SwvColumnInfo[] columnInfo = new SwvColumnInfo[] {
    new SwvColumnInfo (Messages.getString( "SwvInterruptViewer.0"),  0, 3, true, Messages.getString( "SwvInterruptViewer.1")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString( "SwvInterruptViewer.2"),  1, 1, true, Messages.getString( "SwvInterruptViewer.3")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString( "SwvInterruptViewer.4"),  2, 1, true, Messages.getString( "SwvInterruptViewer.5")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString( "SwvInterruptViewer.6"),  3, 1, true, Messages.getString( "SwvInterruptViewer.7")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString( "SwvInterruptViewer.8"),  4, 1, true, Messages.getString( "SwvInterruptViewer.9")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.10"),  5, 1, true, Messages.getString("SwvInterruptViewer.11")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.12"),  6, 1, true, Messages.getString("SwvInterruptViewer.13")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.14"),  7, 1, true, Messages.getString("SwvInterruptViewer.15")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.16"), 13, 1, true, Messages.getString("SwvInterruptViewer.17")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.18"),  9, 1, true, Messages.getString("SwvInterruptViewer.19")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.20"), 10, 1, true, Messages.getString("SwvInterruptViewer.21")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.22"), 11, 1, true, Messages.getString("SwvInterruptViewer.23")), // $NON-NLS-2$
    new SwvColumnInfo (Messages.getString("SwvInterruptViewer.24"), 12, 1, true, Messages.getString("SwvInterruptViewer.25"))  // $NON-NLS-2$
  };

  //
  // Data
  //
  private Action        resetAction;
  private Action        chooseAction;

  private TreeViewer    intViewer;
  /**
   * The last input passed to modelUpdated, compared by identity to decide between a new input and
   * a refresh; null until the first update.
   */
  private Object        model = null;

  //
  // Configure the toolbar
  //
  @Override
  public void configureToolBar( IToolBarManager localToolbar) { fillLocalToolBar( localToolbar); }

  @Override
  public void createActions()
  {
    // Use base class
    super.createActions();

    // Reset action
    resetAction = new Action ()
    {
      @Override
      public void run()
      {
        // The immediate manual timer event redraws the cleared statistics. It only requests data
        // when continuous is false; in continuous mode the next scheduled event shows the reset.
        reset();
        timerEventOccured( true, System.currentTimeMillis());
      }
    };
    resetAction.setText( Messages.getString( "SwvInterruptViewer.32")); //$NON-NLS-1$
    resetAction.setToolTipText( Messages.getString( "SwvInterruptViewer.33")); //$NON-NLS-1$
    resetAction.setImageDescriptor( PlatformUI.getWorkbench().getSharedImages().getImageDescriptor( ISharedImages.IMG_TOOL_REDO));

    // Column selection action
    chooseAction = new Action ()
    {
      @Override
      public void run()
      {
        // Works on intViewer, so this can only run after createPartControl has built it.
        ColumnSelectorDialog dialog = new ColumnSelectorDialog( intViewer.getTree().getShell(), intViewer, getTitle() );
        dialog.open();
      }
    };
    chooseAction.setText( ColumnSelectorDialog.getTitle() );
    chooseAction.setToolTipText( ColumnSelectorDialog.getDescription() );
    chooseAction.setImageDescriptor( ColumnSelectorDialog.getImageDescriptor() );
    // The action stays disabled where ColumnSelectorDialog.SUPPORTED is false.
    chooseAction.setEnabled(ColumnSelectorDialog.SUPPORTED);

    // Disable all actions
    enableActions( false);
  }

  @Override
  public void createPartControl( Composite parent)
  {
    // Use base class
    super.createPartControl( parent);

    // Create a composite to hold the various pieces
    Composite viewParent = new Composite( parent, SWT.NONE);

    // Create the viewer
    intViewer = new TreeViewer( viewParent, SWT.FULL_SELECTION);
    // The content provider is set before any setInput call.
    intViewer.setContentProvider    ( new SwvDataModelContentProvider( getViewSite() ) );

    // Use layout to control the columns
    TreeColumnLayout layout = new TreeColumnLayout();
    // TreeColumnLayout sizes the columns through setColumnData, and viewParent holds only the
    // tree.
    viewParent.setLayout( layout );

    // Enable specific tooltips
    LinkToolTip.enableFor(intViewer, ToolTip.NO_RECREATE, this);

    // Add all the columns
    for (int index = 0; index < columnInfo.length; index++)
    {
      int columnType = columnInfo[index].columnType;
      TreeViewerColumn tvc = new TreeViewerColumn( intViewer, SWT.NONE);
      TreeColumn column = tvc.getColumn();
      column.setText( columnInfo[ index].header);
      column.setToolTipText( columnInfo[ index].tip);
      column.setMoveable( true);
      // A hidden column gets weight 0 and min width 0 so it takes no space. With every column
      // shown, the first has weight 3 of a total 15, so it gets 20% of the width.
      int minWidth = columnInfo[ index].show ? 10 : 0;
      int weight   = columnInfo[ index].show ? columnInfo[ index].weight : 0;
      layout.setColumnData( column, new ColumnWeightData( weight, minWidth, true));
      CellLabelProvider labelProvider;
      // Only the function column needs the link tooltip provider; the other columns use the
      // generic provider for their type.
      if (columnType == SwvInterruptDataItem.NAME)
      {
        labelProvider = new SwvInterruptLabelProvider();
      }
      else
      {
        labelProvider = new SwvDataModelColumnLabelProvider( columnType);
      }
      tvc.setLabelProvider( labelProvider);
      // Only column types that SwvInterruptDataItem reports as sortable get a sorter.
      if (SwvInterruptDataItem.isSortable( columnType))
      {
        GenericColumnSorter sorter = new GenericColumnSorter( intViewer, tvc, columnType)
        {
          @Override
          protected int doCompare( Viewer viewer, Object obj1, Object obj2, int columnType)
          {
            int rc = 0;
            // Rows that are not SwvInterruptDataItem compare as equal (0), so they keep their
            // order.
            if (obj1 instanceof SwvInterruptDataItem)
            {
              SwvInterruptDataItem inc1 = (SwvInterruptDataItem)obj1;
              SwvInterruptDataItem inc2 = (SwvInterruptDataItem)obj2;
              // The operands are swapped so the sorter's normal direction lists the largest values
              // first.
              rc = inc2.compareTo( inc1, columnType);  // reversed comparison
            }
            return rc;
          }
        };
        // The count column starts as the active sort, with direction -1.
        if (columnType == SwvInterruptDataItem.COUNT) sorter.setSorter( sorter, -1);
      }
    }

    // Configure the viewer
    intViewer.setInput( getViewSite());
    intViewer.getTree().setLinesVisible( true);
    intViewer.getTree().setHeaderVisible( true);
    // The tree stays disabled until enableActions(true) runs after configuration.
    intViewer.getTree().setEnabled( false);

  }

  //
  // Handle change in debug context (probably due to disconnect or target reset)
  //
  @Override
  public void debugContextChanged( Object oldContext, Object newContext)
  {
    // Currently only interested in disconnection
    if (newContext == null) traceStop();
  }

  //
  // Enable or disable the buttons
  //
  @Override
  protected void enableActions( boolean enable)
  {
    // Use base class
    super.enableActions( enable);

    // Handle local actions
    resetAction.setEnabled( enable);

    // Only enable refresh in non-continuous mode
    refreshAction.setEnabled( !continuous);

    // Save is always enabled - though it can do nothing
    saveAction.setEnabled( true);

    // Set continuous status
    continuousRefreshAction.setChecked( continuous);

    // createActions calls this before createPartControl, so intViewer can still be null. The tree
    // is also left alone while the view is being disposed.
    if (intViewer != null && !disposing)
    {
      intViewer.getTree().setEnabled( enable);
    }
  }

  //
  // Add actions to context menu
  //

  @Override
  public void fillContextMenu( IMenuManager manager)
  {
    fillMenu( manager);
  }

  @Override
  public void fillLocalPullDown( IMenuManager manager)
  {
    fillMenu( manager);
  }

  private void fillLocalToolBar( IToolBarManager manager)
  {
    manager.add( continuousRefreshAction);
    manager.add( refreshAction);
    manager.add( settingsAction);
    manager.add( new Separator());
    manager.add( resetAction);
    manager.add( saveAction);
    manager.add( new Separator());
    manager.add( aboutAction);
  }

  private void fillMenu( IMenuManager manager)
  {
    manager.add( continuousRefreshAction);
    manager.add( refreshAction);
    manager.add( settingsAction);
    manager.add( new Separator());
    manager.add( resetAction);
    manager.add( saveAction);
  }

  //
  // Get viewer control
  //
  @Override
  public Composite getControl() { return intViewer.getControl().getParent(); }

  //
  // Get dialog type
  //
  @Override
  public int getDialogType() { return getType(); }

  //
  // Get icon name
  //
  @Override
  public String getIconName() { return "interrupt"; }

  //
  // Get extensions allowed when saving
  //
  @Override
  public String[] getSaveExtensions() { return new String[] { "*.csv" }; }

  //
  // Get title
  //
  @Override
  public String getTitle() { return Messages.getString( "SwvInterruptViewer.26"); } //$NON-NLS-1$

  //
  // Get type
  //
  @Override
  protected int getType() { return 1; }

  //
  // Get selected view properties
  //
  @Override
  public void getViewProperties( IMemento memento)
  {
    // With no memento, the column layout is left as it is.
    if (memento != null) ColumnSelectorDialog.getColumnProperties( intViewer, memento);
  }

  //
  // Handle request to show source for function
  //
  @Override
  public void linkSelected( String function)
  {
    // First get the current project
    IProject project = getParentView().getProject( getParentView().getCurrentLaunch());

    // Now do the lookup
    SwvSourceFileLookup sourceFile = new SwvSourceFileLookup( getViewSite().getShell());
    // A null result means no source was found, so the message names the function instead of a
    // file.
    String displayedFile = sourceFile.openInEditor( project, function);
    if (displayedFile == null)
    {
      Reporter.statusMessage( String.format( Messages.getString("SwvInterruptViewer.27"), function), true); //$NON-NLS-1$
    }
    else
    {
      Reporter.statusMessage( String.format( Messages.getString("SwvInterruptViewer.28"), displayedFile), true); //$NON-NLS-1$
    }
  }

  //
  // Handle model being updated
  //
  @Override
  public void modelUpdated( Object object)
  {
    // Set new model if necessary
    if (model == null || model != object)
    {
      // New model
      model = object;
      // New input only when the object's identity changes. After that, equals is also true, so a
      // refresh follows. A null object clears the input with no refresh.
      intViewer.setInput( model);
    }
    if (model != null)
    {
      if (model.equals( object))
      {
        // Force refresh
        intViewer.refresh();
      }
    }
  }

  //
  // Reset model
  //
  private void reset()
  {
    try
    {
      // A failed reset is ignored; the following refresh simply shows the current data.
      new SwvResetIntStatistics().post();
    }
    catch (SwvException e)
    {
      // Not much we can do here except grumble
    }
  }

  //
  // Set focus
  //
  @Override
  public void setFocus() { intViewer.getControl().setFocus(); }

  //
  // Set selected view properties
  //
  @Override
  public void setViewProperties( IMemento memento)
  {
    if (memento != null) ColumnSelectorDialog.setColumnProperties( intViewer, memento);
  }

  //
  // Set visibility
  //
  @Override
  public void setVisible( boolean visible)
  {
  }

  //
  // Autonomous event occurred
  //
  @Override
  public void timerEventOccured( boolean manual, long time)
  {
    // Runs for scheduled events in continuous mode (continuous true, manual false) and for manual
    // requests otherwise (false, true). Scheduled events without continuous mode are skipped, and
    // so are manual requests during continuous mode.
    if (continuous != manual)
    {
      //
      // Scheduled event and we are updating this viewer
      //
      try
      {
        // Request new data
        SwvRequestIntStatistics req = new SwvRequestIntStatistics();
        // post must complete before the header is read, because the header comes from the
        // request's reply.
        req.post();
        SwvInterruptHeader hdr = req.getInterruptHeader();

        // Synchronize with live object
        reportModelUpdated( hdr);
      }
      catch (SwvException e)
      {
        // Not much we can do about it except grumble
        Activator.getDefault().trace( e);
      }
    }
  }

  //
  // Configure the viewer
  //
  @Override
  public boolean traceConfigure( int type, SwvProperties properties) throws SwvException
  {
    // Check that the command is ours
    if (type == getType())
    {
      // Get configuration from Eclipse
      IPreferenceStore store = Activator.getDefault().getPreferenceStore();
      // Same key as the "timestamps" checkbox in SwvConfigureInterruptDialog.
      boolean timestamps = store.getBoolean( "timestamps"); //$NON-NLS-1$

      // Reset model
      SwvInterruptHeader.getDefault().initialize();

      // Configure interrupt statistics and sample if not already done
      if (!SwvViews.getDefault().isConfigured( SwvIntTrace.class))
      {
        new SwvConfigureIntStatistics( true).post();
        new SwvConfigureIntSample( true).post();
      }

      // Enable timestamps
      if (timestamps) new SwvConfigureTimeStamp( (byte) 1,
                                                 1,
                                                 false).post();

      // Show that we are now configured
      configured = true;
    }

    // For a type that is not ours, configured is unchanged and the actions just reflect the
    // existing state.
    enableActions( configured );
    return configured;
  }

  //
  // Save the data to file
  //
  @Override
  public boolean traceSave( String fileName)
  {
    SwvSaveViewToFile dump = new SwvSaveViewToFile( intViewer);
    return dump.dump(fileName, true, 0);
  }

  //
  // Stop the viewer
  //
  @Override
  public void traceStop()
  {
    // Do inherited
    super.traceStop();

    // Set buttons
    continuousRefreshAction.setChecked( false);
    // Refresh is enabled after a stop whatever the previous continuous setting.
    refreshAction.setEnabled( true);
  }

  @Override
  protected void traceUnconfigure()
  {
    // Unconfigure if we are configured
    if (configured)
    { 
      try {
        // Timestamps are switched off unconditionally, even if traceConfigure never enabled them.
        // Sampling is then stopped before statistics, the reverse of configuration order. An
        // exception skips the remaining posts.
        new SwvConfigureTimeStamp( (byte) 0,
                                   0,
                                   false).post();
        if (!SwvViews.getDefault().isConfigured( SwvIntTrace.class))
        {
          new SwvConfigureIntSample( false).post();
          new SwvConfigureIntStatistics( false).post();
        }
      } catch (SwvException e) {
        // Not much we can do
      }
    }
    // Cleared even when a post above failed.
    configured = false;
    // Disable actions as this is now unconfigured
    enableActions( configured);
  }

  /**
   * Any configuration change from a view other than SwvIntTrace unconfigures this view.
   */
  @Override
  public void configureChange( AbstractSwvViewPart view)
  {
    // Changes from interrupt trace views are ignored
    if (!(view instanceof SwvIntTrace))
    {
      // Unconfigure the view
      configure( false);
    }
  }

  @Override
  protected void traceClear()
  {
    // A new empty header always differs by identity from the current model, so modelUpdated
    // installs it as fresh input.
    reportModelUpdated( new SwvInterruptHeader());
  }
}
