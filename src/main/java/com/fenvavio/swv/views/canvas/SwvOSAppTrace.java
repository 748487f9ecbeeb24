package com.fenvavio.swv.views.canvas;

/**
 * Canvas view for OS/application trace; the OS_APP_TYPE passed to the superclass selects this variant.
 */
public class SwvOSAppTrace extends SwvCanvas {

    public SwvOSAppTrace() {
        super(OS_APP_TYPE);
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
