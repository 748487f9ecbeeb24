/*
 * Holds one host string entry, with its text, type, color, register, index and time fields, and
 * turns it into table cells by column index. The TEXT to TIME constants choose which field format
 * returns. The same indices drive sorting, where isSortable admits the same two columns that
 * compareTo orders. The COLOR_ and SEV_ byte constants name the values from 0 to 7, with
 * NUM_COLORS and NUM_SEVERITY giving their counts.
 */
package com.fenvavio.swv.views.hoststrings.model;

import com.fenvavio.swv.model.SwvDataModel;

@SuppressWarnings("nls")
public class SwvHostStringItem extends SwvDataModel
{
	public String text;
	public byte type;
	public byte color;
	public byte reg;
	public byte index;
	/**
	 * Written with swvFormatter.formatNanos when the TIME column is formatted, and compared with
	 * Double.compare when sorting.
	 */
	public double time;
	
	public static final byte
		COLOR_DEFAULT = 0,
		COLOR_BLACK = 1,
		COLOR_RED = 2,
		COLOR_GREEN = 3,
		COLOR_BLUE = 4,
		COLOR_PURPLE = 5,
		COLOR_BROWN = 6,
		COLOR_GRAY = 7;
	/**
	 * Count of the COLOR_ values above, which run from 0 through 7.
	 */
	public static final int NUM_COLORS = 8;
	
	public static final byte
		SEV_DEFAULT = 0,
		SEV_NOTE = 1,
		SEV_WARNING = 2,
		SEV_ERROR = 3,
		SEV_MATCHED_SET_UNKNOWN = 4,
		SEV_MATCHED_SET = 5,
		SEV_MATCHED_SET_UNMATCHED = 6,
		SEV_MATCHED_SET_2ND_UNMATCHED = 7;
	/**
	 * Count of the SEV_ values above, which run from 0 through 7.
	 */
	public static final int NUM_SEVERITY = 8;

	
	public SwvHostStringItem()
	{
		// Empty.
	}
	
	/**
	 * Builds the text for one column: a null text shows as "<null>", the four byte fields go
	 * through formatByte, and an unknown column returns an empty string.
	 */
	@Override
	public String format(int what)
	{
		StringBuilder sb = new StringBuilder();
		switch (what)
		{
			case TEXT:
				if (text == null)
				{
					sb.append("<null>");
				}
				else
				{
					sb.append(text);
				}
				break;
			case TYPE:
				formatByte(sb, type);
				break;
			case COLOR:
				formatByte(sb, color);
				break;
			case REGISTER:
				formatByte(sb, reg);
				break;
			case INDEX:
				formatByte(sb, index);
				break;
			case TIME:
				swvFormatter.formatNanos(sb, time);
				break;
			default: break;
		}
		return sb.toString();
	}
	
	public Object[] getData()
	{
		return null;
	}
	
	/**
	 * Only TEXT and TIME give true, the same two columns that compareTo orders; any other column
	 * would compare every pair as equal.
	 */
	public static boolean isSortable(int column)
	{
		boolean sortable = false;
		switch (column)
		{
			default: break;
			case TEXT:
			case TIME:
				sortable = true;
				break;
		}
		return sortable;
	}
	
	/**
	 * Compares the argument against this item, so a sort by these results runs in descending
	 * order; if either text is null the items compare as equal.
	 */
	public int compareTo(SwvHostStringItem comp, int column)
	{
		int compare = 0;
		switch (column)
		{
			default: break;
			case TEXT:
				if (comp.text != null && text != null)
				{
					compare = comp.text.compareTo(text);
				}
				break;
			case TIME:
				// Comparing comp with this item reverses the order: with comp.time 1.0 and time
				// 2.0 the result is negative.
				compare = Double.compare(comp.time, time);
				break;
		}
		return compare;
	}
	
	public void initialize()
	{
		super.initialize();
	}
	
	/**
	 * Column indices that are shared by format, isSortable and compareTo.
	 */
	public static final int TEXT = 0;
	public static final int TYPE = 1;
	public static final int COLOR = 2;
	public static final int REGISTER = 3;
	public static final int INDEX = 4;
	public static final int TIME = 5;

	@Override
	public int preFixup()
	{
		// Not used.
		return 0;
	}

	@Override
	public int postFixup()
	{
		// Not used.
		return 0;
	}
	
}
