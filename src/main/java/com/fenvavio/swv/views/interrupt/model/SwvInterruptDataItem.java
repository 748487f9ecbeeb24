/*
 * Holds the statistics for one interrupt, which a group's getDataItem finds or creates, and turns
 * them into table text and sort order by column id. The column constants drive isSortable,
 * compareTo and format together. CURRENT_TIME, OVERHEAD_TIME, SLEEP_TIME and TIME_SINCE_RUN are
 * read from the parent group, so they format as an empty string when the parent is not an
 * SwvInterruptDataGroup. The group copies its totalCount into each item before calling postFixup,
 * and both fixup hooks here return 0.
 */
package com.fenvavio.swv.views.interrupt.model;

import com.fenvavio.swv.model.SwvDataModel;

/**
 * Data representation for a single interrupt. This is armed with
 * the various data items that describe profilable data.
 * 
 *
 */
public class SwvInterruptDataItem extends SwvDataModel {

	/**
	 * NONE asks format for a full one-line dump rather than one column; REST covers the preemption
	 * and missed-event counters, which have no column of their own.
	 */
	public final static int NONE = -1;
	public final static int NAME = 0;
	public final static int COUNT = 1;
	public final static int TIME_IN = 2;
	public final static int MIN_TIME_IN = 3;
	public final static int MAX_TIME_IN = 4;
	public final static int MIN_TIME_BETWEEN = 5;
	public final static int MAX_TIME_BETWEEN = 6;
	public final static int TOTAL_TIME_BETWEEN = 7;
	public final static int LAST_TIME_RUN = 8;
	public final static int FIRST_TIME_RUN = 9;
	public final static int CURRENT_TIME = 10;
	public final static int OVERHEAD_TIME = 11;
	public final static int SLEEP_TIME = 12;
	public final static int TIME_SINCE_RUN = 13;
	public final static int REST = 14;

	/**
	 * convenience method that returns true if the particular data column can be sorted
	 * @param col column 
	 * @return true if the column is sortable
	 */
	public static boolean isSortable(int col) {
		// Only the listed ids give true; CURRENT_TIME, OVERHEAD_TIME, SLEEP_TIME, REST, NONE and
		// any unknown id fall through and stay false.
		boolean val = false;
		switch (col) {
		case NAME:
		case COUNT:
		case TIME_IN:
		case MIN_TIME_IN:
		case MAX_TIME_IN:
		case MIN_TIME_BETWEEN:
		case MAX_TIME_BETWEEN:
		case TOTAL_TIME_BETWEEN:
		case LAST_TIME_RUN:
		case FIRST_TIME_RUN:
		case TIME_SINCE_RUN:
			val = true;
			break;
		}
		return val;
	}

	public String intName;
	public int intCount;
	public double timeIn;
	public double minTimeIn;
	public double maxTimeIn;
	public double minTimeBetween;
	public double maxTimeBetween;
	public double totalTimeBetwen;
	public double lastTimeRun;
	public double firstTimeRun;
	public byte intVector;
	public short missedEntries;
	public short missedExits;
	/**
	 * format(REST) reads indexes 0 and 1 of both preempts and isPreempted, so both arrays must be
	 * set with at least two entries before REST or NONE is formatted.
	 */
	public int[] preempts;
	public int[] isPreempted; // 2 elements
	/**
	 * Written by SwvInterruptDataGroup.postFixup from the group's totalCount; nothing in this
	 * class reads it.
	 */
	public long totalCount = 0; //calculated

	/**
	 * Compare two interrupts together. Used to sort by whatever column
	 * @param comp incoming item to compare to
	 * @param col the specified column to use
	 * @return 0 if match, otherwise the sign of the incoming value compared to this one
	 */
	public int compareTo(SwvInterruptDataItem comp, int col) {
		// Operands are comp first, this second, which reverses the usual this-versus-other order:
		// comp.intCount 5 against intCount 3 gives 2, a positive result. Unknown or unsortable
		// columns return 0.
		int val = 0;
		switch (col) {
		case NAME:
			// A null name on comp leaves 0, so it compares as equal.
			if (comp.intName != null)
				val = comp.intName.compareTo(intName);
			break;
		case COUNT:
			// The count case returns the raw difference, not just -1, 0 or 1.
			val = comp.intCount - intCount;
			break;
		case TIME_IN:
			val = Double.compare(comp.timeIn, timeIn);
			break;
		case MIN_TIME_IN:
			val = Double.compare(comp.minTimeIn, minTimeIn);
			break;
		case MAX_TIME_IN:
			val = Double.compare(comp.maxTimeIn, maxTimeIn);
			break;
		case MIN_TIME_BETWEEN:
			val = Double.compare(comp.minTimeBetween, minTimeBetween);
			break;
		case MAX_TIME_BETWEEN:
			val = Double.compare(comp.maxTimeBetween, maxTimeBetween);
			break;
		case TOTAL_TIME_BETWEEN:
			val = Double.compare(comp.totalTimeBetwen, totalTimeBetwen);
			break;
		case LAST_TIME_RUN:
			val = Double.compare(comp.lastTimeRun, lastTimeRun);
			break;
		case FIRST_TIME_RUN:
			val = Double.compare(comp.firstTimeRun, firstTimeRun);
			break;
		case TIME_SINCE_RUN:
			// Operands are swapped here because time since run shrinks as lastTimeRun grows: this
			// at 10 and comp at 4 gives a positive result, the same sign as comparing their times
			// since run with comp first.
			val = Double.compare(lastTimeRun, comp.lastTimeRun);
			break;
		}
		return val;
	}

