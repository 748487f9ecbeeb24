package com.fenvavio.swv.views.dialog;

import com.fenvavio.utils.dialogs.GadgetCheckbox;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Widget;

/**
 * A checkbox that is always disabled
 */
public class DisabledGadgetCheckbox extends GadgetCheckbox {

    /**
     * Construct an instance of the checkbox gadget.
     * 
     * @param gadgetID
     *            id of this gadget, needed when fetching data from the host
     * @param labelText
     *            text for label
     * @param tip
     *            text in tooltip
     * @param checked
     *            initial state
     */
    public DisabledGadgetCheckbox(String gadgetID, String labelText, String tip, boolean checked) {
        super(gadgetID, labelText, tip, checked);
    }

    /**
     * Called after gadget parent widget has been created.
     */
    @Override
    public void hostCreated(Object dialogObject) {
        Widget widget = getWidget();
        if (widget instanceof Button) {
            ((Button) widget).setEnabled(false);
        }
    }
}
