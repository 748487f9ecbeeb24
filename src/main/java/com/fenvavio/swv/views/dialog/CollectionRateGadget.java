/*
 * Combo field paired with a check button; each event other than Modify toggles the combo between
 * enabled and disabled, and disabling it also sets its text to 0.
 */
package com.fenvavio.swv.views.dialog;

import com.fenvavio.utils.dialogs.GadgetButtonField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;

public class CollectionRateGadget extends GadgetButtonField {
    private static final String BUTTON_LABEL = Messages.getString("CollectionRateGadget.0"); //$NON-NLS-1$

    public CollectionRateGadget(String gadgetID, String labelText, String tip, String value) {
        super(gadgetID, SWT.CHECK, labelText, tip, BUTTON_LABEL, value);
    }

    @Override
    public void handleGadgetEvent(Event event) {
        super.handleGadgetEvent(event);
        // Modify events come from editing the combo text and leave its enabled state alone.
        if (event.type == SWT.Modify) {
            return;
        }
        CCombo combo = (CCombo) getWidget();
        boolean state = combo.getEnabled();
        // Example: the combo is enabled with "1000"; a button event sets the text to "0" and
        // disables the combo; the next event enables it again but keeps "0".
        if (state) {
            setText(Integer.toString(0));
        }
        combo.setEnabled(!state);
    }
}
