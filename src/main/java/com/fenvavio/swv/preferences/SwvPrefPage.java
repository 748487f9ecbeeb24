/*
 * Preference page that edits the plugin's preference store through JFace field editors laid out in
 * a grid. The constructor binds the store and shows the plugin ID and bundle version as the page
 * description. createFieldEditors adds integer editors, most with a valid range, then boolean
 * editors. The page works on keys whose defaults PreferenceInitializer sets, but some of those
 * keys, such as exception trace and status pane flags, have no editor here.
 */
package com.fenvavio.swv.preferences;

import com.fenvavio.swv.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SwvPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public SwvPrefPage() {
        super(GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        // The manifest's Bundle-Version header is read; if it is absent the description shows "v
        // null".
        String version = Activator.getDefault().getBundle().getHeaders().get("Bundle-Version"); //$NON-NLS-1$
        String plugin = Activator.getDefault().getPluginID();
        setDescription(plugin + " v" + version); //$NON-NLS-1$
    }

    @Override
    public void createFieldEditors() {
        // Refresh values below 500 are rejected by the editor, which makes the page invalid until
        // the value is corrected.
        int minSize = 500;
        int maxSize = Integer.MAX_VALUE;
        int minBufferSize = 16;
        IntegerFieldEditor intFieldEditor = new IntegerFieldEditor(ISwvConstants.P_REFRESH_RATE,
                Messages.getString("SwvPrefPage.0"), getFieldEditorParent()); //$NON-NLS-1$
        intFieldEditor.setValidRange(minSize, maxSize);
        addField(intFieldEditor);

        // No range is set here, so only the editor's own default range applies to the CPI sample
        // count.
        intFieldEditor = new IntegerFieldEditor(ISwvConstants.P_CPI_MAX_SAMPLE,
                Messages.getString("SwvPrefPage.4"), getFieldEditorParent()); //$NON-NLS-1$
        addField(intFieldEditor);

        // Each capture size must be at least 16; the same minimum and maximum are reused for the
        // three capture editors.
        intFieldEditor = new IntegerFieldEditor(ISwvConstants.P_HOST_STRINGS_CAPTURE_SIZE,
                Messages.getString("SwvPrefPage.8"), getFieldEditorParent()); //$NON-NLS-1$
        intFieldEditor.setValidRange(minBufferSize, maxSize);
        addField(intFieldEditor);

        intFieldEditor = new IntegerFieldEditor(ISwvConstants.P_EXP_TRACE_CAPTURE_SIZE,
                Messages.getString("SwvPrefPage.9"), getFieldEditorParent()); //$NON-NLS-1$
        intFieldEditor.setValidRange(minBufferSize, maxSize);
        addField(intFieldEditor);

        intFieldEditor = new IntegerFieldEditor(ISwvConstants.P_INTERRUPTS_CAPTURE_SIZE,
                Messages.getString("SwvPrefPage.10"), getFieldEditorParent()); //$NON-NLS-1$
        intFieldEditor.setValidRange(minBufferSize, maxSize);
        addField(intFieldEditor);

        // The boolean editors need no range; their labels come from message bundle keys.
        addField(new BooleanFieldEditor(ISwvConstants.P_TIMESTAMPS, Messages.getString("SwvPrefPage.7"), //$NON-NLS-1$
                getFieldEditorParent()));

        addField(new BooleanFieldEditor(ISwvConstants.P_SMART_FORMAT, Messages.getString("SwvPrefPage.6"), //$NON-NLS-1$
                getFieldEditorParent()));
    }

    /**
     * Nothing to set up here, because the constructor already binds the preference store.
     */
    @Override
    public void init(IWorkbench workbench) {
    }
}
