/*
 * Mutable holder describing one table column: header, tip, relative width weight, type code,
 * visibility and editability. The label provider and editing support are left null by both
 * constructors and must be assigned by the caller.
 */
package com.fenvavio.swv.views.helpers;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;

public class SwvColumnInfo {

	public String header;
	public boolean show;
	public String tip;
	public int weight;
	public int columnType;
	public boolean editable;
	public ColumnLabelProvider labelProvider;
	public EditingSupport editingSupport;
	
	/**
	 * This form makes the column not editable.
	 */
	public SwvColumnInfo( String header, int columnType, int weight , boolean show, String tip) {
		this(header,columnType, weight , show, tip,false);
	}
	
	public SwvColumnInfo( String header, int columnType, int weight , boolean show, String tip, boolean editable) {
		this.header = header;
		this.columnType = columnType;
		this.weight = weight;
		this.show = show;
		this.tip = tip;
		this.editable = editable;
	}

}
