package com.fenvavio.swv.views.profile.model;

import com.fenvavio.swv.model.SwvDataModel;

public class SwvProfileDataGroup extends SwvDataModel {
	public byte index;
	public short rows;
	public byte cpiBytes;
	public byte lost;
	public int unknownCount;
	public int unknownAddress;
	public double currentTime;
	public long totalSamples;
	
	// performance counters
    public class SwvPerfCounter {
    	public String name;	
    	public String tip;
    	public double value;
    	public boolean formatAsTime;
    	
    	SwvPerfCounter(String name, String tip, double value, boolean formatAsTime) {
    		this.name = name;
    		this.tip = tip;
    		this.value = value;
    		this.formatAsTime = formatAsTime;
    	}

    	public String format() {
    		if(formatAsTime) {
    			return swvFormatter.formatNanos(value);    		
    		} else {
    			return swvFormatter.formatNumber(value);	    			
    		}
    	}

    }
    
    /**
     * Eight counters in fixed order; only the first is shown as a time, the rest as plain numbers.
     */
    public SwvPerfCounter performanceCounters[] = {
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.0"), Messages.getString("SwvProfileDataGroup.1"), 0, true), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.2"), Messages.getString("SwvProfileDataGroup.3"), 0, false), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.4"), Messages.getString("SwvProfileDataGroup.5"), 0, false), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.6"), Messages.getString("SwvProfileDataGroup.7"), 0, false), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.8"), Messages.getString("SwvProfileDataGroup.9"), 0, false), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.10"), Messages.getString("SwvProfileDataGroup.11"), 0, false), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.12"), Messages.getString("SwvProfileDataGroup.13"), 0, false), //$NON-NLS-1$ //$NON-NLS-2$
    		new SwvPerfCounter(Messages.getString("SwvProfileDataGroup.14"), Messages.getString("SwvProfileDataGroup.15"), 0, false) //$NON-NLS-1$ //$NON-NLS-2$
    	};

	@Override
    /** Get the data for this dataItem
     * Used to bind data to trees and tables
     * @return The data that constitutes this model.
     */
    public Object[] getData() {
    	return null;
    }


    @Override
	/** Format this model into a string
	 * @param column The column item to be formatted.
	 * 			All the fields are formatted in a simple comma separated manner, whatever the column.
	 */
    public String format(int column) {
    	// Every field except totalSamples is written, whatever the column, and the text always
    	// ends with a trailing comma.
    	StringBuilder sb = new StringBuilder(256);
    	sb.append(getClass().getName() + ":"); //$NON-NLS-1$
    	sb.append("index="); //$NON-NLS-1$
    	sb.append(index);
    	sb.append(',');

    	sb.append("rows="); //$NON-NLS-1$
    	sb.append(rows);
    	sb.append(',');

    	sb.append("cpiBytes="); //$NON-NLS-1$
    	sb.append(cpiBytes);
    	sb.append(',');

    	sb.append("lost="); //$NON-NLS-1$
    	sb.append(this.lost);
    	sb.append(',');

    	sb.append("unknownCount="); //$NON-NLS-1$
    	sb.append(unknownCount);
    	sb.append(',');

    	sb.append("unknownAddress="); //$NON-NLS-1$
    	sb.append(unknownAddress);
    	sb.append(',');

    	sb.append("currentTime="); //$NON-NLS-1$
    	sb.append(currentTime);
    	sb.append(',');

    	return sb.toString();
    }

    @Override
	public int preFixup() {
		int stat = 0;
		SwvDataModel dm[] = getChildren();
		for(int k = 0 ; k < dm.length; k++) {
			if(dm[k] instanceof SwvProfileDataItem) {
				SwvProfileDataItem pdi = (SwvProfileDataItem) dm[k];
				// Status bits from every item are OR-ed, so one nonzero result from any child
				// shows in the group's result.
				stat |= pdi.preFixup();
	    }
			
		}
		return stat;
	}

    @Override
	public int postFixup() {
		int stat = 0;
		SwvDataModel dm[] = getChildren();
		for(int k = 0 ; k < dm.length; k++) {
			if(dm[k] instanceof SwvProfileDataItem) {
				SwvProfileDataItem pdi = (SwvProfileDataItem) dm[k];
				// The group's total is pushed into each item before its postFixup, because the
				// item's percentages divide by totalSamples.
				pdi.totalSamples = this.totalSamples;
				stat |= pdi.postFixup();
			}
		}
		// Bits 0x04 and 0x08 of lost are folded into status bits 0x01 and 0x02, so a caller can
		// tell which kind of data was lost from the returned status alone.
		if((lost & 0x04) != 0) stat |= 0x01; 	// function profiler lost data
		if((lost & 0x08) != 0) stat |= 0x02; 	// coverage lost data
		return stat;
	}

	public SwvProfileDataItem getDataItem(String name) {
		SwvDataModel dm[] = getChildren();
		for(int k = 0 ; k < dm.length; k++) {
			// This cast assumes every child is a SwvProfileDataItem and that rawFunctionName is
			// set; preFixup and postFixup instead skip children of other types.
			SwvProfileDataItem pdi = (SwvProfileDataItem) dm[k];
			if(pdi.rawFunctionName.equals(name))
					return pdi;
		}
		//
		// Create a new one and return it
		SwvProfileDataItem pdi = new SwvProfileDataItem();
		addChild(pdi);
		return pdi;
	}

}
