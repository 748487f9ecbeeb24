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
	 * The what argument sets show; this form makes the column not editable.
	 */
	public SwvColumnInfo( String header, int columnType, int weight , boolean what, String tip) {
		this(header,columnType, weight , what, tip,false);
	}
	
	public SwvColumnInfo( String header, int columnType, int weight , boolean what, String tip, boolean editable) {
		this.header = header;
		this.columnType = columnType;
		this.weight = weight;
		this.show = what;
		this.tip = tip;
		this.editable = editable;
	}

}
