/*
 * Supplies the interrupt trace settings to the base configure dialog: a gadget list whose starting
 * values come from the properties object handed to the constructor, plus a fixed title and
 * message. getDialogData builds a new gadget array and a new group object on every call.
 */
package com.fenvavio.swv.views.interrupt;

import com.fenvavio.swv.views.dialog.DisabledGadgetCheckbox;
import com.fenvavio.swv.views.dialog.GroupCheckbox;
import com.fenvavio.swv.views.dialog.SwvBaseConfigureDialog;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetCheckbox;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.swt.widgets.Shell;

// This is the interrupt trace configuration dialog
// It presents group headings and values

public class SwvConfigureInterruptDialog extends SwvBaseConfigureDialog
{
  public static final String dialogTitle = "Configure Interrupt Trace";
  public static final String dialogMessage = "Configuration settings for Interrupt Trace";

  /**
   * The properties object is passed up to the base class, and getDialogData later reads it through
   * the inherited properties field.
   */
  public SwvConfigureInterruptDialog(Shell parentShell, SwvProperties properties)
  {
    // Use base class constructor
    super(parentShell,properties);
  }

  @Override
  public GadgetData[] getDialogData()
  {
    // Assemble the dialog data
    GadgetGroup interruptTraceSettingsGroup = new GadgetGroup("Interrupt trace settings");

    // Each gadget reads its starting value from properties under the same key it is created with.
    // The itFlag checkbox is given the same group object that comes next in the array, just before
    // the capture size field.
    return new GadgetData[] {
        // Interrupt statistics
        new DisabledGadgetCheckbox ("isFlag",            "Collect interrupt statistics", "Enable interrupt statistcs collection",                                  properties.getBooleanProperty("isFlag")),
        // Timestamps
        new GadgetCheckbox         ("timestamps",        "Enable timestamps", "Enable timestamping (required for interrupt statistics)",                           properties.getBooleanProperty("timestamps")),
        // Interrupt trace
        new GroupCheckbox          ("itFlag",            "Collect interrupt trace", "Enable interrupt trace collection",           properties.getBooleanProperty("itFlag"), interruptTraceSettingsGroup),
        interruptTraceSettingsGroup,
        new GadgetText             ("captureSize",       2048, "Capture buffer size", "Size of capture buffer (events)",          properties.getProperty ("captureSize")),
        new GadgetGroup()
    };
  }

  @Override
  public String getDialogTitle()
  {
    return dialogTitle;
  }

  @Override
  public String getDialogMessage()
  {
    return dialogMessage;
  }
}
