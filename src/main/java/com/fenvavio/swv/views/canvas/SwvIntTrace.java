package com.fenvavio.swv.views.canvas;

/**
 * Canvas view for interrupt trace; the 0 passed to the superclass selects this view's variant.
 */
public class SwvIntTrace extends SwvCanvas {

    public SwvIntTrace() {
        super(0);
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
