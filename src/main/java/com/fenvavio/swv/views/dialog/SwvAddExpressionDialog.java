package com.fenvavio.swv.views.dialog;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.preferences.ISwvConstants;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.utils.dialogs.GadgetCombo;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A single dialog in three layouts, chosen by flag: expression only, expression with trace
 * settings, or trace settings alone for an existing item.
 */
public class SwvAddExpressionDialog extends GadgetDialog {

    private static final String accessTypeLabel = Messages.getString("SwvAddExpTraceDialog.0"); //$NON-NLS-1$
    private static final String accessTypeTip = Messages.getString("SwvAddExpTraceDialog.1"); //$NON-NLS-1$
    /**
     * Matches a hex address literal with the 0x prefix, such as 0x2000ABCD.
     */
    public static final String ADDRESS_PATTERN = "0x[0-9a-fA-F]+"; //$NON-NLS-1$
    private static final String expressionLabel = Messages.getString("SwvAddExpTraceDialog.2"); //$NON-NLS-1$
    private static final String expressionTip = Messages.getString("SwvAddExpTraceDialog.3"); //$NON-NLS-1$
    private static final String formatLabel = Messages.getString("SwvAddExpTraceDialog.4"); //$NON-NLS-1$
    private static final String formatTip = Messages.getString("SwvAddExpTraceDialog.5"); //$NON-NLS-1$
    private static final String message = Messages.getString("SwvAddExpTraceDialog.6"); //$NON-NLS-1$
    private static final String titleFormat = Messages.getString("SwvAddExpTraceDialog.7"); //$NON-NLS-1$
    private static final String traceTypeLabel = Messages.getString("SwvAddExpTraceDialog.8"); //$NON-NLS-1$
    private static final String traceTypeTip = Messages.getString("SwvAddExpTraceDialog.9"); //$NON-NLS-1$

    private static final String DIALOG_SECTION = "AddExpressionDialog"; //$NON-NLS-1$

    /**
     * Index of each field in getValues(); -1 means the current layout has no such field.
     */
    private int expressionID, traceTypeID, accessTypeID, formatStringID, traceFlagID;
    private static final int FLAG_NO_TRACE = 1;
    private static final int FLAG_NORMAL = 2;
    private static final int FLAG_TRACE_ONLY = 4;

