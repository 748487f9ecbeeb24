package com.fenvavio.swv.views.profile.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.fenvavio.swv.model.SwvDataModel;

/**
 * These are the columns in the table.
 */
public class SwvProfileDataItem extends SwvDataModel {
	// column indexes. -1 means format as csv, no pretty selection
	public static final int NONE = -1;
	public static final int NAME = 0;
	public static final int SAMPLES = 1;
	public static final int SAMPLES_PERCENT = 2;
	public static final int PERIOD_SAMPLE_PERCENT = 3;
	public static final int COVERAGE_PERCENT = 4;
	public static final int FIRST_IN_TIME = 5;
	public static final int LAST_IN_TIME = 6;
	public static final int TIME_SINCE_LAST = 7;
	public static final int AVG_SEP_TIME = 8;
	public static final int START_ADDRESS = 9;
	public static final int END_ADDRESS = 10;
	public static final int COVERAGE_BITMAP = 11;
	public static final int FUNCTION_SIZE = 12;

	/**
	 * Whether the given column can be sorted.
	 * 
	 * @param column
	 * @return
	 */
	public static boolean isSortable(int column) {
		switch (column) {
		case NAME:
		case SAMPLES:
		case SAMPLES_PERCENT:
		case PERIOD_SAMPLE_PERCENT:
		case COVERAGE_PERCENT:
		case FIRST_IN_TIME:
		case LAST_IN_TIME:
		case TIME_SINCE_LAST:
		case AVG_SEP_TIME:
			return true;
		default:
			return false;
		}
	}
	private static final String UNKNOWN_NAME = "<unknown>"; //$NON-NLS-1$

	/**
	 * Keep track of the previous record of the important bits, so we can
	 * calculate the difference at a later time
	 */
	public class SampleStore {
		long totalSamples;
		int functionSamples;
		int functionSamplesPercent;
	}

	public int functionID;
	public int functionStartAddress;
	public int functionEndAddress;
	public double currentTime;

	public short coverageBitmapSizeInBytes;
	public byte[] coverageBitmap;
	public int functionSamples;

	public double sepTime;
	public double firstInTime;
	public double lastInTime;

	// fixed up later
	public String functionName = null;

	public String rawFunctionName; // Name extracted directly from the profile
									// metadata

	public double timeSinceLast = 0; // Not in the packet, but calculate later

	// The percentage of code coverage
	private int codeCoverageBitCount = 0;
	public int codeCoveragePercent = 0;

	// The percentage of samples for this function
	private int functionSamplesPercent = 0;

	public long totalSamples = 0; // not in the packet, but calculated later

	private boolean onceOffFixupsCompleted;

	private int functionSizeInHalfwords = 0;

	private SampleStore period = new SampleStore();

	private SampleStore previous = new SampleStore();

	public SwvProfileDataItem() {
		onceOffFixupsCompleted = false;
	}

	public int compareTo(SwvProfileDataItem comp, int column) {
		int ret = 0;

		switch (column) {
		case NAME:
			ret = (comp.functionName != null) ? comp.functionName
					.compareTo(functionName) : 0;
			break;
		case SAMPLES:
			// Each branch computes comp minus this, so a sort that uses this result runs in
			// descending order.
			ret = comp.functionSamples - this.functionSamples;
			break;
		case SAMPLES_PERCENT:
			ret = comp.functionSamplesPercent - this.functionSamplesPercent;
			break;
		case PERIOD_SAMPLE_PERCENT:
			ret = comp.period.functionSamplesPercent
					- this.period.functionSamplesPercent;
			break;
		case COVERAGE_PERCENT:
			ret = comp.codeCoveragePercent - this.codeCoveragePercent;
			break;
		case FIRST_IN_TIME:
			ret = Double.compare(comp.firstInTime, this.firstInTime);
			break;
		case LAST_IN_TIME:
			ret = Double.compare(comp.lastInTime, this.lastInTime);
			break;
		case TIME_SINCE_LAST:
			ret = Double.compare(comp.timeSinceLast, this.timeSinceLast);
			break;
		case AVG_SEP_TIME:
			// When functionSamples is zero this divides a double by zero and gives NaN or
			// Infinity; Double.compare still orders those values.
			ret = Double.compare(comp.sepTime / comp.functionSamples,
					this.sepTime / this.functionSamples);
			break;
		default:
			break;
		}
		return ret;
	}

