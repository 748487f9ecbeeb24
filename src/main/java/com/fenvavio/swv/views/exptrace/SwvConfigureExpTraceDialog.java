/*
 * Describes, through getDialogData, a single text gadget for the captureSize property under a
 * fixed title, and hands the shell and properties to SwvBaseConfigureDialog, whose properties seed
 * the gadget's current value.
 */
package com.fenvavio.swv.views.exptrace;

import com.fenvavio.swv.views.dialog.SwvBaseConfigureDialog;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.swt.widgets.Shell;

public class SwvConfigureExpTraceDialog extends SwvBaseConfigureDialog
{
    public static final String dialogTitle = "Configure Dynamic Memory";
    
    public SwvConfigureExpTraceDialog(Shell parentShell,
                                      SwvProperties properties)
    {
        super(parentShell, properties);
    }

    
    public GadgetData[] getDialogData()
    {
        // The gadget is keyed "captureSize", takes 2 * 1024 (2048) and the two label strings, and
        // is seeded with whatever the properties hold for that same key, so the key string must
        // match in both places.
        return new GadgetData[] { new GadgetText("captureSize", //$NON-NLS-1$
                                                 2 * 1024,
                                                 "Capture buffer size", //$NON-NLS-1$
                                                 "Size of capture buffer (events)", //$NON-NLS-1$
                                                 properties.getProperty("captureSize")) //$NON-NLS-1$
        };
    }

    
    public String getDialogMessage()
    {
        return dialogMessage;
    }

    
    public String getDialogTitle()
    {
        return dialogTitle;
    }

}
