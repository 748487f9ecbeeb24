/*
 * Holds the root of a three-level profiling model, with the header owning data groups and each
 * group owning per-function items. A refresh runs in two passes: preFixup lets every item record
 * its previous sample counts, then, once totalSamples is set on the header, postFixup copies that
 * total down to each group and on to its items and ORs together the status bits they return.
 * getData flattens the items of all groups into one array for tables, and getDefault lazily
 * creates one shared instance that dispose clears.
 */
package com.fenvavio.swv.views.profile.model;

import com.fenvavio.swv.model.SwvDataModel;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SwvProfileHeader extends SwvDataModel {

	static SwvProfileHeader instance = null;
	public static final int TOTAL_SAMPLES = 1;

	/**
	 * Creates the shared header on first use; after dispose resets the field, the next call builds
	 * a fresh, empty header.
	 */
	public static SwvProfileHeader getDefault() {
		if(instance == null) {
			instance = new SwvProfileHeader();
		}
		return instance;
	}

	public byte count;
	public byte numLost;
	public byte coverage;
	public byte overlapped;
	public long totalSamples;

	// derived values
	int status = 0;
	
	public SwvProfileHeader() {

	}

	public void dispose() {
		instance = null;
		
	}
	
    @Override
    /** Format this model into a string
     * @param column The column item to be formatted.
     */
    public String format(int column) {
    	StringBuilder sb = new StringBuilder(256);
    	// Column 0 gives a comma-joined dump of the counters, TOTAL_SAMPLES gives the total alone,
    	// and any other column returns an empty string.
    	switch(column) {
    	case 0: 
    		sb.append(getClass().getName() + ":");
    		sb.append(count);
    		sb.append(',');
    		sb.append(numLost);
    		sb.append(',');
    		sb.append(coverage);
    		sb.append(',');
    		sb.append(totalSamples);
    		break;
    	case SwvProfileHeader.TOTAL_SAMPLES:
    		sb.append(totalSamples);
    		break;
    	} //end switch
    	
    	return sb.toString();
    }
    
    @Override
    /** Get the data for this dataItem
     * Used to bind data to trees and tables
     * @return The data that constitutes this model.
     */
    public Object[] getData() {
    	// Items are gathered in group order, then child order; children of other types are
    	// skipped, and an empty tree yields a zero-length array.
    	ArrayList<SwvDataModel> functions = new ArrayList<SwvDataModel>();
		SwvDataModel[] grps = getChildren();
    	for(int k = 0 ; k < grps.length; k++) {
    		if(grps[k] instanceof SwvProfileDataGroup) {
    			SwvProfileDataGroup group = (SwvProfileDataGroup) grps[k];
    			SwvDataModel f[] = group.getChildren();
    			for(int r = 0 ; r < f.length; r++) {
    				if(f[r] instanceof SwvProfileDataItem) {
    					functions.add(f[r]);
    				}
    			}
    		}
    	}
    	SwvProfileDataItem items[] = new SwvProfileDataItem[functions.size()];
    	functions.toArray(items);
    	return items;
    }

    public int getStatus() {
    	return this.status;
    }
    
    /**
     * Get the data group at the given index, creating one if needed
     * @param index
     */
    public SwvProfileDataGroup getDataGroup(int index) {
    	SwvProfileDataGroup pdg = null;
    	SwvDataModel dm[] = getChildren();
    	// With no groups yet, one is created first, so index 0 resolves to it.
    	if(dm.length == 0) {
    		newDataGroup();
    		// recalculate the children
    		dm = getChildren();
    	}
    	// An out-of-range index appends a single group rather than filling gaps: asking for index
    	// 5 with two groups returns a new third group.
    	if(index >= dm.length) {
    		pdg = newDataGroup();
    	} else {
    		pdg = (SwvProfileDataGroup) dm[index];
    	}
    	return pdg;
    }
	
	private SwvProfileDataGroup newDataGroup() {
		SwvProfileDataGroup pdg = new SwvProfileDataGroup();
		addChild(pdg);
		return pdg; 
	}

	@Override
	public void initialize() {
		super.initialize();
		this.count = 0;
		this.numLost = 0;
		this.coverage = 0;
		this.overlapped = 0;
		this.totalSamples = 0;
		status = 0;
	}
	
	/**
	 * Must run before fresh counts are written, so that items keep the old values that postFixup
	 * subtracts for period percentages.
	 */
	@Override
	public int preFixup() {
		status = 0;
		SwvDataModel dm[] = getChildren();
    	for(int k = 0 ; k < dm.length; k++) {
    		if(dm[k] instanceof SwvProfileDataGroup) {
    			SwvProfileDataGroup pdg = (SwvProfileDataGroup) dm[k];
				status |= pdg.preFixup();
    		}
    	}
		return status;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvavio.swv.model.SwvDataModel#postFixup()
	 */
	@Override
	public int postFixup() {
		status = 0;
		SwvDataModel dm[] = getChildren();
    	for(int k = 0 ; k < dm.length; k++) {
    		if(dm[k] instanceof SwvProfileDataGroup) {
    			SwvProfileDataGroup pdg = (SwvProfileDataGroup) dm[k];
    			// The total must be set before the group's postFixup, because the group hands it
    			// to each item as the percentage divisor.
    			pdg.totalSamples = this.totalSamples;
				status |= pdg.postFixup();				
    		}
    	}
		return status;
	}
    
    public void reportError(String title, String msg) {
		// asyncExec runs the dialog on the UI thread, so this can be called from a capture thread.
		Display.getDefault().asyncExec(
				new Runnable() {
					@Override
					public void run() {
						final Shell shell = PlatformUI
								.getWorkbench().getDisplay().getActiveShell();
						MessageDialog.openError(shell, title, msg);
					}
				});
	}
}
