/*
 * Toolbar drop-down that owns the list of trace item records and rebuilds its menu of checkbox
 * entries each time the menu opens. The checked flags on those shared records mark the active
 * trace; entries read them through getConfiguredAction and clear them through terminateAction.
 * Pressing the button itself stops the checked trace, or tells the user to pick one when none is
 * checked. The first image set becomes the base image that is restored after a trace stops.
 */
package com.fenvavio.swv.views.master;

import com.fenvavio.swv.views.helpers.AbstractSwvViewParent;
import com.fenvavio.swv.views.helpers.SwvViewPartItem;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class SwvConfigureDropdownAction extends Action implements IMenuCreator {

	private Menu fMenu;

	private ArrayList<SwvConfigureActionInfo> actions;
	private AbstractSwvViewParent parent;
	private ImageDescriptor baseImage;

	public SwvConfigureDropdownAction(AbstractSwvViewParent parent, String text) {
		super(text);
		this.parent = parent;
		setMenuCreator(this);
		actions = new ArrayList<SwvConfigureActionInfo>();
	}

	protected void addActionToMenu(Menu parent, Action action) {
		ActionContributionItem item= new ActionContributionItem(action);
		item.fill(parent, -1);
	}

	public void addItem(SwvViewPartItem item) {
		SwvConfigureActionInfo action = new SwvConfigureActionInfo(item);
		actions.add(action);
	}

	/**
	 * Only disposes the menu widget; the list of items is kept.
	 */
	void clear() {
		dispose();
	}

	public void dispose() {
		if (fMenu != null) {
			fMenu.dispose();
			fMenu= null;
		}
	}

	/**
	 * Returns the first checked item, or null when none is checked.
	 */
	public SwvConfigureActionInfo getConfiguredAction() {
		for (SwvConfigureActionInfo current : actions) {
			if (current.checked) {
				return current;
			}
		}

		return null;
	}

	public Menu getMenu(Control parent) {
		// The old menu is disposed before a new one is built, so reopening does not keep stale
		// widgets and the entries show the current checked flags.
		if (fMenu != null) {
			fMenu.dispose();
		}

		fMenu= new Menu(parent);

		// Entries are numbered from 1 in list order, which sets their mnemonic digits.
		int i = 1;
		for (SwvConfigureActionInfo current : actions) {
			Action currentAction = new SwvConfigureAction(this, current, i++, baseImage);
			currentAction.setChecked(current.checked);
			currentAction.setImageDescriptor(current.image);

			addActionToMenu(fMenu, currentAction);
		}

		return fMenu;
	}

	/**
	 * No cascading menu is offered when this action is placed inside another menu.
	 */
	public Menu getMenu(Menu parent) {
		return null;
	}

	public AbstractSwvViewParent getViewParent() {
		return parent;
	}

	public void run() {
		boolean actioned = false;
		for (SwvConfigureActionInfo current : actions) {
			if (current.checked) {
				actioned = true;
				// Each checked item asks for confirmation on its own, and refusing leaves that
				// item checked.
				terminateAction(current);
			}
		}

		if (!actioned) {
			// The button was pressed, although no item is configured
			Reporter.showMessageBox(getText(), "Select an item to configure from the drop-down list", 3);
		}
	}

	@Override
	public void setImageDescriptor(ImageDescriptor newImage) {
		// Only the first image is kept as the base, so icons later set for a checked item never
		// replace the fallback.
		if (baseImage == null) {
			baseImage = newImage;
		}
		super.setImageDescriptor(newImage);
	}

	/**
	 * Stops every item's part without asking, clears all check marks and restores the base image
	 * if one was recorded.
	 */
	public void terminate() {
		for (SwvConfigureActionInfo current : actions) {
			current.part.traceTerminate();
			current.checked = false;
		}

		if (baseImage != null) {
			this.setImageDescriptor(baseImage);
		}
	}

	/**
	 * Asks the user first; on refusal the item stays checked and false is returned, so callers
	 * keep the current state. On consent the item's part stops tracing, as in terminate().
	 */
	public boolean terminateAction(SwvConfigureActionInfo current) {
		boolean terminated = false;

		if (Reporter.showMessageBox(getText(), String.format("Terminate %s?", current.getItem().getName()), 1)) {
			current.part.traceTerminate();
			current.checked = false;
			this.setImageDescriptor(baseImage);
			terminated = true;
		}

		return terminated;
	}
}