	@Override
	public String format(int col) {
		final StringBuilder sb = new StringBuilder();
		switch (col) {
		// NONE builds a one-line dump of every column, comma separated.
		case NONE:
			sb.append("name=");
			sb.append(format(NAME));
			sb.append(",count=");
			sb.append(format(COUNT));
			sb.append(",timein=");
			sb.append(format(TIME_IN));
			sb.append(",mintimein=");
			sb.append(format(MIN_TIME_IN));
			sb.append(",maxtimein=");
			sb.append(format(MAX_TIME_IN));
			sb.append(",mintimebetween=");
			sb.append(format(MIN_TIME_BETWEEN));
			sb.append(",maxtimebetween=");
			sb.append(format(MAX_TIME_BETWEEN));
			sb.append(",totaltimebetween=");
			sb.append(format(TOTAL_TIME_BETWEEN));
			sb.append(",lasttimerun=");
			sb.append(format(LAST_TIME_RUN));
			sb.append(",firsttimerun=");
			sb.append(format(FIRST_TIME_RUN));
			sb.append(",timesincerun=");
			sb.append(format(TIME_SINCE_RUN));
			sb.append(",");
			sb.append(format(REST));
			break;
		case NAME:
			sb.append(intName);
			sb.append("[0x");
			// Masking with 0xff reads the signed byte vector as 0 to 255, so a byte of -1 prints
			// as ff rather than ffffffff.
			sb.append(Integer.toHexString(intVector & 0xff));
			sb.append("]");
			break;
		case COUNT:
			sb.append(intCount);
			break;
		case TIME_IN:
			swvFormatter.formatNanos(sb, timeIn);
			break;
		case MIN_TIME_IN:
			swvFormatter.formatNanos(sb, minTimeIn);
			break;
		case MAX_TIME_IN:
			swvFormatter.formatNanos(sb, maxTimeIn);
			break;
		case MIN_TIME_BETWEEN:
			swvFormatter.formatNanos(sb, minTimeBetween);
			break;
		case MAX_TIME_BETWEEN:
			swvFormatter.formatNanos(sb, maxTimeBetween);
			break;
		case TOTAL_TIME_BETWEEN:
			swvFormatter.formatNanos(sb, totalTimeBetwen);
			break;
		case LAST_TIME_RUN:
			swvFormatter.formatNanos(sb, lastTimeRun);
			break;
		case FIRST_TIME_RUN:
			swvFormatter.formatNanos(sb, firstTimeRun);
			break;
		case CURRENT_TIME:
			// The four parent-based cases share the parent variable declared here.
			SwvDataModel parent = getParent();
			if (parent instanceof SwvInterruptDataGroup) {
				SwvInterruptDataGroup grp = (SwvInterruptDataGroup) parent;
				swvFormatter.formatNanos(sb, grp.getCurrentTime());
			}
			break;
		case OVERHEAD_TIME:
			parent = getParent();
			if (parent instanceof SwvInterruptDataGroup) {
				SwvInterruptDataGroup grp = (SwvInterruptDataGroup) parent;
				swvFormatter.formatNanos(sb, grp.getOverheadTime());
			}
			break;
		case SLEEP_TIME:
			parent = getParent();
			if (parent instanceof SwvInterruptDataGroup) {
				SwvInterruptDataGroup grp = (SwvInterruptDataGroup) parent;
				swvFormatter.formatNanos(sb, grp.getSleepTime());
			}
			break;
		case TIME_SINCE_RUN:
			parent = getParent();
			if (parent instanceof SwvInterruptDataGroup) {
				SwvInterruptDataGroup grp = (SwvInterruptDataGroup) parent;
				// Clamped at zero, so a lastTimeRun past the group's current time shows 0: current
				// 100 and last run 120 gives 0, current 150 gives 30.
				double val = Math.max(0, grp.getCurrentTime() - lastTimeRun);
				swvFormatter.formatNanos(sb, val);
			}
			break;
		case REST:
			sb.append("isPreempted[2]=");
			sb.append(isPreempted[0]);
			sb.append(",");
			sb.append(isPreempted[1]);
			sb.append(",preempts[2]=");
			sb.append(preempts[0]);
			sb.append(",");
			sb.append(preempts[1]);
			sb.append("missedEntries,Exits");
			sb.append(missedEntries);
			sb.append(",");
			sb.append(missedExits);
			break;
		// Any id outside the cases above, CURRENT_TIME included, prints as ?? rather than failing.
		default:
			sb.append("??");
			break;
		}
		return sb.toString();
	}

	@Override
	public Object[] getData() {
		return new Object[0];
	}

	@Override
	public int postFixup() {
		return 0;
	}

	@Override
	public int preFixup() {
		return 0;
	}
}
