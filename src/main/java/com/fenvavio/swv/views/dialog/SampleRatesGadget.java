package com.fenvavio.swv.views.dialog;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.packets.SwvListPCSampleRates;
import com.fenvavio.utils.dialogs.GadgetCombo;
import com.fenvavio.utils.dialogs.GadgetDialog;

import org.eclipse.swt.custom.CCombo;

/**
 * Combo of PC sample rates; its choices are rebuilt from the probe every time the clock changes.
 */
public class SampleRatesGadget extends GadgetCombo {

    public SampleRatesGadget(String gadgetID, int gadgetType, String labelText, String tip, String[] choices,
            String initialValue) {
        super(gadgetID, gadgetType, labelText, tip, choices, initialValue);
    }

    /**
     * Listen for a change in clock speed
     * 
     * @param newClockString
     *            string from clock widget
     */
    public void clockChanged(String newClockString) {
        try {
            // decode accepts decimal or 0x hex; bad text throws NumberFormatException, which the
            // catch below turns into a dialog message.
            int clock = Integer.decode(newClockString);
            int[] rates = getPCSampleRates(clock);
            this.setValueArray(getRates(rates));
            // The first entry, the Automatic choice, becomes the selected value after each
            // refresh.
            this.setValue(this.getValueArray()[0]);
            this.fillCombo();
            ((GadgetDialog) getHost()).setErrorMessage(null);
        } catch (Exception e) {
            String msg = null;
            // Probe errors already carry a message meant for the user; other exceptions are shown
            // with their class name for context.
            if (e instanceof SwvException) {
                msg = e.getMessage();
            } else {
                msg = String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage());//$NON-NLS-1$
            }
            ((GadgetDialog) getHost()).setErrorMessage(msg);
        }
    }

    /**
     * Extract the first part of the input string when split at non-digit characters.
     * 
     * @param initial
     *            string to process.
     * @return first part, or the input string if there is none
     */
    private String extractNumber(String initial) {
        String rval = initial;
        // Splitting "1000 Hz" gives ["1000"], so the leading number is kept. Text starting with a
        // non-digit gives a first element of "".
        String values[] = initial.split("\\D+"); //$NON-NLS-1$
        for (int i = 0; i < values.length; i++) {
            if (values != null && values.length > 0) {
                rval = values[i];
                break;
            }
        }
        return rval;
    }

    /**
     * Ask the probe for list of PC sampling rates for specified target system clock
     * 
     * @param clock
     *            target clock speed
     * @return list of PC sampling rates
     * @exception Exception
     *                thrown if clock is <code>0</code>, no rates are available, or there was a problem connecting
     *                with the probe.
     */
    private int[] getPCSampleRates(int clock) throws Exception {
        // A clock of 0 means detection failed, so the user is asked to enter the clock by hand
        // rather than the probe being queried.
        if (clock == 0) {
            throw new SwvException("Unable to determine target clock speed. Please enter your target clock speed."); //$NON-NLS-1$
        } else {
            int[] rates = new int[0];
            SwvListPCSampleRates request = new SwvListPCSampleRates(clock);
            request.post();
            rates = request.getRates();
            if (rates.length == 0) {
                throw new SwvException(Messages.getString("SwvConfigureDialog.23") + clock); //$NON-NLS-1$
            }
            return rates;
        }
    }

    /**
     * Return string array for list of sampling rates to populate combo box.
     * 
     * @param rates
     *            list of PC sampling rates
     * @return list of PC sampling rates as strings prepended to Automatic choice.
     */
    private String[] getRates(int[] rates) {
        // Slot 0 is the Automatic label and the rates follow it, so rates {a,b} become [Automatic,
        // "a", "b"].
        String result[] = new String[rates.length + 1];
        result[0] = Messages.getString("SampleRatesGadget.0"); //$NON-NLS-1$
        for (int i = 0; i < rates.length; i++) {
            result[i + 1] = Integer.toString(rates[i]);
        }
        return result;
    }

    /**
     * Strips units from the combo text so only the number is stored.
     */
    public void okPressed() {
        CCombo combo = (CCombo) getWidget();
        String text = combo.getText();
        this.setValue(extractNumber(text));
    }
}
