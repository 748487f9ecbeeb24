package com.fenvavio.swv.model;

import com.fenvavio.swv.views.helpers.SwvFormatter;

import java.util.ArrayList;

/**
 * Base of the SWV view tree. Each node creates its child list only when needed and keeps a back
 * link to its parent.
 */
public abstract class SwvDataModel {

	public static final byte LOST_OVERFLOWED = 0x01;
	public static final byte LOST_DELAYED = 0x02;
	public static final byte LOST_LICENSE_RESTRICTION =	0x08;
	
	/**
	 * The LOST_ values are separate single bits, so several can be ORed into one status byte and
	 * tested independently.
	 */
	public static final byte LOST_PACKETS = 0x04;		// some packets were lost.
	public static final byte LOST_OVERRUN = 0x40;	// The software wasn't reading fast enough from the RAM buffer on the board.
	
	private ArrayList<SwvDataModel> children = null;
	private SwvDataModel parent = null;

	// This is used to do the actual formatting of data. It can be overriden by sub classes to change how the format is done.
	protected SwvFormatter swvFormatter = new SwvFormatter(); 
	
	/**
	 * The list is created on the first add, so a node that never gets a child keeps null and
	 * hasChildren() reports false. The same child added twice is listed twice.
	 */
	public void addChild (SwvDataModel child) {
		if (children == null) {
			children = new ArrayList<SwvDataModel> ();
		}
		children.add (child);
		child.setParent (this);
	}

	public int compareTo (SwvDataModel compItem, int column) {
		// This implement the default method for comparing.  
		// It is not correct, nor should be used for models with more than one column.
		// This should be overridden.
		return 0;
	}
	
	public abstract String format(int what);
	
	/**
	 * A utility for formatting a byte value
	 * @param sb
	 * @param i
	 */
	protected void formatByte (StringBuilder sb, byte i) {
		// Convert byte to unsigned integer, then to hex string.
		sb.append (Integer.toString (i & 0xff, 16));
	}
	
	/**
	 * Unlike the other helpers, this writes decimal text.
	 */
	protected void formatDouble (StringBuilder sb, double i) {
		sb.append (Double.toString (i));
	}
	
	/**
	 * A utility for formatting an int
	 * @param sb
	 * @param i
	 */
	protected void formatInt (StringBuilder sb, int i) {
		// Hex without masking, so negatives keep a sign: -1 gives "-1", while formatByte gives
		// "ff" for byte -1.
		sb.append (Integer.toString (i, 16));
	}
	
	/**
	 * A utility for formatting a short value
	 * @param sb
	 * @param i
	 */
	protected void formatShort (StringBuilder sb, short i) {
		// Convert short to unsigned integer, then to a hex string.
		sb.append (Integer.toString (i & 0xffff, 16));
	}

	/**
	 * Returns a new array on each call and an empty array rather than null, so callers may iterate
	 * without a check.
	 */
	public SwvDataModel[] getChildren() {
		if (children == null) {
			return new SwvDataModel[0];
		}
		SwvDataModel arr[] = new SwvDataModel[children.size()];
		children.toArray(arr);
		return arr;
	}

	// Abstract methods that each tree model class implements
	
	public abstract Object[] getData();
	
	/**
	 * This is mostly used for sorting by this and children could override this for there use
	 * @return 0 unless overridden
	 */
	public double getDouble(int what) {
		return 0;
	}
	
	/** 
	 * This is mostly used for sorting by this and children could override this for there use.
	 * @return 0 unless overidden
	 */
	public int getInt (int what) {
		return 0;
	}
	
	public SwvDataModel getParent() {
		return parent;
	}
	
	/**
	 * True from the first addChild until removeChildren, even though the list cannot become empty
	 * in between.
	 */
	public boolean hasChildren() {
		if  (children != null) return true;
		return false;
	}

	/**
	 * Drops all children, so the tree is rebuilt from scratch.
	 */
	public void initialize() {
		removeChildren();
	}
	
	public abstract int postFixup();
	public abstract int preFixup();

	// Children no longer exist since the data should be recreated. 
	protected void removeChildren () {
		children = null;
	}

	/**
	 * Reset the data model. Override if any additional data needs to be reset. When reseting, children should be deleted
	 * The default behavior is to removeChildren and subclasses should call this method before removing other data
	 */
	public void reset() {
		removeChildren();
	}
	
	private void setParent(SwvDataModel parent) {
		this.parent = parent;
	}
	
	/**
	 * Convert an int into an unsigned long
	 * @param i
	 * @return
	 */
	public long toLong (int i) {
		// Masks to the low 32 bits, so negative ints read as unsigned: -1 gives 4294967295.
		return i & 0x0FFFFFFFFL;
	}
	
	/**
	 * This informs whether a subclass is sortable or not. If this is not sortable then only format will be called on it.
	 * Default behavior is not to sort.
	 * @param what
	 * @return
	 */
	public static boolean isSortable (int what) {
		// Static, so a subclass can only hide it, not override it per instance. Callers must name
		// the class they mean.
		return false;
	}

}
