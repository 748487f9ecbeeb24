package com.fenvavio.swv.views.canvas;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModel;
import com.fenvavio.swv.packets.SwvConfigureIntSample;
import com.fenvavio.swv.packets.SwvConfigureIntStatistics;
import com.fenvavio.swv.packets.SwvConfigureIntTraceAndOSEvent;
import com.fenvavio.swv.packets.SwvRequestIntTraceLogAndOSEvent;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventHeader;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventItem;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.interrupt.SwvInterruptViewer;
import com.fenvavio.swv.views.master.SwvViews;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/** Graphical trace view for interrupts and OS events. */
public abstract class SwvCanvas extends AbstractSwvViewPart {
	
	// display arguments
	private static final int BASE_Y = -15;
	private static final int BASE_Y_TEXT = BASE_Y - 5;
	public	static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public  static final int IS_ENTER = 1;
	public  static final int IS_EXIT  = 2;
	public  static final int IS_BOTH  = 3;
	public  static final int IS_RET0  = 4;
	static final int NO_INTOVER = 0;
	
	public  final static int VIEWNOTIFY_STARTED   = 0;
	public  final static int VIEWNOTIFY_STOPPED   = 1;
	public  final static int VIEWNOTIFY_CONNTERM  = 2;
	
	public	final static int INT_TYPE = 0;
	/**
	 * How this canvas should type requests for interrupt data. There are two:
	 * <code>INT_TYPE</code> or <code>OS_APP_TYPE</code>.
	 */
	public int canvasType;
	
	public	final static int OS_APP_TYPE = 1;
	private static final int ROW_H = 20;
	
	// passed to the trace start
	private byte request_arg;
	private byte config_arg;
	
	// display stuff
	public SashForm sashForm;
	private Canvas label_canvas = null;
	private Canvas info_area = null;
	private Canvas display_canvas = null;
	private Canvas tick_area = null;
	private Font	common_font = null;
	public Canvas	drawingCanvas = null;
	
	// callback for use by action interface
	private Action logAction;
	private Action timeAction;
	private Action evAction;
	private Action zoomOutAction;
	private Action zoomInAction;
	private Action nextAction;
	private Action prevAction;
	private Action triggerAction;
	
	/** Constructor. */
	public SwvCanvas(int type) {
		canvasType = type;
		// The request and configure codes are chosen by canvas type; each pair is sent with every
		// packet for this canvas.
		request_arg = (canvasType == INT_TYPE) ? (byte) 36
				: (byte) 38;
		config_arg = (canvasType == INT_TYPE) ? (byte) 26
				: (byte) 28;
	}
	
	/** State of the view */
	private boolean started;
	
	class VIEW_INFO {
		/** View's representation of type */
		VIEW_TYPE type = VIEW_TYPE.V_TIME;
		
		/** view position variables */
		int left_col;
		int size_col;
		int size_pix;
		int off_ev_log;
		/** view's representation of the left most time, if within a column */
		double left_time;
		
		/** contents of the view */
		int el_1st = 0;
		boolean el_2nd = false;
		int el_last = 0;
		int center_el;
		boolean center_el_2nd;
		int ev_log_1st = 0;
		
		/** current stack for the view */
		int int_stack[] = new int[64];
		int stack_pos = 0;
	}
	
	/** Kinds of horizontal axis the view can show */
	enum VIEW_TYPE {
		V_EVENT,
		V_LOGAR,
		V_TIME
	}
	
	/** Window data for the display */
	class WINDOW_DATA {
		/**
		 * the width of each column in pixels (also the constant width of the
		 * font)
		 */
		int col_width = 10;
		
		/** determines how many event log vs. ticks are shown per cell */
		int ev_log_width = 2;
		
		/** physical length in pixels of the contents */
		int full_width = 0;
		
		/** origin of y for data display */
		int origin_y = 0;
		
		/** determines time per column */
		double time_per_column = 10000.0;
		
		/** save left elements if switching the views or event log modes */
		boolean swap_cause = false;
		int swap_left_ev_log = 0;
		double swap_left_time;
	}
	
	/** New input info */
	class TRACE_INFO	{
		/** number of current elements in trace buffer */
		int el_count = 0;
		
		/** number starting element of input trace element buffer */
		int el_1st = 0;
		
		/** Current items */
		SwvInterruptTraceAndOSEventItem items[] =
				new SwvInterruptTraceAndOSEventItem[1024];
		
		/** stack positions */
		int stack_pos = 0;
		int int_stack[] = new int[64];
		
		/** number of first event log */
		int ev_log_1st = 0;
		
		/** number of current event logs */
		int ev_log_count = 0;
		
		/** times data */
		double time_1st = 0.0;
		double time_last = 0.0;
	}
	
	/** Stub info */
	class STUB_INFO {
		/** stub's representation of the number of items */
		int buff_size = 0;
		int el_count = 0;
		byte states[] = null;
		
		/** flag indicating by events / logs */
		boolean by_event_vs_log = true;
		
		/** stuff related to ticks and stack size */
		int num_rows = 0;
		boolean new_rows = false;
		/**
		 * remap maps an interrupt index to its display row, where 0 means hidden. It has 64
		 * entries, matching the 64 interrupts that getData scans.
		 */
		byte remap[] = new byte[32*2];
		
		/** time of the data */
		double time_1st = 0.0;
		double time_last = 0.0;
		/** number of event logs */
		int ev_log_count = 0;	
	}
	
	/**
	 * Field <code>sym_info</code> stores the labels read
	 *        from the associated ELF file for use in the viewer.
	 */
	class ELF_INFO {
		/**
		 * Field <code>name_cnt</code> stores the number of valid labels in
		 *       the label table.
		 */
		int name_cnt = 0;
		
		/**
		 * Field <code>names</code> stores the array of label strings
		 *      from the symbol table.
		 */
		String names[];
		
		/**
		 * Field <code>over_check</code> specifies whether the mouse is
		 *      hovering over a label location. Values are tags: 0 for no, positive
		 *      integers for enter, negative integers for exit.
		 */
		int	over_check = 0;
		
		/**
		 * Field <code>over_label</code> specifies that the mouse is hovering
		 *      over one of the label strings. If this is 0, the mouse is not hovering
		 *      over any label; if any other value, the value minus one is the index
		 *      of the given label in the label table.
		 */
		int over_label = 0;
	}
	
	final VIEW_INFO view = new VIEW_INFO();
	final TRACE_INFO trcinf = new TRACE_INFO();
	final STUB_INFO stub = new STUB_INFO();
	final WINDOW_DATA wdata = new WINDOW_DATA();
	final ELF_INFO sym_info = new ELF_INFO();
	
	/**
	 * Check that data requested is already there, redo if not
	 */
	private void bufferManage(double start_time, double end_time, int start,
	                          int end) {
		// When the window already holds every element known to the stub, there is no need to fetch
		// again.
		if (trcinf.el_count == stub.el_count)
			return;
		
		switch (view.type) {
			case V_TIME:
				// A refetch is skipped when the requested range starts inside the window and
				// either ends inside it or runs past the end of all data that the window holds.
				if ((trcinf.el_count != 0)
				        && (start_time >= trcinf.time_1st)
				        && ((end_time <= trcinf.time_last)
				                || ((end_time > stub.time_last)
				                        && (trcinf.el_1st + trcinf.el_count >= stub.el_count))))
					break;
				
				// TIME_WINDOW asks for data by time, from the requested start up to the last time
				// the stub holds.
				getData(SwvRequestIntTraceLogAndOSEvent.TIME_WINDOW, 0, 0, start_time,
				        stub.time_last);
				break;
				
			case V_EVENT:
			case V_LOGAR:
				if ((trcinf.el_count != 0) && (start >= trcinf.ev_log_1st)
				        && ((end < trcinf.ev_log_1st + trcinf.ev_log_count)
				                || ((end > stub.ev_log_count)
				                        && (trcinf.el_1st + trcinf.el_count >= stub.el_count))))
					break;
				
				// EVLOG_WINDOW asks for data by event-log position, starting at the requested left
				// log and running to the end.
				getData(SwvRequestIntTraceLogAndOSEvent.EVLOG_WINDOW, start,
				        stub.ev_log_count, 0.0, 0.0);
				break;
		}
	}
	
	/**
	 * Whether to acquire or to stop acquiring the data.
	 */
	private void changeNotify(int notify) {
		if (notify == VIEWNOTIFY_STARTED) {
			try {
				// Both canvases take the name list and buffer size from the configure reply of
				// their kind.
				// Start log view immediately.
				SwvInterruptTraceAndOSEventHeader.getDefault().initialize();
				SwvConfigureIntTraceAndOSEvent conf = new SwvConfigureIntTraceAndOSEvent(
						config_arg, true);
				conf.post();
				sym_info.name_cnt = conf.getNameCount();
				sym_info.names = conf.getNameList();
				stub.buff_size = conf.getBufferCount();
				started = true;
			} catch (SwvException e) {
				Activator.getDefault().trace(e);
			}
		} else {	// not starting, connection termination or something
			// clear data clears all of the important data, but not the names
			clearData(true);
			
			/* gray out user action */
			grayUngrayActions(true);
			added_actions = false;
			
			// The view is blanked only for a normal stop while it is not being disposed, because
			// computeSizes touches the widgets.
			if (started && (notify == VIEWNOTIFY_STOPPED) && !disposing) {
				// not an error condition, just go blank
				computeSizes(0, true);
				Update(true, false);
			}
			
			if (started && (notify == VIEWNOTIFY_STOPPED)) {
				try {
					// turn off sampling only if the interrupt viewer is not configured
					if (!SwvViews.getDefault().isConfigured(
							SwvInterruptViewer.class)) {
						new SwvConfigureIntSample(false).post();
						new SwvConfigureIntStatistics(false).post();
					}
				} catch (SwvException e) {
					Activator.getDefault().trace(e);
				}
			}
			
			if (started && (notify == VIEWNOTIFY_CONNTERM)) {
				// clean up the SWV configuration
				try {
					new SwvConfigureIntTraceAndOSEvent(config_arg, false)
							.post();
				} catch (SwvException ee) {
				}
			}
			
			// There is no trace active now.
			started = false;
		}
	}
	
