/*
 * An expression-trace item that turns user text into a target address and byte size, then reads,
 * formats, writes and hardware-traces that memory through SWV packets. The constructor classifies
 * the text as numeric ("size@address" or a bare address) or as a variable, which is resolved by
 * direct decode, then GDB MI address and size queries, then SWV symbol lookup. getFormattedValue
 * reads the target on every call and formats the bytes according to the conversion character of
 * formatString, and setValueInTarget encodes text back, writes it and reads again. addTrace claims
 * the first watch unit that a probe reports free, removeTrace releases it, and isTracing decides
 * whether getWatchUnit reports that unit.
 */
package com.fenvavio.swv.views.exptrace.item;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.packets.SwvConfigureWatchpointForTrace;
import com.fenvavio.swv.packets.SwvFindSymbolsByName;
import com.fenvavio.swv.packets.SwvReadMemory;
import com.fenvavio.swv.packets.SwvWriteMemory;
import com.fenvavio.swv.packets.replies.SwvSymbolInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException;
import org.eclipse.jface.viewers.ColumnViewer;

public class SwvExpressionItem {

	/**
	 * Parallel to accessTypes by index; mapNameToType and mapTypeToName depend on both arrays
	 * having the same length and order.
	 */
	private static final String[] accessTypeNames = 
			{
				Messages.getString("SwvExpTraceItem.0"), //$NON-NLS-1$
				Messages.getString("SwvExpTraceItem.1"), //$NON-NLS-1$
				Messages.getString("SwvExpTraceItem.2") //$NON-NLS-1$
			};

	private static final byte[] accessTypes = 
			{
				SwvConfigureWatchpointForTrace.TraceWrites,
				SwvConfigureWatchpointForTrace.TraceReads,
				SwvConfigureWatchpointForTrace.TraceBoth
			};

	// Matches a single format specifier; the last group holds the conversion character
	private static final Pattern formatPattern = Pattern.compile("(.*)\\%(\\d+\\$)?([-#+ 0,\\(])?(\\d+)?(\\.(\\d+))?(\\w)"); //$NON-NLS-1$
	/**
	 * Counting opening parentheses, (\w) is group 7; adding a group before it in formatPattern
	 * shifts this number.
	 */
	private static final int formatPatternTypeGroup = 7;
	/**
	 * findFreeTraceUnit probes units 0 to MAX_UNITS - 1.
	 */
	public static final int MAX_UNITS = 4;
	public static final int NO_WATCH_UNIT = -1;
	protected static final String SPACE = " "; //$NON-NLS-1$
	/**
	 * Parallel to traceTypes by index, in the same way as accessTypeNames.
	 */
	private static final String[] traceTypeNames = 
			{
				Messages.getString("SwvExpTraceItem.3"), //$NON-NLS-1$
				Messages.getString("SwvExpTraceItem.4"), //$NON-NLS-1$
				Messages.getString("SwvExpTraceItem.5"), //$NON-NLS-1$
				Messages.getString("SwvExpTraceItem.6"), //$NON-NLS-1$
				Messages.getString("SwvExpTraceItem.7") //$NON-NLS-1$
			};

	private static final byte[] traceTypes = 
			{
				SwvConfigureWatchpointForTrace.TraceTypeValue,
				SwvConfigureWatchpointForTrace.TraceTypePC,
				SwvConfigureWatchpointForTrace.TraceTypePC_Value,
				SwvConfigureWatchpointForTrace.TraceTypeAddress,
				SwvConfigureWatchpointForTrace.TraceTypeAddress_Value
			};

	protected static final int TYPE_NUMERIC = 1;
	protected static final int TYPE_VARIABLE = 2;

	public static String[] getAccessTypeNames() {
		return accessTypeNames;
	}

	public static String[] getTraceTypeNames() {
		return traceTypeNames;
	}

	public static boolean isCharFormat(String format) {
		return isFormat(format, "[cC]"); //$NON-NLS-1$
	}

