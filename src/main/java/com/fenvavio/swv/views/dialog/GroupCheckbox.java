package com.fenvavio.swv.views.dialog;

import com.fenvavio.utils.dialogs.GadgetCheckbox;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.general.IGenericListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Widget;

/**
 * Checkbox that enables or disables a gadget group to match its own checked state.
 */
public class GroupCheckbox extends GadgetCheckbox implements IGenericListener {

    /**
     * GadgetGroup instance to manipulate.
     */
    GadgetGroup group;

    /**
     * Construct an instance of the checkbox gadget.
     * 
     * @param labelText
     *            text for label
     * @param aGroup
     *            group to manipulate based on checkbox state.
     */
    public GroupCheckbox(String labelText, GadgetGroup aGroup) {
        this(null, labelText, null, false, aGroup);
    }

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
     * @param aGroup
     *            group of gadgets to enable/disable depending on the state of the checkbox
     */
    public GroupCheckbox(String gadgetID, String labelText, String tip, boolean checked, GadgetGroup aGroup) {
        super(gadgetID, labelText, tip, checked);
        this.group = aGroup;
        // It listens to itself so its own changes toggle the group.
        this.addListener(this);
    }

    @Override
    public void eventHappened(int eventType, Object object) {
        // Only Modify events are handled; other events are ignored.
        if (eventType == SWT.Modify) {
            if (group != null) {
                Widget widget = getWidget();
                if (widget instanceof Button) {
                    boolean checked = ((Button) widget).getSelection();
                    group.setEnabled(checked);
                }
            }
        }
    }

    @Override
    protected void hostCreated(Object dialogObject) {
        super.hostCreated(dialogObject);

        // Applies the starting state once the widget exists; unlike eventHappened, this does not
        // check group for null.
        Widget widget = getWidget();
        if (widget instanceof Button) {
            boolean checked = ((Button) widget).getSelection();
            group.setEnabled(checked);
        }
    }
}
