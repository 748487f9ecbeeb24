/*
 * Singleton data model for interrupt and OS event trace, holding counters, time bounds and a
 * 16-byte interrupt info buffer. getDefault creates the instance on first use; dispose only clears
 * the static reference, so the next getDefault builds a new one. newDataItem creates each event
 * item and attaches it as a child. Its SwvDataModel hooks for data, formatting and fixups return
 * null or 0.
 */
package com.fenvavio.swv.views.canvas.model;

import com.fenvavio.swv.model.SwvDataModel;

public class SwvInterruptTraceAndOSEventHeader extends SwvDataModel {
    public int element_count;
    public int count_ev_log;
    public int count_el;
    public double last_time;
    public double first_time;
    public int first_ev_log;
    public int first_index;
    public boolean ret_asked;
    public byte[] interruptInfo = new byte[16];

    static SwvInterruptTraceAndOSEventHeader instance = null;
    public static SwvInterruptTraceAndOSEventHeader getDefault() {
        if ( instance == null ) {
            instance = new SwvInterruptTraceAndOSEventHeader();
        }
        return instance;
    }

    public void dispose() {
        instance = null;
    }

    /**
     * Package-visible state that initialize sets back to 0.
     */
    int status = 0;
    @Override
    public void initialize() {
        // The reset covers counters, times and flags but leaves interruptInfo unchanged.
        super.initialize();
        count_ev_log = 0;
        count_el = 0;
        last_time = 0.0;
        first_time = 0.0;
        first_ev_log = 0;
        first_index = 0;
        element_count = 0;
        // After a reset ret_asked starts as true, unlike the numeric fields which start at zero.
        ret_asked = true;
        status = 0;
    }

    @Override
    public Object[] getData() {
        return null;
    }

    @Override
    public String format(int index) {
        return null;
    }

    @Override
    public int preFixup() {
        return 0;
    }

    @Override
    public int postFixup() {
        return 0;
    }

    /**
     * Each call adds another child, so the number of children grows by one per item created.
     */
    public SwvInterruptTraceAndOSEventItem newDataItem() {
        SwvInterruptTraceAndOSEventItem item = new SwvInterruptTraceAndOSEventItem();
        addChild(item);
        return item;
    }
}