	/**
	 * Function <code>clearData</code> clears the interrupt data buffers
	 * 
	 * @param clear_names
	 *            specifies whether to clear the names
	 */
	private void clearData(boolean clear_names) {
		stub.time_last = stub.time_1st = 0.0;
		stub.el_count = stub.ev_log_count = stub.num_rows = 0;
		
		if (clear_names)
			sym_info.name_cnt = 0;
		
		wdata.full_width = 0;
		
		clearTiData();
	}
	
	/**
	 * Function <code>clearTiData</code> clears the active data buffers available
	 * for viewing
	 */
	private void clearTiData() {
		trcinf.ev_log_count = trcinf.el_count = trcinf.stack_pos = 0;
	}
	
	/**
	 * computes the various sizes and offsets for the view, adjusting the column
	 * widths automatically if necessary
	 * 
	 * @param zoom
	 *            the old zoom factor for the scroll bars (ignoring if 0)
	 */
	private void computeSizes(int zoom, boolean redo_anyway) {
		int height;
		int client_height;
		int vsel, old_width, new_left;
		double cw, ncw;
		boolean upd_labels;
		Rectangle client = display_canvas.getClientArea();
		ScrollBar vBar = display_canvas.getVerticalBar();
		ScrollBar hBar = display_canvas.getHorizontalBar();
		
		// check the horizontal scroll bar
		view.size_pix = client.width;
		view.size_col = (view.size_pix + wdata.col_width - 1)
		                        / wdata.col_width;
		view.left_col = hBar.getSelection();
		hBar.setPageIncrement((view.size_col / 3));
		hBar.setMinimum(0);
		old_width = hBar.getMaximum();
		
		if (wdata.full_width == 0) {
			hBar.setMaximum(view.size_col);
			hBar.setThumb(view.size_col);
		} else {
			hBar.setMaximum(wdata.full_width);
			hBar.setThumb(Math.min(wdata.full_width, view.size_col));
		}
		
		// The column scaling is recomputed only when the zoom changed the content width. The aim
		// is to keep the center of the view in place rather than its left edge.
		if ((zoom != 0) && (wdata.full_width != 0)
		        && (wdata.full_width != old_width) && (old_width != 0)) {
			// have to adjust column width
			if (view.type == VIEW_TYPE.V_TIME) {
				// smallest unit is column
				cw = view.left_time + (view.size_col / 2.0 * zoom);
				ncw = (cw - stub.time_1st) / wdata.time_per_column;
				ncw -= (view.size_col / 2.0);
				new_left = (int) (ncw);
			} else {
				// smallest unit is a bit
				new_left = (view.left_col + (view.size_col / 2)) / zoom;
				new_left *= wdata.ev_log_width;
				new_left -= view.size_col / 2;
			}
			
			if (new_left < 0) {
				new_left = 0;
			}
			
			if (new_left < (wdata.full_width - view.size_col)) {
				view.left_col = new_left;
				hBar.setSelection(new_left);
			}
		} else {
			// After a mode or view swap, the left edge saved by switchView or switchEvLogMode is
			// restored once, and swap_cause is then cleared.
			if (wdata.swap_cause) {
				wdata.swap_cause = false;
				
				if (view.type == VIEW_TYPE.V_TIME) {
					new_left = (int) ((wdata.swap_left_time - stub.time_1st)
					        / wdata.time_per_column);
				} else {
					new_left = wdata.swap_left_ev_log * wdata.ev_log_width;
				}
				
				view.left_col = new_left;
				hBar.setSelection(new_left);
			}
		}
		
		// The left column is clamped so that the view never scrolls past the end of the content.
		// It falls back to 0 when the content is narrower than the window.
		if (view.left_col + view.size_col > wdata.full_width) {
			view.left_col = wdata.full_width - view.size_col;
			
			if (view.left_col < 0) {
				view.left_col = 0;
			}
			
			hBar.setSelection(view.left_col);
		}
		
		// check the vertical scroll bar
		height = BASE_Y_TEXT + stub.num_rows * ROW_H;
		client_height = client.height - ROW_H;
		vBar.setPageIncrement(client.height / 3);
		vBar.setMinimum(0);
		vBar.setMaximum(height < 0 ? 1 : height);
		vBar.setThumb(Math.min(height, client_height));
		
		vsel = -1;
		
		if (height < client_height) {
			vsel = 0;
		} else {
			// When the row count changes and the rows overflow the window, the view jumps to the
			// bottom, where the new low-numbered rows are drawn.
			if (stub.new_rows) {
				// number of rows has changed
				stub.new_rows = false;
				
				if (height > client_height) {
					// scroll to the bottom
					vsel = height - client_height;
				}
			} else if (vBar.getSelection() > (height - client_height)) {
				// if scrolled too far down, scroll up
				vsel = height - client_height;
			}
		}
		
		upd_labels = false;
		if (vsel != -1) {
			if (wdata.origin_y != vsel) {
				wdata.origin_y = vsel;
				vBar.setSelection(vsel);
				upd_labels = true;
				redo_anyway = true;
			}
		}
		
		// updateView reads the items array, so it is only called once items have been fetched.
		if (trcinf.el_count != 0)
			updateView(redo_anyway, upd_labels);
	}
	
	@Override
    public void configureToolBar(IToolBarManager localToolbar) {
        fillLocalToolBar(localToolbar);
    }
	