	private int countBitmapBits(byte b[], int maxBits) {
		if (b == null)
			return 0;

		int n = 0;
		for (int k = 0; k < b.length; k++) {
			// The byte is sign-extended, but only its low 8 bits are read across eight shifts, so
			// the sign does not change the count.
			int m = b[k];
			for (int j = 0; j < 8; j++) {
				n += (m & 1);
				m >>= 1;
			}
		}
		// The count is capped at the function size, so padding bits in the last byte never push
		// coverage above 100%. For example, 16 set bits with a size of 10 halfwords gives 10.
		return Math.min(n, functionSizeInHalfwords);
	}

	private String formatBitmapBits(byte b[], int maxBits) {
		StringBuilder sb = new StringBuilder();
		if (b == null)
			return sb.toString();

		for (int k = 0; k < b.length; k++) {
			int m = b[k];
			for (int j = 0; j < 8; j++) {
				// maxBits counts down across all bytes, so only the first maxBits bits are
				// written, lowest bit of each byte first.
				maxBits--;
				if (maxBits >= 0)
					sb.append((m & 1) == 0 ? '0' : '1');
				m >>= 1;
			}
		}
		return sb.toString();
	}

	private final static String DEMANGLE_COMMAND = "arm-none-eabi-c++filt"; //$NON-NLS-1$