    /**
     * Append expression to base title.
     *
     * @param base
     *        base title string
     * @param expression
     * @return extended title
     */
    private static String getTitle(String base, String expression) {
        // A blank expression adds nothing to the title; any other expression is added in
        // parentheses.
        if (expression == null || expression.trim().length() == 0) {
            expression = new String();
        } else {
            expression = "(" + expression + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return String.format(titleFormat, base, expression);
    }

    /**
     * Create instance of dialog to add new expression.
     *
     * @param parentShell
     * @param description
     *            title string
     * @param expression
     *            optional initial expression to insert.
     */
    public SwvAddExpressionDialog(Shell parentShell, String description, String expression) {
        super(parentShell, getTitle(description, expression), message);
        // The plain constructor always offers trace settings, because it uses FLAG_NORMAL.
        setData(getDialogData(expression, FLAG_NORMAL));
    }

    /**
     * Create instance of dialog to add new exception trace expression.
     *
     * @param parentShell
     * @param description
     * @param expression
     * @param noTrace
     */
    public SwvAddExpressionDialog(Shell parentShell, String description, String expression, boolean noTrace) {
        super(parentShell, getTitle(description, expression), message);
        setData(getDialogData(expression, noTrace ? FLAG_NO_TRACE : FLAG_NORMAL));
    }

    /**
     * Create instance of dialog to change exception trace expression settings.
     *
     * @param parentShell
     * @param description
     * @param item
     *            expression to modify.
     */
    public SwvAddExpressionDialog(Shell parentShell, String description, SwvExpressionItem item) {
        super(parentShell, getTitle(description, item.getExpression()), message);
        // When editing an existing item only the trace fields appear, so getExpression and
        // getFormatString would index with -1.
        setData(getDialogData(item.getExpression(), FLAG_TRACE_ONLY));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        return super.createDialogArea(parent);
    }

    /**
     * Extract user selected access type from dialog.
     *
     * @return SWV_ACCESS_TYPE_*
     */
    public byte getAccessType() {
        // Only valid in layouts that have the access combo; in the no-trace layout accessTypeID is
        // -1.
        String[] values = super.getValues();
        String accessTypeName = values[accessTypeID];
        return SwvExpressionItem.mapAccessTypeNames(accessTypeName);
    }

    /**
     * Initialize dialog gadgets.
     *
     * @param initialExpression
     *            expression to insert in expression field.
     * @param flag
     *            determines which fields to insert into dialog.
     * @return list of dialog gadgets.
     */
    private GadgetData[] getDialogData(String initialExpression, int flag) {
        String[] traceTypes = SwvExpressionItem.getTraceTypeNames();
        String[] accessTypes = SwvExpressionItem.getAccessTypeNames();
        GadgetGroup basicGroup = new GadgetGroup(Messages.getString("SwvAddExpressionDialog.0")); //$NON-NLS-1$
        // An unknown flag leaves this null and all ids unchanged; loadSettings then receives null.
        GadgetData[] gadgetData = null;
        switch (flag) {
        case FLAG_NO_TRACE:
            // create expression and format fields only.
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            String defaultFormatString = store.getString(ISwvConstants.P_DEFAULT_EXPRESSION_FORMAT);
            gadgetData = new GadgetData[2];
            // SWT.BORDER is the style passed for every combo and text field in this dialog.
            gadgetData[0] = new GadgetCombo(SWT.BORDER, expressionLabel, expressionTip, new String[] {},
                    initialExpression);
            gadgetData[1] = new GadgetText(SWT.BORDER, formatLabel, formatTip, defaultFormatString);
            expressionID = 0;
            formatStringID = 1;
            traceFlagID = -1;
            traceTypeID = -1;
            accessTypeID = -1;
            break;

        case FLAG_NORMAL:
            // create expression, format and expression trace fields.
            store = Activator.getDefault().getPreferenceStore();
            defaultFormatString = store.getString(ISwvConstants.P_DEFAULT_EXPRESSION_FORMAT);
            // The indices must match the ids set below: the checkbox is at 2, its group at 3, and
            // the trace and access combos at 4 and 5.
            gadgetData = new GadgetData[7];
            gadgetData[0] = new GadgetCombo(SWT.BORDER, expressionLabel, expressionTip, new String[] {},
                    initialExpression);
            gadgetData[1] = new GadgetText(SWT.BORDER, formatLabel, formatTip, defaultFormatString); 
            // The checkbox enables basicGroup; the trace combos follow it in the array, and the
            // empty group at 6 closes it.
            gadgetData[2] = new GroupCheckbox(Messages.getString("SwvAddExpressionDialog.1"), basicGroup); 
            gadgetData[3] = basicGroup;
            gadgetData[4] = new GadgetCombo(SWT.BORDER, traceTypeLabel, traceTypeTip, traceTypes,
                    traceTypes[0]);
            gadgetData[5] = new GadgetCombo(SWT.BORDER, accessTypeLabel, accessTypeTip, accessTypes,
                    accessTypes[0]);
            gadgetData[6] = new GadgetGroup();
            expressionID = 0;
            formatStringID = 1;
            traceFlagID = 2;
            traceTypeID = 4;
            accessTypeID = 5;
            break;

        case FLAG_TRACE_ONLY:
            // create only expression trace field list.
            gadgetData = new GadgetData[2];
            gadgetData[0] = new GadgetCombo(SWT.BORDER, traceTypeLabel, traceTypeTip, traceTypes,
                    traceTypes[0]);
            gadgetData[1] = new GadgetCombo(SWT.BORDER, accessTypeLabel, accessTypeTip, accessTypes,
                    accessTypes[0]);
            expressionID = -1;
            formatStringID = -1;
            traceFlagID = -1;
            traceTypeID = 0;
            accessTypeID = 1;
            break;

        default:
            break;
        }

        // load previously saved values.
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // The section is null until the first OK, so loadSettings must handle a missing section.
        IDialogSettings section = settings.getSection(DIALOG_SECTION);
        loadSettings(section, gadgetData);
        return gadgetData;
    }

    /**
     * Extract user specified expression from dialog.
     *
     * @return expression string
     */
    public String getExpression() {
        String[] values = super.getValues();
        // Throws if this layout has no expression field, because expressionID is then -1.
        return values[expressionID];
    }

    /**
     * Extract user specified format string from dialog.
     *
     * @return format string
     */
    public String getFormatString() {
        String[] values = super.getValues();
        return values[formatStringID];
    }

    /**
     * Extract user specified state of the trace flag checkbox.
     *
     * @return state of the checkbox, or <code>false</code> if the dialog has no such checkbox
     */
    public boolean getTraceFlag() {
        if (traceFlagID == -1) {
            return false;
        }
        String[] values = super.getValues();
        // Checkbox values come back as the text "true" or "false".
        return Boolean.parseBoolean(values[traceFlagID]);
    }

    /**
     * Extract user selected expression type.
     *
     * @return SWV_EXCEPTION_TRACE_TYPE_*
     */
    public byte getTraceType() {
        // Only valid in layouts that show the trace-type combo.
        String[] values = super.getValues();
        String traceTypeName = values[traceTypeID];
        return SwvExpressionItem.mapTraceTypeNames(traceTypeName);
    }

    /**
     * Open dialog.
     *
     * @return <code>OK</code> or <code>Cancel</code>
     */
    @Override
    public int open() {
        int rslt = super.open();
        // Values are saved only on OK; cancelling leaves the previous saved settings in place.
        if (rslt == OK) {
            // save current values to persistent storage
            IDialogSettings settings = Activator.getDefault().getDialogSettings();
            IDialogSettings section = settings.getSection(DIALOG_SECTION);
            // The section is created on first save, so the next dialog starts with the values
            // entered now.
            if (section == null) {
                section = settings.addNewSection(DIALOG_SECTION);
            }
            storeSettings(section, getData());
        }
        return rslt;
    }
}
