/*
 * Supplies a profile data group's performance counters as table rows. The group is remembered when
 * the input changes and kept when the new input is not a group. With no group yet, the table gets
 * no rows.
 */
package com.fenvavio.swv.views.profile;

import com.fenvavio.swv.views.profile.model.SwvProfileDataGroup;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SwvPerfCounterContentProvider implements
		IStructuredContentProvider {
    
    SwvProfileDataGroup group;


	public void dispose() {}

	public Object[] getElements(Object inputElement) {
        if (group != null) {
            return group.performanceCounters;
        }
        return new Object[] {};
	}

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if (newInput instanceof SwvProfileDataGroup) {
            group = (SwvProfileDataGroup)newInput;
        }
    }

}
