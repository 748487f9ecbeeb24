package com.fenvavio.swv.views.canvas;

/**
 * Canvas view for OS/application trace; the 1 passed to the superclass selects this variant.
 */
public class SwvOSAppTrace extends SwvCanvas {

    public SwvOSAppTrace() {
        super(1);
    }

    @Override
    public String getIconName() {
        return "osgraph"; //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
        return this.getPartName();
    }
}
