/*
 * Dialog that collects clock and sample-rate settings for trace and, on OK, writes each named
 * gadget's value into the shared properties. The clock gadget is linked to the sample-rate gadget,
 * and both report events to this dialog. The OK button starts disabled when trace is already
 * configured, is turned on by the third gadget event, and is also switched by error messages.
 * After saving, it warns if the chosen sample rate is above the maximum stored in the preferences.
 * A link opens the preference page.
 */
package com.fenvavio.swv.views.master;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.dialog.DetectGadget;
import com.fenvavio.swv.views.dialog.Messages;
import com.fenvavio.swv.views.dialog.SampleRatesGadget;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.general.IGenericListener;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class SwvConfigureRedTraceDialog extends GadgetDialog implements IGenericListener {

	protected SwvProperties properties;
	private Shell parentShell;
	/**
	 * When true, the OK button starts out disabled.
	 */
	private boolean configured;
	/**
	 * Counts events from both gadgets over the dialog's whole life and is never reset.
	 */
	private int eventCount = 0;

	public SwvConfigureRedTraceDialog(Shell parentShell, SwvProperties properties, boolean configured) {
		super(parentShell, Messages.getString("SwvNewConfigure.10"), Messages.getString("SwvNewConfigure.11")); //$NON-NLS-1$ //$NON-NLS-2$
		this.properties = properties;
		this.parentShell = parentShell;
		this.configured = configured;
		setData(getDialogData());
	}

	public GadgetData[] getDialogData() {

		// The clock gadget starts from the stored "clock" property, and registering this dialog
		// lets its events count toward enabling OK.
		DetectGadget clock = new DetectGadget("clock", Messages.getString("SwvNewConfigure.1"), Messages.getString("SwvNewConfigure.2"), properties.getProperty("clock")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		clock.addListener(this);

		SampleRatesGadget sampleRates = new SampleRatesGadget("sample", SWT.BORDER, Messages.getString("SwvNewConfigure.3"), Messages.getString("SwvNewConfigure.4"), null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sampleRates.addListener(this);

		// Register sampleRates dialog setting gadget with clock gadget
		clock.setClockListener(sampleRates);

		return new GadgetData[] {
				clock,
				sampleRates,
		};
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite main = (Composite) super.createDialogArea(parent);
		Link prefLink = new Link(main, SWT.NONE);
		// Spans two columns and takes spare vertical space, so the link sits at the bottom left
		// under the gadgets.
		prefLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 2, 1));
		prefLink.setText(Messages.getString("SwvNewConfigure.14"));
		prefLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferencesUtil.createPreferenceDialogOn(null, "com.fenvavio.swv.preferences.SwvPrefPage", null, null).open(); //$NON-NLS-1$
			}
		});
		return main;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The superclass call must come first because it creates the OK button that getButton
		// looks up.
		super.createButtonsForButtonBar(parent);
		// Disable OK button when already configured
		getButton(IDialogConstants.OK_ID).setEnabled(!configured);
	}

	@Override
	public void okPressed() {
		super.okPressed();

		// Gadgets with no name are skipped, so only named ones are stored under their name as the
		// property key.
		for ( int i = 0; i < dialogData.length; i++)
		{
			if (dialogData[i] != null)
			{
				String key = dialogData[i].getName();
				if (key != null) {
					String value = dialogData[i].getValue();
					properties.setProperty(key, value);
				}
			}
		}

		// The saved sample value is checked against the preference only after saving. For example,
		// sample 2000000 with a maximum of 1000000 shows a warning ending in "1000000 Hz.", and
		// the value stays saved.
		int maxSampleRate = properties.getIntProperty("sample"); //$NON-NLS-1$

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		int max = store.getInt("cpi_max_sample"); //$NON-NLS-1$

		if (maxSampleRate > max) {
			MessageBox messageBox = new MessageBox(parentShell, SWT.ICON_WARNING);
			messageBox.setText(Messages.getString("SwvNewConfigure.12")); //$NON-NLS-1$
			messageBox.setMessage(Messages.getString("SwvNewConfigure.13") + " " + String.valueOf(max) + " Hz."); //$NON-NLS-1$ //$NON-NLS-2$
			messageBox.open();
		}

	}

	@Override
	public void eventHappened(int eventId, Object eventData) {
		// Enable OK once three events have been received from the gadgets
		eventCount++;

		// Exact equality means only the third event turns OK on; later events change nothing, and
		// after that only setErrorMessage switches the button.
		if (eventCount == 3) {
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	@Override
	public void setErrorMessage(String newErrorMessage) {
		// OK is enabled exactly when there is no error message, which can override the disabled
		// state set for an already configured trace.
		getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
		super.setErrorMessage(newErrorMessage);
	}

}
