/*
 * Combo field for the target clock speed, with a push button that asks the probe for it. A null or
 * "-1" value at construction, and any value refresh cannot decode or finds negative, is replaced
 * by a probe query that yields 0 on failure. Editing the combo, and once after the host dialog is
 * created, passes the combo text to a registered SampleRatesGadget so it can reload its sample
 * rates.
 */
package com.fenvavio.swv.views.dialog;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.utils.dialogs.GadgetButtonField;
import com.fenvavio.utils.dialogs.GadgetDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

public class DetectGadget extends GadgetButtonField {
    private static final String BUTTON_LABEL = Messages.getString("DetectGadget.0"); //$NON-NLS-1$
    /**
     * May stay null; every use checks for null first.
     */
    SampleRatesGadget listener;

    public DetectGadget(String gadgetID, String labelText, String tip, String value) {
        // No initial value is passed to the superclass; the value resolved below is set through
        // setValue instead.
        super(gadgetID, SWT.PUSH, labelText, tip, BUTTON_LABEL, null);
        // A missing value or "-1" makes construction query the probe.
        if (value == null || "-1".equals(value)) { //$NON-NLS-1$
            value = Integer.toString(getClockSpeed());
        }
        setValue(value);
    }

    /**
     * Ask the probe for the target clock speed
     * 
     * @return clock speed or <code>0</code> if unable to determine
     */
    public int getClockSpeed() {
        SwvRequestBaudRateAndConnect request;
        int clocks = 0;
        try {
            // GET_BAUD_AND_CLOCK is the request mode that reports the core clock; coreClock is read
            // only after post returns.
            request = new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.GET_BAUD_AND_CLOCK, 0);
            request.post();
            clocks = request.coreClock;
        } catch (SwvException e) {
            // The constructor asks before the gadget belongs to a dialog; then only 0 is returned.
            if (getHost() != null) {
                ((GadgetDialog) getHost()).setErrorMessage(e.getMessage().trim());
            }
        }
        return clocks;
    }

    @Override
    public void handleGadgetEvent(Event event) {
        super.handleGadgetEvent(event);
        Widget widget = event.widget;

        // A button press queries the probe again and writes the result into the combo; combo
        // events pass the current text to the listener.
        if (widget instanceof Button) {
            updateClock();
        } else if (widget instanceof CCombo) {
            updateListener();
        }
    }

    @Override
    protected void hostCreated(Object dialogObject) {
        super.hostCreated(dialogObject);
        // Runs later on the UI thread, after hostCreated returns, so the listener first sees the
        // combo text once the dialog is set up.
        getWidget().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    CCombo combo = (CCombo) getWidget();
                    String newValue = combo.getText();
                    listener.clockChanged(newValue);
                }
            }
        });
    }

    @Override
    public void refresh() {
        String clkString = getValue();
        int clock = -1;

        // Integer.decode accepts decimal, 0x hex and leading-zero octal: "0x10" gives 16, while
        // "abc" falls back to -1 and triggers a probe query.
        try {
            clock = Integer.decode(clkString);
        } catch (NumberFormatException nfe) {
            clock = -1;
        }

        // Only a negative clock is queried; a stored 0 is kept as it is.
        if (clock < 0) {
            clock = getClockSpeed();
        }

        setValue(Integer.toString(clock));
        super.refresh();
    }

    public void setClockListener(SampleRatesGadget listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
    }

    private void updateClock() {
        // On failure 0 is written into the combo, and SampleRatesGadget then reports that the
        // clock speed could not be determined.
        int rslt = getClockSpeed();
        setText(Integer.toString(rslt));
    }

    private void updateListener() {
        if (listener != null) {
            CCombo combo = (CCombo) getWidget();
            String newValue = combo.getText();
            listener.clockChanged(newValue);
        }
    }
}