	private String demangleFromCommand(String str) {
		String out = null;
		try {
			// The external demangler gets the name as one argument, and its stderr is merged into
			// the text that is read back.
			ProcessBuilder pb = new ProcessBuilder(DEMANGLE_COMMAND, str);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (sb.length() > 0)
						sb.append('\n');
					sb.append(line);
				}
			}
			// A nonzero exit or any exception gives back the raw name, so a missing tool leaves
			// names as they are instead of failing.
			if (p.waitFor() != 0)
				return str;
			out = sb.toString();
		} catch (Exception e) {
			return str;
		}
		if (out == null)
			return str;
		return out.trim();
	}

	/**
	 * Demangle a raw function name, or return the unknown name if there is none.
	 * 
	 * @param name
	 * @return
	 */
	private String demangleName(String name) {
		String newName = null;
		// check to see if there's even any function name coming in
		if ((name == null) || (name.trim().length() == 0)) {
			newName = UNKNOWN_NAME; // hard-coded
		} else {
			newName = demangleFromCommand(name);
		}
		return newName;
	}

	@Override
	/** Format this model into a string
	 * @param column The column item to be formatted.
	 * 			If -1, then format all the fields in a simple comma separated manner.
	 */
	public String format(int column) {
		StringBuilder sb = new StringBuilder(256);
		switch (column) {
		case NONE:
			sb.append(getClass().getSimpleName() + ":"); //$NON-NLS-1$
			sb.append(format(NAME));

			sb.append(",samples="); //$NON-NLS-1$
			sb.append(format(SAMPLES));

			sb.append(",coverage="); //$NON-NLS-1$
			sb.append(format(COVERAGE_PERCENT));

			sb.append(",start="); //$NON-NLS-1$
			sb.append(format(START_ADDRESS));

			sb.append(",end="); //$NON-NLS-1$
			sb.append(format(END_ADDRESS));

			break;
		case SwvProfileDataItem.NAME:
			sb.append(functionName);
			break;
		case SwvProfileDataItem.SAMPLES:
			sb.append(Long.toString(toLong(functionSamples)));
			break;
		case SwvProfileDataItem.SAMPLES_PERCENT:
			sb.append(Integer.toString(functionSamplesPercent));
			sb.append("%"); //$NON-NLS-1$
			break;
		case SwvProfileDataItem.PERIOD_SAMPLE_PERCENT:
			sb.append(Integer.toString(period.functionSamplesPercent));
			sb.append("%"); //$NON-NLS-1$
			break;
		case SwvProfileDataItem.COVERAGE_PERCENT:
			sb.append(Long.toString(this.codeCoveragePercent));
			sb.append("%"); //$NON-NLS-1$

			sb.append(" ("); //$NON-NLS-1$
			sb.append(Long.toString(this.codeCoverageBitCount));
			sb.append("/"); //$NON-NLS-1$
			sb.append(Long.toString(functionSizeInHalfwords));
			sb.append(")"); //$NON-NLS-1$
			break;
		case SwvProfileDataItem.AVG_SEP_TIME:
			swvFormatter.formatNanos(sb, sepTime / functionSamples);
			break;
		case SwvProfileDataItem.FIRST_IN_TIME:
			swvFormatter.formatNanos(sb, firstInTime);
			break;
		case SwvProfileDataItem.LAST_IN_TIME:
			swvFormatter.formatNanos(sb, lastInTime);
			break;
		case SwvProfileDataItem.TIME_SINCE_LAST:
			swvFormatter.formatNanos(sb, timeSinceLast);
			break;
		case SwvProfileDataItem.START_ADDRESS:
			sb.append("0x"); //$NON-NLS-1$
			sb.append(Long.toHexString(toLong(functionStartAddress)));
			break;
		case SwvProfileDataItem.END_ADDRESS:
			sb.append("0x"); //$NON-NLS-1$
			sb.append(Long.toHexString(toLong(functionEndAddress)));
			break;
		case SwvProfileDataItem.COVERAGE_BITMAP:
			sb.append(formatBitmapBits(coverageBitmap, functionSizeInHalfwords));
			break;
		case SwvProfileDataItem.FUNCTION_SIZE:
			sb.append(functionSizeInHalfwords);
			break;
		default:
			break;
		}

		return sb.toString();
	}

	/** Get the data for this dataItem
	 * Used to bind data to trees and tables
	 * @return The data that constitutes this model.
	 */
	@Override
	public Object[] getData() {
		return null;
	}

	@Override
	public int getInt(int column) {
		int ret = 0;
		switch (column) {
		case SwvProfileDataItem.SAMPLES_PERCENT:
			ret = functionSamplesPercent;
			break;
		case SwvProfileDataItem.PERIOD_SAMPLE_PERCENT:
			ret = period.functionSamplesPercent;
			break;
		case SwvProfileDataItem.COVERAGE_PERCENT:
			ret = codeCoveragePercent;
			break;
		}
		return ret;
	}

	@Override
	public int postFixup() {
		// The name and size depend only on fields fixed for this function, so the demangler
		// process runs once per item, not once per update.
		if (onceOffFixupsCompleted == false) {
			functionName = demangleName(rawFunctionName);
			// The size is clamped to at least 1 halfword, so the coverage division below never
			// divides by zero. For example, addresses 0x100 to 0x120 give 16 halfwords.
			functionSizeInHalfwords = Math.max(1,
					(functionEndAddress - functionStartAddress) / 2);
			onceOffFixupsCompleted = true;
		}

		// process the coverage bits
		codeCoverageBitCount = countBitmapBits(coverageBitmap,
				functionSizeInHalfwords);
		codeCoveragePercent = (100 * codeCoverageBitCount)
				/ functionSizeInHalfwords;

		// totalSamples has been updated by the parent group
		// for the current capture before this is called
		if (this.totalSamples > 0)
			this.functionSamplesPercent = (int) (this.functionSamples * 100L / this.totalSamples);
		else
			this.functionSamplesPercent = 0;

		// time since the last time this was in
		this.timeSinceLast = this.currentTime - this.lastInTime;

		// calculate the period numbers
		// What portion of the samples took place in this period
		this.period.totalSamples = this.totalSamples
				- this.previous.totalSamples;

		// How many samples were collected for this function
		this.period.functionSamples = this.functionSamples
				- this.previous.functionSamples;

		// Formatting as percentage
		if (this.period.totalSamples > 0)
			this.period.functionSamplesPercent = (int) (this.period.functionSamples * 100L / this.period.totalSamples);
		else
			this.period.functionSamplesPercent = 0;

		return 0; // success
	}

	@Override
	public int preFixup() {
		// save a record to be fixed up later
		previous.functionSamples = this.functionSamples;
		previous.totalSamples = this.totalSamples;
		
		return 0;
	}

}
