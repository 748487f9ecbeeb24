package com.fenvavio.debugmgr;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tabs of an SWV debug session's launch configuration: just the main tab.
 */
public class CRTLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// One tab for every launch mode; it holds every setting the delegate reads.
		setTabs(new ILaunchConfigurationTab[] { new CRTLaunchTab() });
	}
}
