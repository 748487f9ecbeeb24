/*
 * Holds viewer settings as string key/value pairs, fills in defaults from constants and the plugin
 * preference store when built, and reads or writes the values as booleans or ints. The getters
 * read only the first comma-separated entry of a value, and only the first semicolon-separated
 * piece of that entry, so a value can carry trailing data without changing what they return. The
 * IfEmpty setters fill a key only when it is absent, which lets setDefaults keep values that are
 * already present.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.packets.SwvConfigurePCSample;

import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;

public class SwvProperties extends Properties {
	private static final int DEFAULT_CAPTURE_SIZE = 1024;
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	//	Property Keys
	public static final String PROP_TIMESTAMPS = "timestamps"; //$NON-NLS-1$
	public static final String PROP_TYPE = "type"; //$NON-NLS-1$
	public static final String PROP_CLOCK = "clock"; //$NON-NLS-1$
	public static final String PROP_RATE = "rate"; //$NON-NLS-1$
	public static final String PROP_MAX_SAMPLE_RATE = "sample"; //$NON-NLS-1$
	public static final String PROP_MANUAL = "manual"; //$NON-NLS-1$
	public static final String PROP_INT_TRACE_FLAG = "itFlag"; //$NON-NLS-1$
	public static final String PROP_INT_STATS_FLAG = "isFlag"; //$NON-NLS-1$
	public static final String PROP_CAPTURE_SIZE = "captureSize"; //$NON-NLS-1$
	public static final String PROP_OS_CONFIG_FLAG = "osFlag"; //$NON-NLS-1$
	public static final String PROP_OS_CONFIG_FILE = "osFile"; //$NON-NLS-1$
	public static final String PROP_HOST_STRINGS_FILE = "hsFile"; //$NON-NLS-1$
	public static final String PROP_HOST_STRINGS_ID = "hsId"; //$NON-NLS-1$
	public static final String PROP_PERF_COUNTERS = "perfFlag"; //$NON-NLS-1$

	// Serialization Support
	static final long serialVersionUID = 0L;
	/**
	 * Separates entries in a stored value; getMRULatestProperty reads only the first entry, and
	 * SUB_SEP splits that entry further.
	 */
	protected static final String SEP = ","; //$NON-NLS-1$
    protected static final String SUB_SEP = ";"; //$NON-NLS-1$

    public SwvProperties () {
        setDefaults();
    }

    public boolean getBooleanProperty(String key) {
        String value = getMRULatestProperty(key);
        return Boolean.parseBoolean(value);
    }

	/**
	 * Long.decode accepts decimal, hex ("0x1F" or "#1F") and leading-zero octal text, and the int
	 * cast keeps the low 32 bits; a value that cannot be parsed or is missing gives 0.
	 */
	public int getIntProperty(String key) {
        String value = getMRULatestProperty(key);
        int iValue = 0;
        try {
        	iValue = (int)((Long.decode(value)).longValue() & 0xFFFFFFFF);
        }
        catch (NumberFormatException e) {
        }
        catch (NullPointerException e) {
        }
        return iValue;
    }

	/**
	 * For example "8;x,4;y" gives "8": the first comma entry is "8;x" and its first semicolon
	 * piece is "8". A value made only of separators, such as ",", splits to an empty array and is
	 * returned whole.
	 */
	private String getMRULatestProperty(String key) {
        String value = getProperty(key);
        String[] subvalues = value.split(SEP);
        if (subvalues == null || subvalues.length == 0)
        	return value;
        String[] subsubvalues = subvalues[0].split(SUB_SEP);
        if (subsubvalues == null || subsubvalues.length == 0)
        	return subvalues[0];

        return subsubvalues[0];
    }

	public void setBooleanProperty(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

	public void setBooleanProperty(String key, String value) {
        setBooleanProperty(key, Boolean.parseBoolean(value));
    }

	/**
	 * A key holding an empty string counts as present and is left alone; only a key with no entry
	 * is set.
	 */
	public void setBooleanPropertyIfEmpty(String key, boolean value) {
    	String cur = getProperty(key);
    	if(cur == null) {
    	      setBooleanProperty(key, value);
    	}
    }

	/**
	 * The constructor runs this on an empty map, so every key gets its default. On a later call
	 * the IfEmpty steps keep existing values, but the capture size and OS config file are
	 * overwritten each time. A "refresh" preference with no stored or default value reads as 0.
	 */
	public void setDefaults () {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		setIntPropertyIfEmpty(PROP_TYPE, -1);
		setIntPropertyIfEmpty(PROP_CLOCK, -1);
		setIntPropertyIfEmpty(PROP_RATE, store.getInt("refresh")); //$NON-NLS-1$
		setBooleanPropertyIfEmpty(PROP_MANUAL, false);
		setBooleanPropertyIfEmpty(PROP_TIMESTAMPS, true);
		setIntPropertyIfEmpty(PROP_MAX_SAMPLE_RATE, SwvConfigurePCSample.MAX_SAMPLE_RATE);

		setPropertyIfEmpty(PROP_INT_TRACE_FLAG, Boolean.toString(true));
		setPropertyIfEmpty(PROP_INT_STATS_FLAG, Boolean.toString(true));
		setIntProperty(PROP_CAPTURE_SIZE, DEFAULT_CAPTURE_SIZE);
		setPropertyIfEmpty(PROP_OS_CONFIG_FLAG, Boolean.toString(false));
		setProperty(PROP_OS_CONFIG_FILE, EMPTY_STRING);
		setPropertyIfEmpty(PROP_HOST_STRINGS_FILE, EMPTY_STRING);
		setPropertyIfEmpty(PROP_HOST_STRINGS_ID, EMPTY_STRING);
		// The stored performance counter preference is read but not applied
		store.getBoolean("perfcount"); //$NON-NLS-1$
		setBooleanPropertyIfEmpty(PROP_PERF_COUNTERS, false);
	}

 	public void setIntProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

	/**
	 * Stores the decoded number in decimal form, so "0x10" is saved as "16"; text that is not a
	 * number is saved as "0".
	 */
	public void setIntProperty(String key, String value) {
        int iValue = 0;
        try {
        	iValue = (int) ((Long.decode(value)).longValue() & 0xFFFFFFFF);
        }
        catch (NumberFormatException e) {
        }
        setIntProperty(key, iValue);
    }

	public void setIntPropertyIfEmpty(String key, int value) {
        String cur = getProperty(key);
    	if(cur == null) {
    		setIntProperty(key, value);
    	}
    }

	public void setPropertyIfEmpty(String key, String value) {
        String cur = getProperty(key);
        if(cur == null) {
        	setProperty(key, value);
	    }
    }
}
