package com.fenvavio.swv.preferences;

/**
 * Constants can be defined here that are used outside of view part classes.
 */
public interface ISwvConstants {
    /**
     * Update Refresh Rate.
     */
    public static final String P_REFRESH_RATE = "refresh"; //$NON-NLS-1$

    /**
     * Show CPI graphs.
     */
    public static final String P_PERFORMANCE_COUNTERS = "perfcount"; //$NON-NLS-1$

    /**
     * Show exception trace.
     */
    public static final String P_SHOW_EXP_TRACE = "showexptrace"; //$NON-NLS-1$

    /**
     * Max count for instruction sample for CPI plot.
     */
    public static final String P_CPI_MAX_SAMPLE = "cpi_max_sample"; //$NON-NLS-1$

    /**
     * Default max count for instruction sample for CPI plot.
     */
    public static final String P_CPI_MAX_SAMPLE_DEFAULT_VALUE = "15000"; //$NON-NLS-1$

    /**
     * Show Status Pane error words.
     */
    public static final String P_SHOW_STATUS_ERRORS = "showerrors"; //$NON-NLS-1$

    /**
     * Show Status Pane Bad packets.
     */
    public static final String P_SHOW_BAD_PACKETS = "showBadPackets"; //$NON-NLS-1$

    /**
     * Display local time in trace streams.
     */
    public static final String P_TIMESTAMPS = "timestamps"; //$NON-NLS-1$

    /**
     * Smart format enabled in expressions page.
     */
    public static final String P_SMART_FORMAT = "smartformat"; //$NON-NLS-1$

    /**
     * Default expression format.
     */
    public static final String P_DEFAULT_EXPRESSION_FORMAT = "expformat"; //$NON-NLS-1$

    /* Maximums for capture data stored in view data models */
    public static final String P_HOST_STRINGS_CAPTURE_SIZE = "hoststringscapturesize"; //$NON-NLS-1$
    /**
     * Each capture-size key holds an entry count, defaulted to 1024 and limited to at least 16 on
     * the preference page.
     */
    public static final String P_EXP_TRACE_CAPTURE_SIZE = "exptracecapturesize"; //$NON-NLS-1$
    public static final String P_INTERRUPTS_CAPTURE_SIZE = "interruptscapturesize"; //$NON-NLS-1$

    /**
     * Icons
     */
    public static final String sIMG_CONFIGURE = "configure"; //$NON-NLS-1$
    /**
     * Icon keys are registry names, not file paths; renaming one breaks lookups of that image.
     */
    public static final String sIMG_CRT64x64 = "crt64x64"; //$NON-NLS-1$
    public static final String sIMG_CRT16x16 = "crt16x16"; //$NON-NLS-1$
    public static final String sIMG_INTERRUPT = "interrupt"; //$NON-NLS-1$
    public static final String sIMG_PAUSE = "pause"; //$NON-NLS-1$
    public static final String sIMG_PROFILE = "profile"; //$NON-NLS-1$
    public static final String sIMG_SAVE = "save"; //$NON-NLS-1$
    public static final String sIMG_RUN = "run"; //$NON-NLS-1$
    /**
     * Shares the string "refresh" with P_REFRESH_RATE, which is harmless only because icon keys
     * and preference keys live in different stores.
     */
    public static final String sIMG_REFRESH = "refresh"; //$NON-NLS-1$
    public static final String sIMG_STOP = "stop"; //$NON-NLS-1$
    public static final String sIMG_TRACE = "trace"; //$NON-NLS-1$
}
