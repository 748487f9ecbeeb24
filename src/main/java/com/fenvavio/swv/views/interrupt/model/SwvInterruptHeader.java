/*
 * Root of the interrupt model tree: it owns SwvInterruptDataGroup children, which in turn hold
 * SwvInterruptDataItem leaves, and getDefault hands out one shared instance created on first use.
 * getDataGroup finds or appends groups as data arrives, and getData flattens the items of every
 * group into one array. postFixup pushes totalSamples into each group, which passes it on to its
 * items, and ORs the groups' results into status for getStatus. initialize clears the packet
 * counters and that status.
 */
package com.fenvavio.swv.views.interrupt.model;

import com.fenvavio.swv.model.SwvDataModel;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Header class specific for retaining data headers.
 * 
 */
public class SwvInterruptHeader extends SwvDataModel {
	public byte numLost = 0; //number of lost samples
	public byte count = 0; // number of records in the packet
	public byte flags = 0; //flags describing packet
	public long totalSamples = 0;

	/**
	 * SwvInterruptDataGroup.postFixup tests its lost byte against FlagSleepIncluded and turns it
	 * into status bit 1.
	 */
	public final static int FlagPreemptIncluded = 1; //status flag for adjusting flags
	public final static int FlagOverheadIncluded = 2;
	public final static int FlagSleepIncluded = 4;

	public static SwvInterruptHeader instance = null;
	public static SwvInterruptHeader getDefault() {
		if (instance == null)
			instance = new SwvInterruptHeader();
		return instance;
	}

	/**
	 * Only clears the shared reference, so the next getDefault builds a new, empty header.
	 */
	public void dispose() {
		instance = null;
	}
	public final static int TOTAL_SAMPLES = 1;
	int status = 0;

	@Override
	public String format(int what) {
		final StringBuilder sb = new StringBuilder();
		switch (what) {
		// Only TOTAL_SAMPLES produces text; any other id gives an empty string.
		case TOTAL_SAMPLES:
			sb.append(totalSamples);
			break;
		}
		return sb.toString();
	}

	@Override
	public SwvDataModel[] getData() {
		ArrayList<SwvDataModel> kids = new ArrayList<SwvDataModel>();
		SwvDataModel[] groups = getChildren();
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] instanceof SwvInterruptDataGroup) {
				SwvDataModel[] stuff = groups[i].getChildren();
				for (int j = 0; j < stuff.length; j++) {
					if (stuff[j] instanceof SwvInterruptDataItem) {
						kids.add(stuff[j]);
					}
				}
			}
		}
		// The array's runtime type is SwvInterruptDataItem[], in group order and then child order.
		SwvInterruptDataItem[] data = new SwvInterruptDataItem[kids.size()];
		kids.toArray(data);
		return data;
	}

	/**
	 * get the data group at the specified interval. If that data group isn't found, then a new 
	 * one is created, added as a child and returned
	 * @param index position of the data group
	 * @return the data group
	 */
	public SwvInterruptDataGroup getDataGroup(int index) {
		SwvInterruptDataGroup data = null;
		SwvDataModel[] kids = getChildren();
		// An empty header first gets a group at position 0; an index past the end then appends
		// just one group rather than filling up to it, so index 3 on an empty header creates two
		// groups and returns the one at position 1.
		if (kids.length == 0) {
			newDataGroup();
			kids = getChildren();
		}
		if (index >= kids.length) {
			data = newDataGroup();
		} else {
			data = (SwvInterruptDataGroup) kids[index];
		}
		return data;
	}

	public int getStatus() {
		return this.status;
	}

	@Override
	public void initialize() {
		super.initialize();
		count = 0;
		numLost = 0;
		this.flags = 0;
		totalSamples = 0;
		this.status = 0;
	}

	private SwvInterruptDataGroup newDataGroup() {
		SwvInterruptDataGroup data = new SwvInterruptDataGroup();
		addChild(data);
		return data;
	}

	@Override
	public int postFixup() {
		// Reset on every pass, so status reflects only the flags found in this pass.
		status = 0;
		SwvDataModel[] kids = getChildren();
		for (int i = 0; i < kids.length; i++) {
			if (kids[i] instanceof SwvInterruptDataGroup) {
				SwvInterruptDataGroup data = (SwvInterruptDataGroup) kids[i];
				data.totalCount = totalSamples;
				status |= data.postFixup();
			}
		}
		return status;
	}

	@Override
	public int preFixup() {
		status = 0;
		SwvDataModel[] kids = getChildren();
		for (int i = 0; i < kids.length; i++) {
			if (kids[i] instanceof SwvInterruptDataGroup) {
				SwvInterruptDataGroup data = (SwvInterruptDataGroup) kids[i];
				this.status |= data.preFixup();
			}
		}
		return status;
	}

	public void reportError(final String title, final String msg) {
		// syncExec runs the dialog on the UI thread and blocks the calling thread until the
		// dialog's code returns.
		Display.getDefault().syncExec(new Runnable() {
			@Override
            public void run() {
				Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();

				MessageDialog.openError(shell, title, msg);
			}
		});
	}
}
