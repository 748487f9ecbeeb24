package com.fenvavio.swv.views.canvas;

/**
 * Canvas view for interrupt trace; the INT_TYPE passed to the superclass selects this view's variant.
 */
public class SwvIntTrace extends SwvCanvas {

    public SwvIntTrace() {
        super(INT_TYPE);
    }

    @Override
    public String getIconName() {
        return "intgraph"; //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
        return this.getPartName();
    }
}
