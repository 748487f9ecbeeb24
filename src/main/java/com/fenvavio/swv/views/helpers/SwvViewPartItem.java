/*
 * Keeps one SWV view part together with its tab, toolbar manager, saved memento and active and
 * info-view flags. The name and image name are copied from the part when the item is built, so
 * later title or icon changes in the part do not show here. The other fields stay null or false
 * until their setters run.
 */
package com.fenvavio.swv.views.helpers;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.ui.IMemento;

/**
 * Item holder for SWV ViewParts
 */
public class SwvViewPartItem {
	
    // Fields
	private boolean active;
	private String imageName;
    private boolean isInfoView;
	private IMemento memento;
	private String name;
	private AbstractSwvViewPart part;
	private CTabItem tabItem;
	private ToolBarManager toolbarManager;
	
	// Constructor
	public SwvViewPartItem (AbstractSwvViewPart part) {
	    super();
	    this.part = part;
	    this.name = part.getTitle();
	    this.imageName = part.getIconName();
	}

	// Methods
	public String getImageName() {
		return imageName;
	}

	public IMemento getMemento() {
		return memento;
	}

	public String getName() {
		return name;
	}

	public AbstractSwvViewPart getPart() {
		return part;
	}

	public CTabItem getTabItem() {
		return tabItem;
	}

	public ToolBarManager getToolbarManager() {
		return toolbarManager;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isInfoView() {
		return isInfoView;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setInfoView(boolean isInfoView) {
		this.isInfoView = isInfoView;
	}

	public void setMemento(IMemento memento) {
		this.memento = memento;
	}

	public void setTabItem(CTabItem tabItem) {
		this.tabItem = tabItem;
	}

	public void setToolbarManager(ToolBarManager toolbarManager) {
		this.toolbarManager = toolbarManager;
	}
}
