package com.fenvavio.swv.views.profile;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.dialog.DetectGadget;
import com.fenvavio.swv.views.dialog.Messages;
import com.fenvavio.swv.views.dialog.SampleRatesGadget;
import com.fenvavio.swv.views.dialog.SwvBaseConfigureDialog;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetCheckbox;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.IGadgetValidator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Validates itself. Enabling performance counters is rejected while the sample rate chosen in the
 * dialog is above the cpi_max_sample preference.
 */
public class SwvConfigureProfileDialog extends SwvBaseConfigureDialog implements IGadgetValidator {

    public static final String dialogTitle = "Configure Profile Trace";
    public static final String dialogMessage ="Configuration settings for Profile Trace";


	/**
	 * Class that handles configuration dialog
	 * @param parent
	 */
	public SwvConfigureProfileDialog(Shell parent, SwvProperties properties) {
		super(parent, properties);
		addValidator(this);
	}
	
	
	/**
	 * Send back the data for the Dialog
	 * @return Array of GadgetData type corresponding to the gadget to fill in
	 * data. The order in the array is order the gadgets are added to the dialog
	 */
	public GadgetData[] getDialogData() {
		
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // When the perfcount preference is off, the checkbox is never created.
        boolean showPerf = store.getBoolean("perfcount");

        GadgetCheckbox perfCounters = null;
        if (showPerf) {
            perfCounters = new GadgetCheckbox("perfFlag", Messages.getString("SwvNewConfigure.9"));
        }

        DetectGadget clockGadget = new DetectGadget("clock", Messages.getString("SwvNewConfigure.1"), Messages.getString("SwvNewConfigure.2"), properties.getProperty("clock")); // Clock Rate
        SampleRatesGadget sampleGadget = new SampleRatesGadget("sample", SWT.BORDER, Messages.getString("SwvNewConfigure.3"), Messages.getString("SwvNewConfigure.4"), null, null);
        clockGadget.setClockListener(sampleGadget);
		
		// Gadgets appear in array order. The perf-counter slot is null when the preference is off.
		return new GadgetData[] {
		    new GadgetGroup("Profile settings"),
				clockGadget,
				sampleGadget,
				perfCounters, // set by preference
				new GadgetGroup()
		};
	}
	
		
	public String getDialogMessage() {
		return dialogMessage;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	/**
	 * Returns null to accept, or otherwise a message. Without the checkbox, getValue gives no
	 * "true", so parseBoolean is false and the settings are accepted.
	 */
	public String validate(GadgetData[] gadgets) {
	    String msg = null;
	    boolean collectCPI = Boolean.parseBoolean(getValue("perfFlag", gadgets));
        if (!collectCPI) {
            return msg;
        }
        // Uses the sample rate being edited in this dialog; the Automatic choice counts as 0.
        int maxSampleRate = 0;
        try {
            maxSampleRate = Integer.parseInt(getValue("sample", gadgets));
        } catch (NumberFormatException e) {
        }
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // An unset preference reads as 0, so then any positive sample rate is rejected.
        int max = store.getInt("cpi_max_sample");
        if (maxSampleRate > max) {
            msg = String.format("Sample rate %d Hz too large when performance counters enabled (limit %d Hz). Either disable performance counters or reduce sample rate", maxSampleRate, max);
        }
	    return msg;
	}

}