	public static boolean isFloatFormat(String format) {
		return isFormat(format, "[eEfgGaA]"); //$NON-NLS-1$
	}

	/**
	 * Text may follow the conversion character, as in "%f V"; no specifier at all gives false.
	 */
	private static boolean isFormat(String format, String allowedFormats) {
		try 
		{
			// find() is used rather than matches(), so text may surround the specifier; the greedy
			// (.*) makes the last specifier decide, so "%d %f" is judged by its "f".
			Matcher m = formatPattern.matcher(format);
			if (!m.find())
			{
				return false;
			}
            // Example: "%08x" gives group 7 "x", which is not in "[eEfgGaA]", so isFloatFormat
            // returns false.
            return m.group(formatPatternTypeGroup).matches(allowedFormats);

		}
		catch (Exception e) 
		{
			// A null format throws inside matcher() and ends up here, giving false.
			return false;
		}
	}

	public static byte mapAccessTypeNames(String name) {
		return mapNameToType(accessTypeNames, accessTypes, name);
	}

	/**
	 * Linear search; an unknown name falls back to the first type, so a missing name becomes
	 * TraceWrites or TraceTypeValue rather than an error.
	 */
	private static byte mapNameToType(String[] names, byte[] types, String name) {

		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				return types[i];
			}
		}
		return types[0];
	}

	public static byte mapTraceTypeNames(String name) {
		return mapNameToType(traceTypeNames, traceTypes, name);
	}

	/**
	 * Reverse lookup; a code not in the table yields the first name.
	 */
	private static String mapTypeToName(String[] names, byte[] types, byte type) {

		for (int i = 0; i < names.length; i++)
		{
			if (types[i] == type)
			{
				return names[i];
			}
		}
		return names[0];
	}

	/**
	 * Formats a sample of the same type that readValueFromTarget passes, so a mismatch such as
	 * "%f" with an int, or a missing argument such as "%d %d", throws and gives false.
	 */
	public static boolean validateFormatString(String format) {
		try 
		{
			if (isFloatFormat(format))
			{
				String.format(format, Float.MIN_VALUE);
			}
			else if (isCharFormat(format))
			{
				String.format(format, Character.MIN_VALUE);
			}
			else
			{
				String.format(format, Integer.MIN_VALUE);
			}

			return true;
		} 
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Kept between trace sessions, so the no-argument addTrace reuses it.
	 */
	private byte accessType = SwvConfigureWatchpointForTrace.TraceWrites;

	/**
	 * Holds 32 bits; addresses above 0x7FFFFFFF keep their bit pattern as negative ints.
	 */
	protected int address;
	protected String formatString;
	
	/**
	 * Byte width used for reads, writes and the watchpoint size code; readValueFromTarget and
	 * setValueInTarget handle only 1, 2 and 4.
	 */
	protected int sizeof;
	protected String expression;
	
	/**
	 * Starts as a space so the first real value counts as a change in setFormattedValue.
	 */
	private String formattedValue = SPACE;
	private boolean isTracing = false;
	private byte traceType = SwvConfigureWatchpointForTrace.TraceTypeValue;
	/**
	 * Meaningful only while isTracing is true; see getWatchUnit.
	 */
	private int watchUnit;
	private boolean valueChanged = false;

	protected ColumnViewer viewer;

	protected MIExpression miExpression;

	protected MISession miSession;


	public SwvExpressionItem(ColumnViewer viewer, MISession miSession, String expression, String formatString) throws Exception {
		this.viewer = viewer;
		this.miSession = miSession;
		this.expression = expression;
		miExpression = new MIExpression(miSession);
		switch (getExpressionType(expression))
		{
		case TYPE_NUMERIC:
			// Example: "2@0x20000000" gives sizeof 2 and address 0x20000000; Integer.decode
			// accepts decimal, hex and leading-zero octal.
			String addrs[] = expression.split("@"); //$NON-NLS-1$
			if (addrs.length == 2)
			{
				this.address = Integer.decode(addrs[1]);
				this.sizeof = Integer.decode(addrs[0]);
			} 
			else
			{
				// A bare number is taken as a 4-byte word.
				this.address = Integer.decode(expression);
				this.sizeof = 4;
			}
			break;
		case TYPE_VARIABLE:
			getInfoFromVar(expression);

			break;
		default:
			// getExpressionType returns only the two handled values, so this is reached only when
			// an override returns something else.
			throw new Exception(Messages.getString("SwvExpTraceItem.9").concat(expression)); //$NON-NLS-1$
		}

		if (formatString == null || formatString.trim().length() == 0)
		{
			// Default is zero-padded hex with two digits per byte; "%%" escapes the percent sign,
			// so sizeof 2 gives "0x%04x".
			this.formatString = String.format("0x%%0%dx", sizeof * 2); //$NON-NLS-1$
		}
		else
		{
			this.formatString = formatString;
		}
	}
	
	/**
	 * Uses the stored types set by setTraceType, setAccessType or an earlier addTrace.
	 */
	public void addTrace() throws Exception {

		addTrace(traceType, accessType);
	}

	/**
	 * @throws Exception
	 */
	public void addTrace(byte traceType, byte accessType) throws Exception {

		// Each probe is a packet round trip, so this may post up to MAX_UNITS packets.
		int watchUnit = findFreeTraceUnit();
		if (watchUnit < 0)
		{
			throw new Exception(Messages.getString("SwvExpressionItem.4")); //$NON-NLS-1$
		}

		// Fields change only after a free unit is found, so the exception above leaves the
		// previous state.
		this.watchUnit = watchUnit;
		this.accessType = accessType;
		this.traceType = traceType;
		// The same packet class is built with first byte 1 here, 2 in isTraceUnitUsed and 0 in
		// removeTrace.
		SwvConfigureWatchpointForTrace watch = new SwvConfigureWatchpointForTrace((byte) 1, watchUnit, getSizeofType(), traceType, accessType, address, 0);
		watch.post();
		// If post() throws, the item stays untraced even though the fields above have already
		// changed.
		isTracing = true;
	}

	private boolean decodeAsAddress(String variable) {
		boolean success = false;
		try 
		{
			address = Integer.decode(variable);
			sizeof = 4;
			success = true;
		} catch (NumberFormatException e) {}

		return success;
	}

	private boolean decodeUsingGDB(String variable) {
		boolean success = false;
		try 
		{
			// parseNumberFromInfo keeps the text before the first space; a reply such as
			// "0x20000010 <counter>" gives "0x20000010".
			String result = miExpression.getAddressOfExpression(variable);
			String resultField = parseNumberFromInfo(result);
			try 
			{
				// Long.decode accepts values up to 0xFFFFFFFF, which intValue then narrows to the
				// int bit pattern.
				address = Long.decode(resultField).intValue();
			} catch (NumberFormatException e) {}

			result = miExpression.getSizeOfExpression(variable);
			resultField = parseNumberFromInfo(result);
			try 
			{
				sizeof = Integer.decode(resultField);
			} catch (NumberFormatException e) {}
			// Success is reported once both queries return, even if a number failed to parse; in
			// that case address or sizeof keeps its earlier value.
			success = true;

		} catch (Exception e) {}

		return success;
	}

	private boolean decodeUsingSWV(String variable) {
		boolean success = false;
		try
		{
			SwvFindSymbolsByName find = new SwvFindSymbolsByName(SwvFindSymbolsByName.EXACT, (short) 0, variable);
			find.post();
			SwvSymbolInfo info = find.getSymbolInfo();
			// A symbol type of 0 is treated as not found.
			if (info != null && info.type != 0)
			{
				address = info.address;
				sizeof = info.size;
				success = true;
			}
		} catch (Exception e) {}

		return success;
	}

	public void dispose() {
	}

	/**
	 * Returns -1 when all MAX_UNITS units report in use; addTrace turns that into an exception.
	 */
	private int findFreeTraceUnit() {
		for (int i = 0; i < MAX_UNITS;i++)
		{
			if (!isTraceUnitUsed(i)) 
			{
				return i;
			}
		}
		return -1;
	}
	public String getAccessTypeString() {

		return mapTypeToName(accessTypeNames, accessTypes, accessType);
	}
	public int getAddress () {
		return address;
	}
	public String getExpression () {
		return expression;
	}

	/**
	 * Classifies by trying to decode. "0x80000000" overflows Integer.decode and so counts as a
	 * variable, which decodeUsingGDB can still resolve through Long.decode.
	 */
	protected int getExpressionType(String expression) {
		int type = TYPE_VARIABLE;
		try
		{
			String addrs[] = expression.split("@"); //$NON-NLS-1$
			if (addrs.length == 2)
			{
				Integer.decode(addrs[1]);
			}
			else {
				Integer.decode(expression);
			}
			type = TYPE_NUMERIC;
		}
		catch (NumberFormatException e) {}

		return type;
	}
	/**
	 * @return the formatString
	 */
	public String getFormatString()
	{
		return formatString;
	}

	/**
	 * Every call posts a read packet, so rendering a cell or calling toString reads the target and
	 * may update hasChanged.
	 */
	public String getFormattedValue() {
		readValueFromTarget();

		return formattedValue;
	}

	/**
	 * The resolvers run in order, and the first that succeeds fixes address and sizeof.
	 */
	private void getInfoFromVar(String variable) throws Exception {

		try 
		{
			if (!decodeAsAddress(variable))
			{
				if (!decodeUsingGDB(variable))
				{
					if (!decodeUsingSWV(variable))
					{
						throw new MIException(String.format(Messages.getString("SwvExpressionItem.0"), variable), //$NON-NLS-1$
							String.format(Messages.getString("SwvExpressionItem.1"), variable));   //$NON-NLS-1$
					}
				}
			}
			// This size check applies whichever resolver succeeded.
			if (sizeof != 1 && sizeof != 2 && sizeof != 4)
			{
				throw new MIException(String.format(Messages.getString("SwvExpressionItem.0"), variable), //$NON-NLS-1$
					String.format(Messages.getString("SwvExpressionItem.3"), sizeof));  //$NON-NLS-1$
			}
		}
		catch (MIException e)
		{
			// Callers such as SwvExpressionItemDetail.load report an MI2CDIException using its
			// detail message.
			throw new MI2CDIException(e);
		}
	}

	public int getSizeofExpression() {
		return sizeof;
	}

	/**
	 * Returns 0 for any size other than 1, 2 or 4.
	 */
	protected byte getSizeofType() {
		byte sizeType = 0;

		switch (sizeof)
		{
		case 1:
			sizeType = SwvConfigureWatchpointForTrace.TypeByteAddress; break;
		case 2:
			sizeType = SwvConfigureWatchpointForTrace.TypeHalfwordAddress; break;
		case 4: 
			sizeType = SwvConfigureWatchpointForTrace.TypeWordAddress; break;
		default:
			sizeType = 0;
		}

		return (sizeType);
	}

	public String getTraceTypeString() {

		return mapTypeToName(traceTypeNames, traceTypes, traceType);
	}

	public int getWatchUnit() {
		if (isTracing)
		{
			return watchUnit;
		}
		return NO_WATCH_UNIT;
	}
	public boolean hasChanged()
	{
		return valueChanged;
	}

	/**
	 * A failed probe counts as in use, so findFreeTraceUnit skips units it cannot reach.
	 */
	private boolean isTraceUnitUsed(int unit) {
		boolean inUse = true;
		try
		{
			SwvConfigureWatchpointForTrace watch = new SwvConfigureWatchpointForTrace((byte) 2, unit);
			watch.post();
			inUse = (watch.state != SwvConfigureWatchpointForTrace.StateFree);
		} 
		catch (SwvException e) {}

		return inUse;
	}
	/**
	 * @return the isTracing
	 */
	public boolean isTracing() {
		return isTracing;
	}
	/**
	 * A null reply gives null, and the decode calls in decodeUsingGDB then throw
	 * NullPointerException, which the outer catch turns into failure.
	 */
	private String parseNumberFromInfo(String expression) {
		String returnVal = null;
		if (expression != null)
		{
			String fields[] = expression.split(SPACE);
			returnVal = fields[0];
		}
		return returnVal;
	}
	private void readValueFromTarget() {

		// Reads one element of sizeof bytes.
		SwvReadMemory read = new SwvReadMemory(getAddress(), (byte) getSizeofExpression(), (short) 1);
		try
		{
			read.post();
			if (read.getStatus() == 0) // success
			{
				byte bytes[] = read.getBytes();
				switch (getSizeofExpression()) {
				case 1:
					byte byteVal = bytes[0];
					if (isCharFormat(formatString))
					{
						// Masking stops sign extension, so byte 0xE9 becomes char 0xE9 instead of
						// a negative value.
						char val = (char) (byteVal & 0xFF);
						setFormattedValue(String.format(getFormatString(), val));
					}
					else if (isFloatFormat(formatString))
					{
						setFormattedValue("invalid format for data"); //$NON-NLS-1$
					}
					else
					{
						// Formatter treats a negative Byte as unsigned for %x, so 0xFF with
						// "0x%02x" prints "0xff", while "%d" prints -1.
						setFormattedValue(String.format(getFormatString(),  byteVal));
					}
					break;
				case 2:
					short shortVal = SwvPacket.bytes2short(bytes, 0);
					if (isCharFormat(formatString))
					{
						setFormattedValue(String.format(getFormatString(), (char)(shortVal & 0xFFFF)));
					}
					else if (isFloatFormat(formatString))
					{
						setFormattedValue("invalid format for data"); //$NON-NLS-1$
					}
					else
					{
						// As with the byte case, %x on a Short prints unsigned and %d prints
						// signed.
						setFormattedValue(String.format(getFormatString(),  shortVal));
					}
					break;
				case 4:
					int value = SwvPacket.bytes2int(bytes, 0);
					String formatStr = getFormatString();
					if (isFloatFormat(formatStr))
					{
						// Reinterprets the raw bits; 0x3F800000 prints as 1.0 under "%f".
						setFormattedValue(String.format(formatStr, Float.intBitsToFloat(value)));
					}
					else if (isCharFormat(formatStr))
					{
						setFormattedValue("invalid format for data");  //$NON-NLS-1$
					}
					else
					{
						setFormattedValue(String.format(formatStr, value));
					}
					break;
				}
			}
			else
			{
				String msg = read.getMessage();
				// An empty message shows the status in the cell instead, as in "!read 3".
				if (msg.length() > 0)
				{
					Activator.getDefault().reportError(read.getMessage());
				}
				else
				{
					setFormattedValue("!read " + String.valueOf(read.getStatus())); //$NON-NLS-1$
				}
			}

		}
		catch (SwvException e) 
		{
			// Packet failures are only traced, and formattedValue keeps its previous text.
			Activator.getDefault().trace(e);
		}

	}

	public void removeTrace() {
		if (isTracing)
		{
			try 
			{
				// getWatchUnit returns the stored unit here because isTracing is still true.
				SwvConfigureWatchpointForTrace watch = new SwvConfigureWatchpointForTrace((byte) 0, getWatchUnit());
				watch.post();
			} 
			catch (SwvException e)
			{
				Activator.getDefault().trace(e);
			}

			// Cleared even when the release packet fails.
			isTracing = false;
		}
	}
	/**
	 * A byte not in accessTypes falls back to TraceWrites.
	 */
	public void setAccessType(byte accessByte) {
		for (int i = 0; i < accessTypes.length; i++)
		{
			if (accessTypes[i] == (accessByte))
			{
				this.accessType = accessTypes[i];
				return;
			}
		}
		this.accessType = accessTypes[0];
	}

	public void setAccessType(String name)
	{
		accessType = mapAccessTypeNames(name);
	}
	/**
	 * @param format the formatString to set
	 */
	public void setFormatString(String format) {
		// An invalid format is ignored without notice, leaving the previous one in place.
		if (validateFormatString(format))
		{
			this.formatString = format;
		}
	}
	public void setFormattedValue(String formattedValue) {
		if (formattedValue != null)
		{
			// A null value is stored but leaves valueChanged as it was.
			valueChanged = !formattedValue.equals(this.formattedValue);
		}
		this.formattedValue = formattedValue;
	}
	public void setTraceType(byte traceTypeByte) {
		for (int i = 0; i < traceTypes.length; i++)
		{
			if (traceTypes[i] == traceTypeByte)
			{
				this.traceType = traceTypes[i];
				return;
			}
		}
		this.traceType = traceTypes[0];
	}

	public void setTraceType(String name) {
		traceType = mapTraceTypeNames(name);
	}

	/**
	 * Input that does not parse, or a size other than 1, 2 or 4, returns before any write. Numbers
	 * are decoded wider, then masked: "255" or "-1" both give 0xFF for one byte.
	 */
	public void setValueInTarget(String formattedValue) {
		if (formattedValue != null && !formattedValue.isEmpty())
		{
			byte[] data = new byte[getSizeofExpression()];
			switch(getSizeofExpression())
			{
			case 1:
				// A single character under a char format is stored as its code, so "7" with "%c"
				// writes 0x37, not 7.
				if (formattedValue.length() == 1 && isCharFormat(getFormatString()))
				{
					data[0] = (byte) (formattedValue.charAt(0) & 0xFF);
				}
				else
				{
					try {
						// Short.decode allows -32768 to 32767, and the mask keeps the low byte, so
						// "0x1FF" writes 0xFF.
						Short value = Short.decode(formattedValue);
						data[0] = (byte) (value & 0xFF);
					}
					catch (NumberFormatException e) { return;}
				}
				break;
			case 2:
				if (formattedValue.length() == 1 && isCharFormat(getFormatString()))
				{
					char val = formattedValue.charAt(0);
					SwvPacket.short2bytes((short) val, data, 0);
				}
				else
				{
					try {
						Integer value1 = Integer.decode(formattedValue);
						// Decoded as int so that "0xFFFF" and "65535" fit before being narrowed to
						// 16 bits.
						Short value = (short) (value1 & 0xFFFF);
						SwvPacket.short2bytes(value, data, 0);
					}
					catch (NumberFormatException e) {return;}
				}
				break;
			case 4:
				if (isFloatFormat(getFormatString()))
				{
					try {
						Float value = Float.parseFloat(formattedValue);
						int intval = Float.floatToIntBits(value);
						SwvPacket.int2bytes(intval, data, 0);
					}
					catch (NumberFormatException e) {return;}
				}
				else
				{
					try {
						// Long.decode lets both "0xFFFFFFFF" and "-1" decode to the same 32 bits.
						Long value1 = Long.decode(formattedValue);
						int value = (int) (value1 & 0xFFFFFFFFL);
						SwvPacket.int2bytes(value, data, 0);
					}
					catch (NumberFormatException e) {return;}
				}
				break;
			default:
				return;
			}
			SwvWriteMemory write = new SwvWriteMemory(getAddress(), (byte )getSizeofExpression(), (short) 1, data);
			try {
				write.post();
				if (write.getStatus() != 0)
				{
					Activator.getDefault().reportError(write.getMessage());
				}
			} catch (SwvException e) {
				Activator.getDefault().trace(e);
			}
			// Reading back refreshes formattedValue and valueChanged from what the target actually
			// holds.
			readValueFromTarget();
		}
	}
	@Override
	public String toString()
	{
		// Calls getFormattedValue, so it reads the target.
		return String.format("%s=%s;", getExpression(), this.getFormattedValue()); //$NON-NLS-1$
	}
	public void update() {
		// A null property array makes the viewer refresh every label of this element.
		viewer.update(this, null);
	}

}
