/*
 * Labels performance-counter rows. Column 0 shows the counter name, any other column shows its
 * formatted value, and every column uses the counter's tip as its tooltip. Non-counter elements
 * get null.
 */
package com.fenvavio.swv.views.profile;

import com.fenvavio.swv.views.profile.model.SwvProfileDataGroup;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class SwvPerfCounterLabelProvider extends ColumnLabelProvider {

    /**
     * Column index given at construction, used only to tell the name column (0) from the value
     * columns.
     */
    private int type;
    
    public SwvPerfCounterLabelProvider(int columnIndex) {
        super();
        type = columnIndex;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof SwvProfileDataGroup.SwvPerfCounter) {
            SwvProfileDataGroup.SwvPerfCounter pc = (SwvProfileDataGroup.SwvPerfCounter)element;
            if (type == 0) {
                return pc.name;
            }
            return pc.format();
        }
        return null;
    }

    @Override
    public String getToolTipText(Object element) {
        if (element instanceof SwvProfileDataGroup.SwvPerfCounter) {
            SwvProfileDataGroup.SwvPerfCounter pc = (SwvProfileDataGroup.SwvPerfCounter)element;
            return pc.tip;
        }
        return null;
    }
    
    public int getType() {
        return type;
    }

}
