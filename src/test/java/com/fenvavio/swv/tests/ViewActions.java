package com.fenvavio.swv.tests;

import static org.junit.jupiter.api.Assertions.fail;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/** Opens views and runs their toolbar actions the way a user does, on the UI thread. */
public class ViewActions {

	@SuppressWarnings("unchecked")
	public static <T extends IViewPart> T show(String id) throws Exception {
		return TestApplication.ui(() -> (T) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(id));
	}

	public static void hide(IViewPart view) throws Exception {
		TestApplication.ui(() -> {
			view.getSite().getPage().hideView(view);
			return null;
		});
	}

	/** Runs the toolbar action of the view with that text. */
	public static void run(IViewPart view, String text) throws Exception {
		TestApplication.ui(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (item instanceof ActionContributionItem action && text.equals(action.getAction().getText())) {
					action.getAction().run();
					return null;
				}
			}
			return fail("No action " + text); //$NON-NLS-1$
		});
	}
}
