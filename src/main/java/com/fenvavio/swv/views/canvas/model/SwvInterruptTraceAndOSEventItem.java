/*
 * One interrupt or OS event record, created as a child of the header model; its SwvDataModel hooks
 * return null or 0.
 */
package com.fenvavio.swv.views.canvas.model;

import com.fenvavio.swv.model.SwvDataModel;

public class SwvInterruptTraceAndOSEventItem extends SwvDataModel {
    public byte int_trans;
    public byte int_num;
    public double ts;
    public int ev_log_delta;
    public int ev_log_dist;
    public int delta;
    public byte bitmap;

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
}
