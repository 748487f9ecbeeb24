package com.fenvavio.swv.views.dialog;

import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Configure the SWV Trace tool
 * 
 */
public abstract class SwvBaseConfigureDialog extends GadgetDialog {
	/**
	 * Id for the extra "Defaults" button; buttonPressed intercepts it before the base dialog sees
	 * it, so it must not clash with the standard button ids.
	 */
	private final static int DEFAULT_BUTTON_ID = 999;

	// values for the TraceType
	public final static int TypeInterrupt = 1;

	public final static int TypeEmpty = 0;

	public final static int TypeProfile = 2;

	public final static int TypeDatWatch = 3;

	public final static int TypeHostStrings = 4;
	
	public final static int TypeDynMemory = 5;

	// holder of properties
	protected SwvProperties properties;

	public SwvBaseConfigureDialog(Shell parentShell, SwvProperties props) {

		// Title, message and gadget data come from abstract getters called here, so subclasses
		// must not rely on their own fields being set when these run; properties is assigned first
		// because getDialogData reads it.
		super(parentShell);
		properties = props;
		setDialogTitle(getDialogTitle());
		setDialogMessage(getDialogMessage());
		setData(getGadgetData());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Defaults pushes a fresh set of default values into the existing widgets; OK then writes
		// them into the caller's properties.
		if (DEFAULT_BUTTON_ID == buttonId) {
			/*
			 * Restore defaults and refresh the widgets with them.
			 */
			SwvProperties defaults = new SwvProperties();
			defaults.setDefaults();
			initWidgets(defaults);
		} else {
			super.buttonPressed(buttonId);
		}

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, DEFAULT_BUTTON_ID, "Defaults", false); //$NON-NLS-1$

		super.createButtonsForButtonBar(parent);
	}

	/*
	 * This is the generic information for the dialog that is added on to the type specific data.
	 */
	private GadgetData[] getCommonData() {
		return new GadgetData[] {
				new GadgetGroup(Messages.getString("SwvNewConfigure.5")), //$NON-NLS-1$
				new CollectionRateGadget("rate", Messages.getString("SwvNewConfigure.6"), Messages.getString("SwvNewConfigure.7"), properties.getProperty("rate")), //$NON-NLS-1$
				new GadgetGroup(),
		};
	}

	// Get the type specific dialog contents
	public abstract GadgetData[] getDialogData();

	public abstract String getDialogMessage();

	public abstract String getDialogTitle();

	// merge the type dependant data with the common data
	private GadgetData[] getGadgetData() {
		// Type specific gadgets come first, with the common collection rate group after them.
		return GadgetData.mergeGadgets(new GadgetData[][] { getDialogData(), getCommonData() });
	}

	/**
	 * Return the value if there is one with the name passed as <code>id</code>
	 * 
	 * @param id
	 *            identifier of the widget we want
	 * @param data
	 *            array to look for matching id in
	 * @return value or null if id isn't found.
	 */
	protected String getValue(final String id, final GadgetData[] data) {
		GadgetData found = GadgetData.findName(id, data);
		if (found != null) {
			return found.getValue();
		}
		return null;
	}

	// set the initial value for the appropriate widget
	private void initWidgets(SwvProperties values) {
		// Only widgets with a name and a stored property value are updated; the others keep their
		// current contents.
		GadgetData[] data = getData();

		for (int i = 0; i < data.length; i++) {
			if (dialogData[i] == null) {
				continue;
			} // shouldn't be null!
			String id = data[i].getName();

			if (id != null) {
				String value = values.getProperty(id);
				if (value != null) {
					data[i].setValue(value);
					data[i].refresh();
				}
			}
		}
	}

	@Override
	public void okPressed() {
		// The base handling runs first, then every named gadget's value is copied into the
		// caller's properties, so after Defaults and OK they hold the defaults shown. A refusal
		// keeps the dialog open and the properties as they were.
		super.okPressed();
		if (getShell() != null)
			return;

		for (int i = 0; i < dialogData.length; i++) {
			if (dialogData[i] == null) {
				continue;
			} // shouldn't be null!
			String key = dialogData[i].getName();

			if (key != null) {
				String value = dialogData[i].getValue();
				properties.setProperty(key, value);
			}
		}
	}

	@Override
	public int open() {
		return super.open();
	}

}