	@Override
    public void createActions() {
        super.createActions();

        // set up our menu items
		timeAction = new Action(Messages.getString("SwvCanvas.0"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (isChecked()) {
					view.type = VIEW_TYPE.V_TIME;
					switchView(false, false);
				}
			}
		};
		
		timeAction.setChecked(true);
		timeAction.setText(Messages.getString("SwvCanvas.1")); //$NON-NLS-1$
		timeAction.setToolTipText(Messages.getString("SwvCanvas.2")); //$NON-NLS-1$
		timeAction.setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"time_view")); //$NON-NLS-1$
		
		evAction = new Action(Messages.getString("SwvCanvas.3"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (isChecked()) {
					view.type = VIEW_TYPE.V_EVENT;
					switchView(!stub.by_event_vs_log, true);
				}
			}
		};
		
		evAction.setChecked(false);
		evAction.setText(Messages.getString("SwvCanvas.4")); //$NON-NLS-1$
		evAction.setToolTipText(Messages.getString("SwvCanvas.5")); //$NON-NLS-1$
		evAction.setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"event_view")); //$NON-NLS-1$
		
		logAction = new Action(Messages.getString("SwvCanvas.6"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (isChecked()) {
					view.type = VIEW_TYPE.V_LOGAR;
					switchView(stub.by_event_vs_log, false);
				}
			}
		};
		
		logAction.setChecked(false);
		logAction.setText(Messages.getString("SwvCanvas.7")); //$NON-NLS-1$
		logAction.setToolTipText(Messages.getString("SwvCanvas.8")); //$NON-NLS-1$
		logAction
		.setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"time_log_view")); //$NON-NLS-1$
		
		zoomOutAction = new Action() {
			public void run() {
				zoom(true);
			}
		};
		
		zoomOutAction.setText(Messages.getString("SwvCanvas.9")); //$NON-NLS-1$
		zoomOutAction.setToolTipText(Messages.getString("SwvCanvas.10")); //$NON-NLS-1$
		zoomOutAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("zoom_out")); //$NON-NLS-1$
		
		zoomInAction = new Action() {
			public void run() {
				zoom(false);
			}
		};
		
		zoomInAction.setText(Messages.getString("SwvCanvas.11")); //$NON-NLS-1$
		zoomInAction.setToolTipText(Messages.getString("SwvCanvas.12")); //$NON-NLS-1$
		zoomInAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("zoom_in")); //$NON-NLS-1$
		
		nextAction = new Action() {
			public void run() {
				nextPrev(true, 0);
			}
		};
		
		nextAction.setText(Messages.getString("SwvCanvas.13")); //$NON-NLS-1$
		nextAction.setToolTipText(Messages.getString("SwvCanvas.14")); //$NON-NLS-1$
		nextAction.setImageDescriptor(PlatformUI
		                              .getWorkbench()
		                              .getSharedImages()
		                              .getImageDescriptor(
		                                      ISharedImages.IMG_TOOL_FORWARD));
		
		prevAction = new Action() {
			public void run() {
				nextPrev(false, 0);
			}
		};
		
		prevAction.setText(Messages.getString("SwvCanvas.15")); //$NON-NLS-1$
		prevAction.setToolTipText(Messages.getString("SwvCanvas.16")); //$NON-NLS-1$
		prevAction.setImageDescriptor(PlatformUI
		                              .getWorkbench()
		                              .getSharedImages()
		                              .getImageDescriptor(
		                                      ISharedImages.IMG_TOOL_BACK));
		
		triggerAction = new Action() {
			public void run() {
				trigger();
			}
		};
		
		triggerAction.setText(Messages.getString("SwvCanvas.17")); //$NON-NLS-1$
		triggerAction.setToolTipText(Messages.getString("SwvCanvas.18")); //$NON-NLS-1$
		triggerAction.setImageDescriptor(PlatformUI
		                                 .getWorkbench()
		                                 .getSharedImages()
		                                 .getImageDescriptor(
		                                         ISharedImages.IMG_TOOL_REDO));
		
		// Disabled until trace data arrives
		grayUngrayActions(true);
	}
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	private Canvas createCanvas(Composite parent) {
		final Canvas canvas = new Canvas(parent, SWT.NO_REDRAW_RESIZE | SWT.V_SCROLL
		                                 | SWT.H_SCROLL);
		
		canvas.setFont(common_font);
		display_canvas = canvas;
		canvas.setBackground(sashForm.getBackground());
		
		final ScrollBar hBar = canvas.getHorizontalBar();
		hBar.addSelectionListener(new SelectionListener() {
			@Override
            public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
            public void widgetSelected(SelectionEvent e) {
				int left_col = hBar.getSelection();
				
				if (left_col == view.left_col)
					return;
				
				view.left_col = left_col;
				updateView(true, false);
			}
		});
		
		final ScrollBar vBar = canvas.getVerticalBar();
		vBar.addSelectionListener(new SelectionListener() {
			@Override
            public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
            public void widgetSelected(SelectionEvent e) {
				int vSelection = vBar.getSelection();
				Rectangle rect = canvas.getClientArea();
				Rectangle lrect = label_canvas.getClientArea();
				
				if (vSelection == wdata.origin_y)
					return;
				
				int height = vSelection - wdata.origin_y;
				wdata.origin_y = vSelection;
				
				if (e.detail == SWT.DRAG) {
					// drag the thumb
					Update(true, true);
					return;
				}
				
				if (height > 0) {
					// move the window
					canvas.scroll(0, 0, 0, height, rect.width, rect.height
					              - height, false);
					label_canvas.scroll(0, 0, 0, height, lrect.width,
					                    lrect.height - height, false);
				} else {
					// move the window
					height = -height;
					canvas.scroll(0, height, 0, 0, rect.width, rect.height
					              - height, false);
					label_canvas.scroll(0, height, 0, 0, lrect.width,
					                    lrect.height - height, false);
				}
			}
		});
		
		canvas.addControlListener(new ControlListener() {
			@Override
            public void controlMoved(ControlEvent e) {
			}
			
			@Override
            public void controlResized(ControlEvent e) {
				computeSizes(0, false);
				Update(false, true);
			}
		});
		
		canvas.addPaintListener(new PaintListener() {
			@Override
            public void paintControl(PaintEvent e) {
				Display d = e.display;
				GC gc = e.gc;
				
				Rectangle rect = ((Canvas) e.widget).getBounds();
				drawGraph(d, gc, rect);
			}
		});
		
		return canvas;
	}
	
	/** Create the display pane. */
	private Composite createCanvasPane(Composite parent) {
		Composite canvasPane = createStandardComposite(parent);
		FormLayout form = new FormLayout();
		
		canvasPane.setLayout(form);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(0, 20);
		data.right = new FormAttachment(100, 0);
		
		tick_area = createTickArea(canvasPane);
		tick_area.setLayoutData(data);
		
		Canvas canvas = createCanvas(canvasPane);
		data = new FormData();
		data.top = new FormAttachment(0, 20);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.right = new FormAttachment(100, 0);
		canvas.setLayoutData(data);
		
		return canvasPane;
	}
	
	/** This is a callback that will allow us to create the info area */
	private Canvas createInfoArea(Composite parent) {
		Canvas canvas = new Canvas(parent, SWT.NONE);
		
		if (common_font == null) {
			Font initialFont = canvas.getFont();
			FontData[] fontData = initialFont.getFontData();
			
			for (int i = 0; i < fontData.length; ++i)
				fontData[i].setHeight(8);
			
			common_font = new Font(canvas.getDisplay(), fontData);
		}
		
		canvas.setFont(common_font);
		
		canvas.addPaintListener(new PaintListener() {
			@Override
            public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				String msg;
				
				if ((sym_info.name_cnt == 0) || (stub.el_count == 0)) {
					if (!getParentView().isSwvConnected())
						msg = Messages.getString("SwvCanvas.19"); //$NON-NLS-1$
					else if (!isActivated()) {
						msg = Messages.getString("SwvCanvas.20"); //$NON-NLS-1$
					} else if (stub.buff_size != 0) {
						msg = String.format(Messages.getString("SwvCanvas.21"), //$NON-NLS-1$
						                    stub.buff_size);
					} else {
						msg = Messages.getString("SwvCanvas.22"); //$NON-NLS-1$
					}
					
					gc.drawText(msg, 5, 5);
				} else if (stub.num_rows == 0) {
					gc.drawText(Messages.getString("SwvCanvas.23"), 5, 5); //$NON-NLS-1$
				} else if (trcinf.items != null) {
					msg = String.format(Messages.getString("SwvCanvas.24"), //$NON-NLS-1$
					                    stub.el_count,
					                    stub.buff_size);
					
					gc.drawText(msg, 5, 5);
				}
			}
		});
		
		return canvas;
	}
	
	/** This is a callback that will allow us to create the labels pane. */
	private Composite createLabelsPane(Composite parent) {
		Composite pane = createStandardComposite(parent);
		FormLayout form = new FormLayout();
		
		pane.setLayout(form);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(0, 20);
		data.right = new FormAttachment(100, 0);
		
		info_area = createInfoArea(pane);
		info_area.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 20);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.right = new FormAttachment(100, 0);
		
		Canvas canvas = new Canvas(pane, SWT.NONE);
		canvas.setLayoutData(data);
		canvas.setFont(common_font);
		label_canvas = canvas;
		canvas.setBackground(canvas.getBackground());
		
		canvas.addPaintListener(new PaintListener() {
			@Override
            public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				
				if ((sym_info.name_cnt == 0) || (stub.el_count == 0))
					return;
				
				for (int i = 0; i < sym_info.name_cnt; ++i) {
					if (stub.remap[i] == NO_INTOVER) {
						// not one of the displayed numbers
						continue;
					}
					
					int y = BASE_Y_TEXT - wdata.origin_y + ROW_H
					        * (stub.remap[i]);
					
					// reverse colors if auto-highlighted
					boolean is_prev = false;
					int check = sym_info.over_check;
					
					if (check < 0) {
						is_prev = true;
						check = -check;
					}
					
					boolean is_over = (check ==stub.remap[i]);
					Color c = gc.getBackground();
					gc.setBackground(e.display.getSystemColor(SWT.COLOR_GRAY));
					int[] ptri = { 1, y + ROW_H / 4, 9, y + 0, 9,
					              y + ROW_H / 2};
					int[] ntri = { 15, y + 0, 23, y + ROW_H / 4, 15,
					              y + ROW_H / 2};
					gc.fillPolygon(ptri);
					gc.fillPolygon(ntri);
					gc.setBackground(c);
					
					// draw the arrows
					c = gc.getForeground();
					gc.setForeground(e.display
					                 .getSystemColor((is_over && is_prev) ? SWT.COLOR_BLACK
					                                  : SWT.COLOR_WHITE));
					
					gc.drawLine(1, y + ROW_H / 4 - 1, 9, y - 1);
					gc.setForeground(e.display
					                 .getSystemColor((is_over && is_prev) ? SWT.COLOR_WHITE
					                                 : SWT.COLOR_BLACK));
					gc.drawLine(10, y + 1, 10, y + ROW_H / 2 + 1);
					gc.drawLine(10, y + ROW_H / 2 + 1, 2, y + ROW_H / 4 + 1);
					gc.setForeground(e.display
					                 .getSystemColor((is_over && !is_prev) ? SWT.COLOR_BLACK
					                                  : SWT.COLOR_WHITE));
					gc.drawLine(14, y, 14, y + ROW_H / 2);
					gc.setForeground(e.display
					                 .getSystemColor((is_over && !is_prev) ? SWT.COLOR_WHITE
					                                 : SWT.COLOR_BLACK));
					gc.drawLine(16, y + ROW_H / 2 + 1, 23, y + ROW_H / 4 + 1);
					gc.setForeground(c);
					gc.drawText((sym_info.names[i].length() == 0)
					            ? "<InvInt>" : sym_info.names[i], 30, y); //$NON-NLS-1$
				}
			}
		});
		
		return canvas;
	}
	
	/**
	 * This is a callback that will allow us to create the SashForm and
	 * initialize it.
	 */
	@Override
    public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		started = false;
		parent.setLayout(new FillLayout());
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.SASH_WIDTH = 5;
		
		Composite labelsPane = createLabelsPane(sashForm);
		createCanvasPane(sashForm);
		
		sashForm.setWeights(new int[] { 1, 5 });
		
		MouseListener mouseListener = new MouseListener() {
			@Override
            public void mouseDoubleClick(MouseEvent e) {
			}
			
			@Override
            public void mouseDown(MouseEvent e) {
				boolean is_over = isOverInt(e, false);
				
				if (is_over && (sym_info.over_check != 0)) {
					if (sym_info.over_check < 0) {
						nextPrev(false, -sym_info.over_check);
					} else {
						nextPrev(true, sym_info.over_check);
					}
				}
			}
			
			@Override
            public void mouseUp(MouseEvent e) {
			}
		};
		
		MouseTrackListener mouseTrackListener = new MouseTrackListener() {
			@Override
            public void mouseEnter(MouseEvent e) {
				Canvas canv = (Canvas) e.getSource();
				canv.setToolTipText(EMPTY_STRING);
				
				if (canv == label_canvas) {
					sym_info.over_check = -1;
				}
			}
			
			@Override
            public void mouseExit(MouseEvent e) {
				Canvas canv = (Canvas) e.getSource();
				canv.setToolTipText(EMPTY_STRING);
				
				if (canv == label_canvas) {
					if (sym_info.over_check != 0) {
						sym_info.over_check = 0;
						label_canvas.redraw();
						label_canvas.update();
					}
				}
				
				sym_info.over_label = 0;
			}
			
			@Override
            public void mouseHover(MouseEvent e) {
				isOverInt(e, true);
			}
		};
		
		labelsPane.addMouseListener(mouseListener);
		display_canvas.addMouseListener(mouseListener);
		labelsPane.addMouseTrackListener(mouseTrackListener);
		display_canvas.addMouseTrackListener(mouseTrackListener);
	}
	
	/* Standard composite. */
	Composite createStandardComposite(Composite parent) {
		/* Create main layout. */
		Composite newComp = new Composite(parent, SWT.BORDER);
		FillLayout flayout = new FillLayout();
		
		flayout.marginHeight = 0;
		flayout.marginWidth = 0;
		newComp.setLayout(flayout);
		return newComp;
	}
	
	/** This is a callback that will allow us to create the tick ruler viewer */
	private Canvas createTickArea(Composite parent) {
		Canvas canvas = new Canvas(parent, SWT.NONE);
		canvas.setBackground(sashForm.getBackground());
		canvas.setFont(common_font);
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = ROW_H;
		canvas.setLayoutData(gd);
		
		canvas.addPaintListener(new PaintListener() {
			@Override
            public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				
				Rectangle rect = ((Canvas) e.widget).getBounds();
				drawTicks(gc, rect);
			}
		});
		
		return canvas;
	}
	
	@Override
    public void debugContextChanged(Object context, Object newContext) {
		if (newContext == null) {
			// SWV context is possibly gone.
			changeNotify(VIEWNOTIFY_CONNTERM);
		}
	}
	
	private boolean added_actions = false;
	
	@Override
    protected void enableActions(boolean enable) {
		super.enableActions(enable);
		refreshAction.setEnabled(!continuous);
		continuousRefreshAction.setChecked(continuous);
		
		if ((display_canvas != null) && !disposing) {
			// Change color if not enabled
			display_canvas.setBackground(enable ? display_canvas.getDisplay()
			                             .getSystemColor(SWT.COLOR_WHITE) : sashForm
			                             .getBackground());
		}
		
		if ((tick_area != null) && !disposing) {
			// Change color if not enabled
			tick_area.setBackground(enable ? tick_area.getDisplay()
			                        .getSystemColor(SWT.COLOR_WHITE) : sashForm
			                        .getBackground());
		}
	}
	
	/**
	 * decides what element the passed pixel falls at
	 * 
	 * @param exact
	 *            flag indicating if by bit position or column
	 * @param pos
	 *            the position of the pointer
	 */
	private boolean determineCenterElement(boolean exact, int pos) {
		int el = view.el_1st;
		boolean el2 = false;
		
		// A position of -1 means the middle column of the view.
		if (pos == -1)
			pos = (view.size_col + 1) / 2;
		
		switch (view.type) {
			case V_TIME: {
				// keep a pointer to the left most element
				// every cell the current time is updated
				double cw, ts, ts2, tpc = wdata.time_per_column / 2.0;
				
				cw = view.left_time + pos * wdata.time_per_column;
				
				for (; el <= view.el_last; ++el) {
					ts = trcinf.items[el].ts;
					// The end of an item is widened by half a column, so a short enter/exit pair
					// can still be hit by a pointer inside the column that contains its exit.
					ts2 = ts + trcinf.items[el].delta + tpc;
					
					if (exact) {
						// overlap
						if (((cw - tpc <= ts) && (cw + tpc >= ts))
						        || ((cw - tpc <= ts2) && (cw + tpc >= ts2)))
							break;
						
						if (ts > cw) {
							// too far right
							view.center_el = el;
							return false;
						}
					} else {
						// in between
						if (ts >= cw)
							break;
						
						if (ts2 >= cw) {
							el2 = true;
							break;
						}
					}
				}
			}
			break;
			
			case V_LOGAR:
			case V_EVENT: {
				// keep a pointer to the left most event log
				// for every cell the current event log is updated
				int evpos, evlog, dist, delta;
				evpos = view.left_col + pos;
				// Rounds up to the event log whose boundary is at or right of the position. For
				// example, position 5 with width 2 gives log 3.
				evlog = (evpos + wdata.ev_log_width - 1) / wdata.ev_log_width;
				
				for (; el <= view.el_last; ++el) {
					/*
					 * whether a single item or an enter/exit pair, get a
					 * distance and delta measure
					 */
					dist = trcinf.items[el].ev_log_dist;
					delta = trcinf.items[el].ev_log_delta;
					
					if (exact) {
						if ((evpos >= dist * wdata.ev_log_width)
						        && (evpos <= delta * wdata.ev_log_width))
							break;
						
						if (dist > evlog) {
							view.center_el = el;
							return false;
						}
					} else {
						if (dist >= evlog)
							break;
						else if (delta >= evlog) {
							el2 = true;
							break;
						}
					}
				}
			}
			break;
		}
		
		view.center_el = el;
		view.center_el_2nd = el2;
		
		// Running off the end leaves center_el on the last shown item and reports no exact hit.
		if (el > view.el_last) {
			--view.center_el;
			return false;
		}
		
		return true;
	}
	
	/** draws the vertical line at the center of the viewable window */
	private void drawCenterLine(GC egc) {
		GC gc = egc;
		
		// A GC created here when none is passed in is never disposed in this method.
		if (gc == null)
			gc = new GC(display_canvas);
		
		Rectangle rect = display_canvas.getClientArea();
		// The center line is drawn in XOR mode, so drawing it twice erases it without repainting
		// the graph.
		gc.setXORMode(true);
		gc.setForeground(label_canvas.getDisplay()
		                 .getSystemColor(SWT.COLOR_RED));
		int pos = rect.width / 2;
		gc.drawLine(pos, 0, pos, rect.height);
		gc.setXORMode(false);
		gc.setForeground(label_canvas.getDisplay()
		                 .getSystemColor(SWT.COLOR_BLACK));
		if (egc == null)
			display_canvas.update();
	}
	
	/** draws label items and column delimiters for the display canvas */
	private void drawGraph(Display display, GC gc, Rectangle rect) {
		int evpos = 0;
		int prev_x = 0, new_x = 0, exit_x = 0, el, prev_y;
		int new_y, stack_pos = view.stack_pos, si, sy;
		int int_stack[] = new int[128];
		int int_trans, int_num;
		double ts;
		
		// get the interrupt parameters for the selected pt
		if (trcinf.el_count == 0)
			return;
		
		// prepare initial conditions
		for (int i = 0; i < stack_pos; ++i)
			int_stack[i] = view.int_stack[i];
		
		// The stack always holds at least the base level at index 0, so stack_pos - 1 is a valid
		// index only while stack_pos is at least 1; an empty copied stack would read index -1.
		int prevrow = stub.remap[int_stack[stack_pos - 1]];
		prev_y = BASE_Y + ROW_H * prevrow - wdata.origin_y;
		
		for (el = view.el_1st; el <= view.el_last; ++el) {
			double td;
			int_trans = trcinf.items[el].int_trans;
			int_num = trcinf.items[el].int_num;
			
			// get the start and stop positions
			switch (view.type) {
				case V_TIME:
					ts = trcinf.items[el].ts;
					
					if ((el == view.el_1st) && view.el_2nd) {
						int_trans = (int_trans & IS_EXIT);
						ts += trcinf.items[el].delta;
					}
					
					ts -= view.left_time;
					new_x = (int) ((ts / wdata.time_per_column)
					               * wdata.col_width);
					
					if ((el == view.el_1st) && view.el_2nd) {
						exit_x = new_x;
					} else {
						td = ts + trcinf.items[el].delta;
						exit_x = (int) ((td / wdata.time_per_column)
						                * wdata.col_width);
					}
				break;
				
				case V_LOGAR:
					if (el == view.el_1st) {
						if (view.el_2nd) {
							int_trans = (int_trans & IS_EXIT);
							evpos = trcinf.items[el].ev_log_delta;
						} else {
							evpos = trcinf.items[el].ev_log_dist;
						}
					} else {
						evpos = trcinf.items[el].ev_log_dist;
					}
					
					evpos = evpos * wdata.ev_log_width - view.left_col;
					new_x = evpos * wdata.col_width;
					
					if (((el == view.el_1st) && view.el_2nd)
					        || (trcinf.items[el].delta == 0)) {
						exit_x = new_x;
					} else {
						evpos = trcinf.items[el].ev_log_delta;
						evpos = evpos * wdata.ev_log_width - view.left_col;
						exit_x = evpos * wdata.col_width;
					}
				break;
				
				case V_EVENT:
					// In event mode, evpos counts event slots from the left of the window, and
					// every slot is ev_log_width columns wide. An item that both enters and exits
					// takes two slots.
					new_x = evpos++ * wdata.ev_log_width * wdata.col_width;
					new_x += view.off_ev_log * wdata.col_width;
					
					if ((el == view.el_1st) && view.el_2nd) {
						// looking at a return
						// only show the exit of this int
						int_trans = int_trans & IS_EXIT;
						exit_x = new_x;
					} else if (trcinf.items[el].delta == 0) {
						exit_x = new_x;
					} else {
						exit_x = new_x + wdata.ev_log_width * wdata.col_width;
						++evpos;
					}
					
				break;
			}
			
			// Entry and exit are tested separately, so an item flagged IS_BOTH draws its rise and
			// its return in the same pass.
			if ((int_trans & IS_ENTER) == IS_ENTER) {
				if (new_x != prev_x) {
					gc.drawLine(prev_x, prev_y, new_x, prev_y);
					
					// draw the lowlighted stack lines
					for (si = 0; si < stack_pos - 1; ++si) {
						gc.setLineStyle(SWT.LINE_DOT);
						sy = int_stack[si];
						
						if (sy == 0)
							continue;
						
						sy = stub.remap[sy] * ROW_H + BASE_Y
						        - wdata.origin_y;
						gc.drawLine(prev_x, sy, new_x, sy);
					}
					
					// a line is a line, turn off dots
					gc.setLineStyle(SWT.LINE_SOLID);
				}
				
				// draw the entry direction
				new_y = stub.remap[int_num] * ROW_H + BASE_Y
				        - wdata.origin_y;
				gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
				gc.drawLine(new_x, prev_y, new_x, new_y);
				gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
				int_stack[stack_pos++] = int_num;
				prev_x = new_x;
				prev_y = new_y;
			}
			
			if ((int_trans & IS_EXIT) == IS_EXIT) {
				// Widening by one pixel makes the exit segment reach the right edge of its last
				// column, so consecutive segments join without a gap.
				++exit_x;// draw the line, make sure we get all the way to
				         // the right side
				gc.drawLine(prev_x, prev_y, exit_x, prev_y);
				
				// draw the lowlighted stack lines
				for (si = 0; si < stack_pos - 1; ++si) {
					gc.setLineStyle(SWT.LINE_DOT);
					sy = int_stack[si];
					
					if (sy == 0)
						continue;
					
					sy = stub.remap[sy] * ROW_H + BASE_Y
					        - wdata.origin_y;
					gc.drawLine(new_x, sy, exit_x, sy);
				}
				
				gc.setLineStyle(SWT.LINE_SOLID);
				gc.setForeground(display.getSystemColor(SWT.COLOR_GREEN));
				
				// deal with managing the stack
				if ((int_trans & IS_RET0) == IS_RET0) {
					stack_pos = 1;
				} else if (int_num == int_stack[stack_pos - 1]) {
					--stack_pos;
				}
				
				new_y = stub.remap[int_stack[stack_pos - 1]] * ROW_H
				        + BASE_Y - wdata.origin_y;
				gc.drawLine(exit_x, prev_y, exit_x, new_y);
				gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
				prev_x = exit_x;
				prev_y = new_y;
			}
		}
		
		drawCenterLine(gc);
	}
	
	/** Draws tick items and current time for the tick canvas */
	private void drawTicks(GC gc, Rectangle rect) {
		int ev, el, i;
		int col_pos = view.left_col;
		double d = 0.0;
		ev = el = 0;
		
		if (view.type == VIEW_TYPE.V_TIME) {
			// time is the easiest, can lay out the string reasonably
			// we do this by listing on every 10 column jump the time value.
			d = view.left_time;
			
			if ((col_pos % 10) != 0) {
				// adjust to 10 boundary
				int pos = col_pos % 10;
				String tv = swvFormatter.formatNanos(d);
				gc.drawText((tv), -(pos * wdata.col_width), 9);
			}
		} else {
			// event and log are a lot harder, we do this by checking for a
			// change of pointers on every cell, at the beginning of the table
			// we adjust to meet the first cell boundary
			el = view.el_1st;
			
			if (view.type == VIEW_TYPE.V_EVENT) {
				// if we're displaying only a portion of the first event log,
				// need to adjust, don't worry for the variation because it is
				// only found at the end of the item list
				if (view.off_ev_log == 0) {
					d = trcinf.items[el].ts;
					
					if (view.el_2nd) {
						d += trcinf.items[el].delta;
						ev = 1;
					}
				} else {
					d = 0;
				}
			} else {
				ev = col_pos;
				
				if (col_pos == trcinf.items[el].ev_log_dist
				        * wdata.ev_log_width) {
					d = trcinf.items[el].ts;
				} else if (col_pos == trcinf.items[el].ev_log_delta
				           * wdata.ev_log_width) {
					d = trcinf.items[el].ts + trcinf.items[el].delta;
				} else {
					d = 0;
					ev = -1;
				}
				
			}
			
		}
		
		for (i = 0; i < view.size_pix; i += wdata.col_width) {
			if ((col_pos % 10) == 0) {
				gc.setLineWidth(3);
				
				if ((d == stub.time_1st) && (i == 0)) {
					gc.setForeground(label_canvas.getDisplay()
					                 .getSystemColor(SWT.COLOR_GREEN));
					gc.drawLine(i, 0, i, 8);
					gc.setForeground(label_canvas.getDisplay()
					                 .getSystemColor(SWT.COLOR_BLACK));
				} else {
					gc.drawLine(i, 0, i, 8);
				}
				
				gc.setLineWidth(1);
				
				if (d != 0) {
					String tv = swvFormatter.formatNanos(d);
					
					if (((view.type == VIEW_TYPE.V_EVENT)
					        && ((col_pos % wdata.ev_log_width) != 0))
					                || ((view.type == VIEW_TYPE.V_LOGAR) && (col_pos != ev))) {
						// this is one of those cases where the event log
						// changes for events, draw a little arrow
						
						int[] pts = { i - 1, 12, i - 8,
						              16, i - 1, 20};
						gc.setBackground(label_canvas.getDisplay()
						                 .getSystemColor(SWT.COLOR_RED));
						gc.fillPolygon(pts);
						gc.setBackground(label_canvas.getDisplay()
						                 .getSystemColor(SWT.COLOR_WHITE));
					}
					
					gc.drawText((tv), i, 9);
				}
			} else {
				gc.drawLine(i, 0, i, 8);
			}
			
			++col_pos;
			
			if (view.type == VIEW_TYPE.V_TIME) {
				d += wdata.time_per_column;
			} else if ((el < trcinf.el_count)
			        && ((col_pos % wdata.ev_log_width == 0))) {
				if (view.type == VIEW_TYPE.V_EVENT) {
					if (col_pos == view.left_col + view.off_ev_log) {
						d = trcinf.items[el].ts;
						
						if (view.el_2nd) {
							d += trcinf.items[el].delta;
							ev = 1;
						}
					} else if ((ev == 0) && (trcinf.items[el].delta != 0)) {
						ev = 1;
						d += trcinf.items[el].delta;
					} else if (el + 1 < trcinf.el_count) {
						ev = 0;
						d = trcinf.items[++el].ts;
					}
				} else {
					if (col_pos > trcinf.items[el].ev_log_delta
					        * wdata.ev_log_width)
						if (el + 1 < trcinf.el_count)
							++el;
					
					if (col_pos == trcinf.items[el].ev_log_dist * wdata.ev_log_width) {
						d = trcinf.items[el].ts;
						ev = col_pos;
					} else if (col_pos == trcinf.items[el].ev_log_delta
					           * wdata.ev_log_width) {
						d = trcinf.items[el].ts + trcinf.items[el].delta;
						ev = col_pos;
					}
				}
			}
		}
	}
	
	@Override
	public void fillContextMenu(IMenuManager manager) {
		fillMenu(manager);
	}
	
	@Override
	public void fillLocalPullDown(IMenuManager manager) {
		fillMenu(manager);
	}
	
	/** fill in the toolbar of the View menu */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(continuousRefreshAction);
		manager.add(refreshAction);
		manager.add(settingsAction);
		manager.add(new Separator());
		manager.add(timeAction);
		manager.add(evAction);
		manager.add(logAction);
		manager.add(new Separator());
		manager.add(zoomOutAction);
		manager.add(zoomInAction);
		manager.add(prevAction);
		manager.add(nextAction);
		manager.add(triggerAction);
		manager.add(new Separator());
		manager.add(aboutAction);
	}
	
	/** fill in actions into the View menu */
	private void fillMenu(IMenuManager manager) {
		manager.add(continuousRefreshAction);
		manager.add(refreshAction);
		manager.add(settingsAction);
		manager.add(new Separator());
		manager.add(timeAction);
		manager.add(evAction);
		manager.add(logAction);
		manager.add(new Separator());
		manager.add(zoomOutAction);
		manager.add(zoomInAction);
		manager.add(prevAction);
		manager.add(nextAction);
		manager.add(triggerAction);
	}
	
	@Override
	public Composite getControl() {
		return sashForm;
	}
	
	/**
	 * Function <code>getData</code> gets the actual data for the
	 * viewer.
	 * 
	 * @param type
	 *            the type of data requested
	 * @param start
	 *            the element number where the requested data should start
	 * @param end
	 *            the number of the last element requested
	 * @param start_time
	 *            the starting time for the time requested
	 * @param end_time
	 *            the finish time for the time requested
	 */
	private void getData(byte type, int start, int end, double start_time,
	                     double end_time) {
		int val, i;
		
		try {
			// Send request packet
			SwvRequestIntTraceLogAndOSEvent req;
			
			if (type == SwvRequestIntTraceLogAndOSEvent.TIME_WINDOW) {
				// time based stuff
				req = new SwvRequestIntTraceLogAndOSEvent(request_arg, type,
				        start_time, end_time);
			} else {
				// log or event based
				req = new SwvRequestIntTraceLogAndOSEvent(request_arg, type,
				        start, end);
			}
			
			req.post();
			// Get the header of the reply.
			SwvInterruptTraceAndOSEventHeader hdr = req.getHeader();
			
			// number of elements returned
			trcinf.el_count = hdr.element_count;
			
			if (trcinf.el_count == 0)
				return;
			
			trcinf.el_1st = hdr.first_index;
			trcinf.ev_log_1st = hdr.first_ev_log;
			
			// clear the stack
			trcinf.stack_pos = 1;
			
			// Each byte of interruptInfo packs four interrupts with two bits each; this test reads
			// the low bit of the pair. For example, interrupt 6 is in byte 1, and the mask is 0x01
			// << 4 = 0x10. Index 0 is skipped because the base level is set in slot 0 of the stack
			// by stack_pos = 1.
			for (i = 1; i < 64; ++i) {
				// check if the item is enabled
				val = (hdr.interruptInfo[i / 4]);
				
				if ((val & ((0x01 << ((i & 0x03) * 2)))) != 0) {
					// set it on the stack
					trcinf.int_stack[trcinf.stack_pos++] = i;
				}
			}
			
			processTraceHeader(hdr);
			// time_1st and time_last bound the fetched window. bufferManage compares them with the
			// requested span to decide whether a fetch is needed, so they must be updated after
			// the items are filled in.
			trcinf.time_1st = trcinf.items[0].ts;
			trcinf.time_last = (trcinf.items[trcinf.el_count - 1].ts)
			                           + trcinf.items[trcinf.el_count - 1].delta;
		} catch (SwvException e) {
			Activator.getDefault().trace(e);
		}
	}
	
	@Override
	public int getDialogType() {
		return getType(); // Dialog type
	}
	
	@Override
	protected int getType() {
		return 1;
	}
	
	private void grayUngrayActions(boolean gray_it) {
		/* gray out user action */
		timeAction.setEnabled(!gray_it);
		evAction.setEnabled(!gray_it);
		logAction.setEnabled(!gray_it);
		zoomOutAction.setEnabled(!gray_it);
		zoomInAction.setEnabled(!gray_it);
		nextAction.setEnabled(!gray_it);
		prevAction.setEnabled(!gray_it);
		triggerAction.setEnabled(!gray_it);
	}
	
	/**
	 * Give the name for the first param. If param name is not known, provide an
	 * error string
	 */
	private String IntName(int int_num) {
		return (sym_info.names[int_num].length() == 0) ? "<InvInt>" //$NON-NLS-1$
		        : sym_info.names[int_num];
	}
	
	/** Returns whether SWV is activated */
	private boolean isActivated() {
		return configured;
	}
	
	/**
	 * Returns the status of whether and what the pointer is over. What the
	 * pointer is over is stored in <code>over_check</code>, as follows: The
	 * starting address of an interrupt has the positive value of the row number
	 * corresponding to that interrupt; the ending address of an interrupt has
	 * the negative -1 times that value.
	 * 
	 * @param e
	 *            a MouseEvent class
	 * @return whether and what the pointer is over
	 */
	private boolean isOverInt(MouseEvent e, boolean is_hover) {
		Canvas canv = (Canvas) e.getSource();
		
		if (!getParentView().isSwvConnected()) {
			if (is_hover)
				canv.setToolTipText(Messages.getString("SwvCanvas.26")); //$NON-NLS-1$
			
			return false;
		}
		
		if (!isActivated()) {
			if (is_hover)
				canv.setToolTipText(Messages.getString("SwvCanvas.27")); //$NON-NLS-1$
			
			return false;
		}
		
		if (canv == label_canvas) {
			if (sym_info.name_cnt == 0) {
				if (is_hover)
					label_canvas.setToolTipText(Messages.getString("SwvCanvas.28")); //$NON-NLS-1$
				
				return false;
			}
			
			// Converts the pointer y to a row number using the same origin and row height as the
			// label painter.
			int y = (wdata.origin_y + e.y - BASE_Y_TEXT) / ROW_H;
			
			// check range y is valid
			if (y > stub.num_rows) {
				if (is_hover)
					label_canvas.setToolTipText(Messages.getString("SwvCanvas.29")); //$NON-NLS-1$
				
				return false;
			}
			
			int save_ioc = sym_info.over_check;
			sym_info.over_check = 0;
			sym_info.over_label = 0;
			
			// The two arrows take up x from 1 to 23, and a label's text starts at 30. Anything
			// right of 24 counts as a label, a position below 14 is the left (previous) arrow, and
			// 14 to 24 is the right (next) arrow.
			if (e.x > 24) {
				/*
				 * Greater than 24 means that the user is hovering over a
				 * specific label. Refer this number back to the appropriate
				 * label in the label list.
				 */
				int i;
				
				for (i = 0; i < sym_info.name_cnt; ++i)
					if (stub.remap[i] == y) {
						y = i;
						break;
					}
				
				// over_label is stored as index plus one, so that 0 can mean no label.
				sym_info.over_label = i + 1;
				
				if (is_hover)
					label_canvas.setToolTipText(Messages.getString("SwvCanvas.33") + i); //$NON-NLS-1$
			} else {
				/* Which arrow: the left one is previous, the right one next. */
				sym_info.over_check = y;
				
				if (e.x < 14)
					sym_info.over_check = -sym_info.over_check;
				
				if (is_hover)
					label_canvas.setToolTipText(String
					                            .format(Messages.getString("SwvCanvas.30"), //$NON-NLS-1$
					                                    (e.x < 14)
					                                    ? Messages
					                                    .getString("SwvCanvas.31") //$NON-NLS-1$
					                                            : Messages
					                                            .getString("SwvCanvas.32"))); //$NON-NLS-1$
			}
			
			if (save_ioc != sym_info.over_check) {
				label_canvas.redraw();
				label_canvas.update();
			}
			
			return true;
		}
		
		// Positions below the last row plus a small margin have no interrupt under them.
		if (e.y > 10 + stub.num_rows * ROW_H) {
			if (is_hover)
				display_canvas.setToolTipText(Messages.getString("SwvCanvas.34")); //$NON-NLS-1$
			
			return false;
		}
		
		int y = (e.y - (BASE_Y_TEXT - wdata.origin_y)) / ROW_H;
		
		for (int i = 0; i < sym_info.name_cnt; ++i)
			if (stub.remap[i] == y)
				break;
		
		// The pixel is rounded up to a column number for determineCenterElement.
		int x = (e.x + wdata.col_width - 1) / wdata.col_width;
		
		String msg;
		int inum;
		
		if (!determineCenterElement(true, x)) {
			if (view.center_el == 0) {
				if (view.int_stack[view.stack_pos - 1] == 0) {
					msg = Messages.getString("SwvCanvas.35"); //$NON-NLS-1$
				} else {
					msg = Messages.getString("SwvCanvas.36") //$NON-NLS-1$
					      + IntName(view.int_stack[view.stack_pos - 1]);
				}
			} else if ((trcinf.items[view.center_el].int_trans & IS_BOTH) == IS_EXIT) {
				msg = String.format(
				            Messages.getString("SwvCanvas.37"), this //$NON-NLS-1$
				            .IntName(trcinf.items[view.center_el].int_num),
				            swvFormatter.formatNanos(trcinf.items[view.center_el].ts
				                    - trcinf.items[view.center_el - 1].ts));
			} else {
				msg = Messages.getString("SwvCanvas.38"); //$NON-NLS-1$
			}
		} else {
			inum = trcinf.items[view.center_el].int_num;
			
			if (trcinf.items[view.center_el].delta != 0) {
				msg = String.format(Messages.getString("SwvCanvas.39"), IntName(inum), //$NON-NLS-1$
				                    swvFormatter
				                    .formatNanos(trcinf.items[view.center_el].delta));
			} else {
				if ((trcinf.items[view.center_el].int_trans & IS_EXIT) != IS_EXIT) {
					x = view.center_el + 1;
					
					for (; x < trcinf.el_count; ++x) {
						if (trcinf.items[x].int_num == inum)
							break;
					}
					
					if (x >= trcinf.el_count) {
						msg = Messages.getString("SwvCanvas.42") + y; //$NON-NLS-1$
					} else {
						msg = String.format(
						            Messages.getString("SwvCanvas.43"), this //$NON-NLS-1$
						            .IntName(inum),
						            swvFormatter.formatNanos(trcinf.items[x].ts
						                    - trcinf.items[view.center_el].ts));
					}
				} else if (view.center_el == 0) {
					msg = String.format(Messages.getString("SwvCanvas.40"), inum); //$NON-NLS-1$
				} else {
					msg = String
					      .format(Messages.getString("SwvCanvas.41"), IntName(inum), //$NON-NLS-1$
					              swvFormatter
					              .formatNanos(trcinf.items[view.center_el].ts
					                           - trcinf.items[view.center_el - 1].ts));
				}
			}
		}
		
		display_canvas.setToolTipText(msg);
		return false;
	}
	
	private int logOf(double ts) {
		// A gap is mapped to a number of event-log steps by its rounded base-10 logarithm. For
		// example, 1000 gives 3 and 40000 gives 5. A gap of 1 or less gives 0, so it adds no steps.
		ts = Math.log10(Math.max(ts, 1.0));
		ts += 0.5;
		return (int) ts;
	}
	
	/** SwvModelInteface */
	@Override
	public void modelUpdated(Object object) {
		// Return immediately if not started
		if (!started)
			return;
		
		// buffer already full
		if (stub.el_count == stub.buff_size)
			return;
		
		try {
			SwvRequestIntTraceLogAndOSEvent req = new SwvRequestIntTraceLogAndOSEvent(
			        request_arg, SwvRequestIntTraceLogAndOSEvent.AVAILABLE, 0.0, 0.0);
			req.post();
			
			SwvInterruptTraceAndOSEventHeader hdr = req.getHeader();
			
			if (hdr == null)
				return;
			
			// An unchanged element count and first time mean nothing new has arrived, so the
			// resize and redraw below are skipped.
			if ((hdr.count_el == stub.el_count)
			        && (hdr.first_time == stub.time_1st))
				return;
			
			stub.el_count = hdr.count_el;
			
			stub.ev_log_count = hdr.count_ev_log;
			
			stub.time_1st = hdr.first_time;
			stub.time_last = hdr.last_time;
			stub.states = hdr.interruptInfo;
			
			// always include the base level
			stub.states[0] |= 0x01;
			
			int val;
			
			int old_rows = stub.num_rows;
			stub.num_rows = 0;
			
			for (int i = 0; i < sym_info.name_cnt; ++i) {
				val = stub.states[i / 4];
				
				// The header bytes are signed, so a byte with its top bit set comes in negative.
				// Adding 0x80 and setting bit 7 again gives the unsigned value. For example, -1
				// becomes 127 | 0x80 = 255.
				if (val < 0) {
					val += 0x80;
					val = val | 0x80;
				}
				
				// check if the item is enabled
				if ((val & ((0x03 << ((i & 0x03) * 2)))) != 0) {
					++stub.num_rows;
				}
			}
			
			if (old_rows != stub.num_rows)
				stub.new_rows = true;
			
			int pos = 0;
			
			for (int i = 0; i < sym_info.name_cnt; ++i) {
				val = stub.states[i / 4];
				
				if (val < 0) {
					// negative, so we have to make it appear to be unsigned
					val += 0x80;
					val = val | 0x80;
				}
				
				if ((val & ((0x03 << ((i & 0x03) * 2)))) != 0) {
					// set it on the stack
					stub.remap[i] = (byte) (stub.num_rows - pos++);
				} else
					stub.remap[i] = 0;
			}
			
			if ((stub.el_count != 0) && !added_actions) {
				/* ungray out user action */
				grayUngrayActions(false);
				added_actions = true;
			}
			
			updateSize(true, 0);
			Update(true, false);
			
		} catch (SwvException e) {
			Activator.getDefault().trace(e);
		}
	}
	
	/**
	 * Function <code>nextPrev</code> moves to the next or previous element.
	 * 
	 * @param next
	 *            specifies forward or backward
	 * @param row
	 *            specifies which row is the focus
	 */
	private void nextPrev(boolean next, int row) {
		int new_left = view.left_col;
		ScrollBar hBar = display_canvas.getHorizontalBar();
		boolean is_valid = true;
		
		determineCenterElement(false, -1);
		int el = view.center_el;
		
		if (next) {
			++el;
		} else {
			--el;
		}
		
		boolean test_row = false;
		int match = 0;
		int pos;
		
		// A nonzero row limits the search to the interrupt drawn on that row. match is the
		// interrupt index whose remap equals the row, and 0 stands for the base level.
		if (row != 0) {
			test_row = true;
			for (match = 0; match < sym_info.name_cnt; ++match)
				if (stub.remap[match] == row)
					break;
		}
		
		showStatus(String
		           .format(Messages.getString("SwvCanvas.44"), //$NON-NLS-1$
		                   next ? Messages.getString("SwvCanvas.45") : Messages.getString("SwvCanvas.46"), //$NON-NLS-1$ //$NON-NLS-2$
		                   test_row ? Integer.toString(match) : Messages.getString("SwvCanvas.47"))); //$NON-NLS-1$
		
		while (true) {
			if (el < 0) {
				if (trcinf.el_1st == 0) { // return to top
					showStatus(Messages.getString("SwvCanvas.48")); //$NON-NLS-1$
					display_canvas.getDisplay().beep();
					el = 0;
					break;
				}
				
				// get a new data buffer
				pos = trcinf.el_1st - 1024;
				
				if (pos < 0)
					pos = 0;
				
				getData(SwvRequestIntTraceLogAndOSEvent.COUNT_WINDOW, pos, trcinf.el_1st
				        - 1, 0, 0);
				
				el = trcinf.el_count - 1;
			}
			else if (el >= trcinf.el_count) {
				// Stops with a beep once the window reaches the last element the stub holds.
				if (trcinf.el_1st + trcinf.el_count >= stub.el_count) {
					// exhausted the supply, go to bottom
					showStatus(Messages.getString("SwvCanvas.49")); //$NON-NLS-1$
					display_canvas.getDisplay().beep();
					el--;
					break;
				}
				
				// get the following data
				pos = trcinf.el_1st + trcinf.el_count;
				getData(SwvRequestIntTraceLogAndOSEvent.COUNT_WINDOW, pos,
				        stub.el_count - 1, 0, 0);
				el = 0;
			}
			
			if (test_row) {
				// It is a match if either interrupt number's match OR it's
				// matching against interrupt 0 returning to level 0 (which is
				// represented by index 0)
				is_valid = (trcinf.items[el].int_num == match) ||
				           ((match == 0) && ((trcinf.items[el].int_trans & IS_RET0) == IS_RET0));
			}
			
			if (is_valid) {
				// this is the one
				showStatus(Messages.getString("SwvCanvas.50") //$NON-NLS-1$
				           + swvFormatter.formatNanos(trcinf.items[el].ts));
				break;
			} else {
				if (next) {
					el++;
				} else {
					el--;
				}
			}
		}
		
		// we now have a good position, move the horizontal bar
		// center position on screen
		switch (view.type) {
			case V_TIME: {
				double ts = (trcinf.items[el].ts - stub.time_1st)
				        / wdata.time_per_column;
				
				if (is_valid) {
					ts -= (view.size_col / 2.0);
				}
				
				new_left = (int) ts;
			}
			break;
			
			case V_LOGAR:
			case V_EVENT:
				// Columns are counted from the element's event log, rounded up and multiplied by
				// the width.
				new_left = (trcinf.items[el].ev_log_dist
				            + wdata.ev_log_width - 1)
				            * wdata.ev_log_width;
				
				if (is_valid) {
					new_left -= (view.size_col + 1) / 2;
				}
				
			break;
		}
		
		if (new_left < 0) {
			new_left = 0;
		}
		
		// The left column is clamped so the window stays inside the content.
		if (new_left > (wdata.full_width - view.size_col)) {
			new_left = wdata.full_width - view.size_col;
		}
		
		view.left_col = new_left;
		hBar.setSelection(new_left);
		
		// Calling with zoom as 0, so that the view is not zoomed.
		computeSizes(0, true);
	}
	
	/**
	 * Function <code>processTraceHeader</code> puts the packet items into the
	 * current element buffer.
	 * 
	 * @param hdr
	 *            the input structure with all packet information
	 */
	private void processTraceHeader(SwvInterruptTraceAndOSEventHeader hdr) {
		SwvDataModel[] items = hdr.getChildren();
		trcinf.ev_log_count = 0;
		
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof SwvInterruptTraceAndOSEventItem) {
				SwvInterruptTraceAndOSEventItem item = (SwvInterruptTraceAndOSEventItem) items[i];
				
				// first copy basic stuff
				trcinf.items[i] = item;
				
				// then deal with event / log issues
				if (stub.by_event_vs_log) {
					// if we are using events, then the delta value is just
					// part of the overall event position. Show delta only if
					// the interrupt enters and exits.
					trcinf.items[i].ev_log_dist = trcinf.ev_log_1st
					                              + trcinf.ev_log_count++;
					// if this really does enter and exit, add the next count
					if ((item.int_trans & IS_BOTH) == IS_BOTH) {
						trcinf.items[i].ev_log_delta = trcinf.ev_log_1st
						                               + trcinf.ev_log_count++;
					}
				} else {
					// if we are logging, then the delta value adds some event
					// logs based on a log of the nanosecond value traveled..
					if (i != 0) {
						trcinf.ev_log_count += logOf(item.ts
						                             - trcinf.items[i - 1].ts);
					}
					
					trcinf.items[i].ev_log_dist = trcinf.ev_log_count
					                              + trcinf.ev_log_1st;
					
					if (item.delta != 0) {
						trcinf.ev_log_count += logOf(item.delta);
					}
					
					trcinf.items[i].ev_log_delta = trcinf.ev_log_count
					                               + trcinf.ev_log_1st;
				}
			}
		}
	}
	
	@Override
	public void setFocus() {
		// do nothing
	}
	
	/**
	 * Make this API look like a ViewPart.
	 */
	@Override
	public void setVisible(boolean make_visible) {
	}
	
	/** Utility function, show a status message in the status bar */
	private void showStatus(String msg) {
		this.getViewSite().getActionBars().getStatusLineManager()
		.setMessage(msg);
	}
	
	/**
	 * Function <code>switchEvLogMode</code> implements the normal method of
	 * switching between event and log view modes.
	 * 
	 * @param to_ev
	 *            whether or not to switch to event mode
	 */
	private void switchEvLogMode(boolean to_ev) {
		stub.by_event_vs_log = to_ev;
		
		try {
			SwvRequestIntTraceLogAndOSEvent req = new SwvRequestIntTraceLogAndOSEvent(
			        request_arg, SwvRequestIntTraceLogAndOSEvent.SWITCH_EV_LOG,
			        to_ev ? 0 : 1, trcinf.el_1st
			        + view.el_1st);
			
			req.post();
			SwvInterruptTraceAndOSEventHeader hdr = req.getHeader();
			
			// The left event log returned by the stub is remembered so that computeSizes can
			// restore the position. Zeroing el_count makes modelUpdated see a change and reload.
			wdata.swap_cause = true;
			wdata.swap_left_ev_log = hdr.count_ev_log;
			stub.el_count = 0;
			
			modelUpdated(this);
		} catch (SwvException e) {
			Activator.getDefault().trace(e);
		}
	}
	
	/**
	 * Function 'switchView' switches between time and event log view modes.
	 * 
	 * @param change_ev_log
	 *            whether or not we're switching by event or by log
	 * @param to_ev
	 *            if switched like thus, what to switch to
	 */
	private void switchView(boolean change_ev_log, boolean to_ev) {
		if (change_ev_log) {
			// the expensive function call, goes across
			switchEvLogMode(to_ev);
		} else {
			// The left edge is kept only when there is data. In time mode it is taken as a time,
			// and in the event modes as an absolute event log.
			if (stub.el_count != 0) {
				// remember the left edge for the new view
				wdata.swap_cause = true;
				
				if (view.type == VIEW_TYPE.V_TIME) {
					wdata.swap_left_time = trcinf.items[view.el_1st].ts;
					
					if (view.el_2nd)
						wdata.swap_left_time +=
						        (trcinf.items[view.el_1st].delta);
				} else {
					wdata.swap_left_ev_log = trcinf.items[view.el_1st].ev_log_dist;
					
					if (view.el_2nd)
						wdata.swap_left_ev_log = trcinf.items[view.el_1st].ev_log_delta;
				}
			}
			
			// Calling with zoom factor as 0.
			updateSize(false, 0);
		}
	}
	
	/** Do actions when the trace timer fires. */
	@Override
	public void timerEventOccured(boolean manual, long time) {
		// The timer only triggers a model update when manual differs from the continuous
		// refresh setting.
		if (continuous == manual)
			return;
		
		reportModelUpdated(null);
	}
	
	/**
	 * Do actions when trace initially starts.
	 * 
	 * @throws SwvException
	 */
	@Override
	public boolean traceConfigure(int viewType,
	                              SwvProperties properties) throws SwvException {
		if (viewType == getType()) {
			String flagProp = "itFlag"; //$NON-NLS-1$
			
			if (canvasType == OS_APP_TYPE)
				flagProp = "osFlag"; //$NON-NLS-1$
			
			boolean enabled = properties.getBooleanProperty(flagProp);
			
			if (enabled) {
				/*
				 * From preferences, get the size of the interrupt log buffer in
				 * the Tool API. If 0, then logging is pre-disabled
				 */
				IPreferenceStore store = Activator.getDefault()
				                         .getPreferenceStore();
				int intTraceSize = store.getInt("interruptscapturesize"); //$NON-NLS-1$
				boolean sampling = true;
				
				// A capture size of 0 or less leaves interrupt logging switched off, but the view
				// is still marked as configured.
				if (intTraceSize > 0) {
					SwvInterruptTraceAndOSEventHeader.getDefault().initialize();

					// Only turn on sampling here if the interrupt viewer is
					// not configured; otherwise it manages sampling itself
					if (!SwvViews.getDefault().isConfigured(SwvInterruptViewer.class)) {
						new SwvConfigureIntStatistics(sampling).post();
						new SwvConfigureIntSample(sampling).post();
					}
					
					new SwvConfigureIntTraceAndOSEvent(config_arg, sampling,
					                                   intTraceSize, true)
					.post();
				}
				
				configured = true;
				enableActions(configured);
				changeNotify(VIEWNOTIFY_STARTED);
			}
		}
		
		return configured;
	}
	
	/** Do actions when trace initially starts. */
	@Override
	public void traceStart(SwvProperties properties, boolean isStart) {
		super.traceStart(properties, isStart);
		enableActions(true);
	}
	
	/** Do actions when trace stops */
	@Override
	public void traceStop() {
		super.traceStop();
		continuousRefreshAction.setChecked(false);
		refreshAction.setEnabled(true);
	}
	
	/** Do actions when trace terminates. */
	@Override
	public void traceTerminate() {
		super.traceTerminate();
		changeNotify(VIEWNOTIFY_CONNTERM);
	}
	
	/**
	 * resets the log information and sends a message to cause the trigger
	 * information to be reset on the device stub
	 */
	private void trigger() {
		try {
			new SwvConfigureIntTraceAndOSEvent(config_arg, false).post();
		} catch (SwvException e) {
			Activator.getDefault().trace(e);
		}
		
		clearData(false);
		computeSizes(0, true);
		Update(true, true);
	}
	
	/** convenience function used by other functions to real-time update */
	private void Update(boolean label, boolean canvas) {
		if (label) {
			label_canvas.redraw();
			label_canvas.update();
			info_area.redraw();
			info_area.update();
		}
		
		if (canvas) {
			display_canvas.redraw();
			display_canvas.update();
			tick_area.redraw();
			tick_area.update();
		}
	}
	
	/**
	 * Function <code>updateSize</code> handles new input elements, also some
	 * independent complexity A little complicated, deal with the case first
	 * where we need a switch to time of the first event, next deal with the
	 * case where we need to switch back or add a new element..
	 * 
	 * @param new_data
	 *            if this call requests new data
	 * @param zoom
	 *            the zoom factor for scroll bar adjustment
	 */
	private void updateSize(boolean new_data, int zoom) {
		switch (view.type) {
			case V_LOGAR:
			case V_EVENT:
				wdata.full_width = stub.ev_log_count * wdata.ev_log_width;
			break;
			
			case V_TIME:
				double tdiff = (stub.time_last - stub.time_1st)
				        / wdata.time_per_column;
				tdiff += 0.5;
				wdata.full_width = (int) tdiff;
				
				// The width is capped at 2^24 columns, and time_per_column is raised to fit. The
				// scroll bar maximum is an int, and a very long trace at a fine zoom would
				// otherwise give an unusable range.
				if (wdata.full_width > 16777216) {
					// automatically readjust the time per column
					wdata.time_per_column = (stub.time_last - stub.time_1st)
					                        / 16777216.0;
					wdata.full_width = 16777216;
				}
			break;
		}
		
		// When the whole stub buffer fits in the 1024-slot item array, it is fetched in one
		// request, so later scrolling never has to page.
		if (new_data && (stub.el_count <= 1024)
		        && (stub.el_count != 0)) {
			// everything fits in the buffer, fetch it all
			getData(SwvRequestIntTraceLogAndOSEvent.COUNT_WINDOW, 0, stub.el_count - 1, 0, 0);
		}
		
		// A redraw is forced on zoom, on new data, or on a pending view swap, because any of these
		// changes what the columns mean even when the scroll position is unchanged.
		computeSizes(zoom, (zoom != 0) || new_data || wdata.swap_cause);
	}
	
	/**
	 * Function <code>updateView</code> computes the item list to be displayed
	 * based on offset and analysis of current platform.
	 * 
	 * @param force_redraw
	 *            whether or not to force a redraw
	 * @param upd_labels
	 *            whether or not the label list actually changed
	 */
	private void updateView(boolean force_redraw, boolean upd_labels) {
		double left = 0, right = 0;
		boolean find_start = true;
		int int_num, int_trans, p;
		int instack, i, ev_pos, lpos = 0, rpos = 0;
		
		// calculate front and back positions, taking into account zoom factor
		// we've got to have an event start on exactly the pixel edge everytime
		// or bad things happen, so we round up here, picking up the right most
		// event log, and then starting on the nearest column there
		
		switch (view.type) {
			case V_TIME:
				left = stub.time_1st + (view.left_col * wdata.time_per_column);
				view.left_time = left;
				
				right = left + (view.size_col * wdata.time_per_column);
				bufferManage(left, right, 0, 0);
			break;
			
			case V_EVENT:
			case V_LOGAR:
				lpos = (view.left_col + wdata.ev_log_width - 1)
				       / wdata.ev_log_width;
				
				// off_ev_log is the number of columns between the left edge and the first
				// event-log boundary. For example, with ev_log_width 3 and left_col 7, lpos is 3
				// and the offset is 2.
				view.off_ev_log = lpos * wdata.ev_log_width - view.left_col;
				
				rpos = lpos
				       + (view.size_col + wdata.ev_log_width - 1)
				       / wdata.ev_log_width;
				
				// The right bound is clamped to the last valid event log. Note that rpos equal to
				// ev_log_count is not clamped here.
				if (rpos > stub.ev_log_count)
					rpos = stub.ev_log_count - 1;
				
				bufferManage(0, 0, lpos, rpos);
			break;
		}
		
		ev_pos = trcinf.ev_log_1st;
		view.stack_pos = trcinf.stack_pos;
		
		for (i = 0; i < trcinf.stack_pos; ++i)
			view.int_stack[i] = trcinf.int_stack[i];
		
		// On each pass, el_1st is found first with the left bound, and the loop then looks for
		// el_last with the right bound. Assigning i = el_count stops the loop once the right edge
		// is found, and el_last stays -1 if the data ends first.
		for (i = 0, view.el_last = -1; i < trcinf.el_count; ++i) {
			// check for current element overlap
			switch (view.type) {
				case V_EVENT: {
					// event is like time, except we do it based on the event
					// log count which also remember, to get that as an event
					// position, it has to be multiplied by the event log width
					int pos = find_start ? lpos : rpos;
					boolean first = (ev_pos >= pos);
					
					// An item that both enters and exits takes two event positions. When only its
					// exit falls inside the window, el_2nd is set and its interrupt is pushed so
					// the drawing starts at that nesting level.
					if (first
					        || (((trcinf.items[i].int_trans & IS_BOTH) == IS_BOTH)
					                && (++ev_pos >= pos))) {
						if (!find_start) {
							view.el_last = i;
							i = trcinf.el_count;
							break;
						}
						
						view.el_1st = i;
						view.el_2nd = !first;
						
						if (view.el_2nd) {
							view.int_stack[view.stack_pos++] =
							        trcinf.items[i].int_num;
						}
						
						find_start = false;
					}
					
					++ev_pos;
				}
				break;
				
				case V_LOGAR: {
					// the log is the most complex because a zoom in narrows the
					// total thing to show, but losing a pixel on the left
					int pos = find_start ? lpos : rpos;
					
					if (i != 0)
						ev_pos = trcinf.items[i].ev_log_dist;
					
					boolean first = (ev_pos >= pos);
					
					if (first
					        || (((trcinf.items[i].int_trans & IS_BOTH) == IS_BOTH)
					                && (trcinf.items[i].ev_log_delta >= pos))) {
						if (!find_start) {
							view.el_last = i;
							i = trcinf.el_count;
							break;
						}
						
						view.el_1st = i;
						view.el_2nd = !first;
						
						if (view.el_2nd) {
							if ((view.stack_pos == 0)
							        || (view.int_stack[view.stack_pos - 1] !=
							        trcinf.items[i].int_num))
								view.int_stack[view.stack_pos++] =
								        trcinf.items[i].int_num;
						}
						
						find_start = false;
					}
				}
				break;
				
				case V_TIME: {
					// time is the easiest
					double ts = trcinf.items[i].ts;
					double test = find_start ? left : right;
					
					if ((ts >= test)
					        || ((ts + trcinf.items[i].delta) >= test)) {
						if (!find_start) {
							view.el_last = i;
							i = trcinf.el_count;
							break;
						}
						
						view.el_1st = i;
						view.el_2nd = true;
						
						if (ts >= test) {
							view.el_2nd = false;
						}
						
						find_start = false;
					} else {
						break;
					}
				}
			}
			
			// our windowed stack pointer is adjusted base on entering and
			// leaving interrupts
			if (find_start) {
				int_num = trcinf.items[i].int_num;
				int_trans = trcinf.items[i].int_trans;
				instack = -1;
				
				for (p = 0; p < view.stack_pos; ++p)
					if (view.int_stack[p] == int_num)
						instack = p;
				
				// Return-to-0 clears the nesting but keeps slot 0, the base level.
				if ((int_trans & IS_RET0) == IS_RET0) {
					view.stack_pos = 1;
				} else if ((instack == -1) || ((((int_trans & IS_BOTH) ==
				                                 IS_EXIT)) && (instack == view.stack_pos - 1))) {
					if ((int_trans & IS_BOTH) == IS_ENTER) {
						view.int_stack[view.stack_pos++] = int_num;
					} else if ((int_trans & IS_BOTH) == IS_EXIT) {
						--view.stack_pos;
					}
				} else {
					// remove the interrupt from inside the stack
					--view.stack_pos;
					
					for (p = instack; p < view.stack_pos; ++p)
						view.int_stack[p] = view.int_stack[p + 1];
					
					if ((int_trans & IS_BOTH) == IS_ENTER) {
						view.int_stack[view.stack_pos++] = int_num;
					}
				}
			}
		}
		
		// deal with one last adjustment if we're drawing to the end of the
		// canvas ..
		if (view.el_last == -1)
			view.el_last = trcinf.el_count - 1;
		
		if (force_redraw) {
			Update(upd_labels, true);
		}
	}
	
	/** Implementation of the zoom level of the items displayed */
	private void zoom(boolean zoom_out) {
		int old_zoom;
		
		if (view.type == VIEW_TYPE.V_TIME) {
			// The old zoom value is passed on so that computeSizes can keep the center. In time
			// mode it is truncated to an int.
			old_zoom = (int) wdata.time_per_column;
			
			if (zoom_out) {
				wdata.time_per_column *= 2.0; // goes up by a factor of 2
			} else {
				wdata.time_per_column /= 2.0; // goes down by a factor of 2
			}
		} else {
			old_zoom = wdata.ev_log_width;
			
			// zoom out condition
			if (!zoom_out) {
				// The event-log width never drops below 1, so the column divisions stay defined.
				++wdata.ev_log_width;
			} else if (wdata.ev_log_width > 1) {
				--wdata.ev_log_width;
			}
		}
		
		updateSize(false, old_zoom);
	}

	@Override
	public void configureChange(AbstractSwvViewPart view) {
		// re-configure unless the change came from the interrupt viewer
		if (!(view instanceof SwvInterruptViewer))
			configure(false);
	}

	/**
	 * Do actions when trace initially stops.
	 */
	@Override
	protected void traceUnconfigure() {
	    changeNotify(VIEWNOTIFY_STOPPED);
		configured = false;
		enableActions(configured);
	}

	@Override
	protected void traceClear() {
		// This runs on the UI thread because clearing and resizing touch SWT widgets.
		display_canvas.getDisplay().asyncExec(new Runnable() {
			@Override
            public void run() {
				clearData(false);
				computeSizes(0, true);
				Update(true, true);
			}
		});
	}

	@Override
	public void dispose() {
		super.dispose();
		
		if (common_font != null)
			common_font.dispose();
	}
	
}
