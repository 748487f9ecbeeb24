/*
 * Registers a default value in the plugin's preference store for the keys the preference page and
 * views read; a default applies only until a value is stored for that key.
 */
package com.fenvavio.swv.preferences;

import com.fenvavio.swv.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {
    private static final boolean SHOW_EXP_TRACE_DEFAULT = true;
    private static final boolean SHOW_PERF_COUNTERS_DEFAULT = true;

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // A refresh default of 1000 lies above the minimum of 500 that the preference page
        // enforces for this key.
        store.setDefault(ISwvConstants.P_REFRESH_RATE, 1000);
        store.setDefault(ISwvConstants.P_PERFORMANCE_COUNTERS, SHOW_PERF_COUNTERS_DEFAULT);
        store.setDefault(ISwvConstants.P_SHOW_EXP_TRACE, SHOW_EXP_TRACE_DEFAULT);
        // Integer.decode turns the shared string default into a number, so "15000" becomes 15000;
        // a non-numeric constant would throw NumberFormatException here.
        store.setDefault(ISwvConstants.P_CPI_MAX_SAMPLE, Integer.decode(ISwvConstants.P_CPI_MAX_SAMPLE_DEFAULT_VALUE));
        store.setDefault(ISwvConstants.P_SHOW_STATUS_ERRORS, true);
        store.setDefault(ISwvConstants.P_SHOW_BAD_PACKETS, false);
        store.setDefault(ISwvConstants.P_TIMESTAMPS, true);
        store.setDefault(ISwvConstants.P_SMART_FORMAT, true);
        // The add-expression dialog reads this default to prefill its format field.
        store.setDefault(ISwvConstants.P_DEFAULT_EXPRESSION_FORMAT, "0x%x"); //$NON-NLS-1$

        /* Capture buffer lengths */
        store.setDefault(ISwvConstants.P_HOST_STRINGS_CAPTURE_SIZE, 1024);
        // The capture size defaults of 1024 are above the minimum of 16 that the preference page
        // accepts.
        store.setDefault(ISwvConstants.P_EXP_TRACE_CAPTURE_SIZE, 1024);
        store.setDefault(ISwvConstants.P_INTERRUPTS_CAPTURE_SIZE, 1024);
    }
}
