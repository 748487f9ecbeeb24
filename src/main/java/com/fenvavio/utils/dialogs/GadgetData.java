package com.fenvavio.utils.dialogs;

import com.fenvavio.utils.general.IGenericListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * One entry of a {@link GadgetDialog}: its widgets, and its value as a string kept here so that it
 * can be read after the dialog has closed. A named gadget's name is the key its value is read by.
 */
public abstract class GadgetData {

	private final String name;

	private final List<IGenericListener> listeners = new ArrayList<>();

	private Object host;

	/** SWT style bits of the main control. */
	protected final int style;

	protected final String labelText;

	protected final String tip;

	protected String value;

	/** The main control, null until the dialog has created it. */
	protected Widget widget;

	protected GadgetData(String name, int style, String labelText, String tip, String value) {
		this.name = name;
		this.style = style;
		this.labelText = labelText;
		this.tip = tip;
		this.value = value;
	}

	/**
	 * @return all gadgets of the parts, in order
	 */
	public static GadgetData[] mergeGadgets(GadgetData[][] parts) {
		List<GadgetData> all = new ArrayList<>();
		for (GadgetData[] part : parts) {
			// Null parts are skipped, but null gadgets inside a part are kept at their places.
			if (part != null) {
				all.addAll(Arrays.asList(part));
			}
		}
		return all.toArray(new GadgetData[0]);
	}

	/**
	 * @return the first gadget with that name, or null
	 */
	public static GadgetData findName(String name, GadgetData[] data) {
		if (name != null && data != null) {
			for (GadgetData gadget : data) {
				// Null entries are skipped, and gadgets without a name never match.
				if (gadget != null && name.equals(gadget.getName())) {
					return gadget;
				}
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Sets the value only; {@link #refresh()} shows it in the widget.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Shows the value in the widget, if there is one.
	 */
	public void refresh() {
		if (isAlive()) {
			showValue();
		}
	}

	public void addListener(IGenericListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the dialog this gadget belongs to
	 */
	public Object getHost() {
		return host;
	}

	void setHost(Object host) {
		this.host = host;
	}

	public Widget getWidget() {
		return widget;
	}

	/**
	 * Called by the dialog once all its widgets and buttons exist.
	 */
	protected void hostCreated(Object dialogObject) {
	}

	/**
	 * Called for the events of the gadget's widgets: takes the value from the widget and tells the
	 * listeners.
	 */
	public void handleGadgetEvent(Event event) {
		// The value is synced first, so listeners reading getValue see what the widget shows.
		sync();
		fireChanged();
	}

	/**
	 * Called when OK is pressed, after the value was taken from the widget and before the dialog
	 * closes.
	 */
	public void okPressed() {
	}

	protected void fireChanged() {
		// The listeners are told from a copy, so a listener may add listeners while it is being
		// called.
		for (IGenericListener listener : new ArrayList<>(listeners)) {
			listener.eventHappened(SWT.Modify, this);
		}
	}

	/**
	 * Creates the widgets in a parent with a GridLayout of the given columns.
	 *
	 * @return the parent the following gadgets go into
	 */
	protected abstract Composite create(Composite parent, int columns);

	/** Puts the value into the widget. */
	protected void showValue() {
	}

	/** @return the value the widget shows */
	protected String readValue() {
		// By default the stored value is kept, so gadgets without an input widget never lose it on
		// sync.
		return value;
	}

	/** Restores a value saved in the dialog settings. */
	protected void loadSetting(String saved) {
		// A gadget whose widget already exists shows the loaded value only after refresh.
		setValue(saved);
	}

	protected boolean isAlive() {
		// A disposed widget counts as gone, so values stay readable and unchanged after the dialog
		// has closed.
		return widget != null && !widget.isDisposed();
	}

	void sync() {
		if (isAlive()) {
			value = readValue();
		}
	}

	protected Label createLabel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText == null ? "" : labelText); //$NON-NLS-1$
		label.setToolTipText(tip);
		return label;
	}

	protected static GridData fill(int span) {
		// The cells fill horizontally and are centred vertically, spanning the given columns of
		// one row.
		return new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
	}

	protected void listen(Widget source, int eventType) {
		source.addListener(eventType, this::handleGadgetEvent);
	}
}
