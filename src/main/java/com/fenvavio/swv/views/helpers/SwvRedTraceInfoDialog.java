package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.Activator;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetLink;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

/**
 * Shows one link whose text includes the plugin bundle version; clicking a link opens its target
 * in the system's default handler.
 */
public class SwvRedTraceInfoDialog extends GadgetDialog{

	// Dialog Texts
	private static final String dialogTitle		= Messages.getString("AbstractRedTraceInfoDialog.1"); //$NON-NLS-1$
	private static final String dialogSubtitle	= Messages.getString("AbstractRedTraceInfoDialog.2"); //$NON-NLS-1$
	private static final String dialogInfo		= Messages.getString("AbstractRedTraceInfoDialog.3"); //$NON-NLS-1$
	private static final String redTraceInfo	= Messages.getString("AbstractRedTraceInfoDialog.4"); //$NON-NLS-1$


	/**
	 * SwvRedTraceInfoDialog is a GadgetDialog extension
	 * implementation that is used to display Red Trace related
	 * information
	 * 
	 * @param parentShell
	 */
	public SwvRedTraceInfoDialog(Shell parentShell) {
		super(parentShell, dialogTitle, dialogSubtitle);
		// The constructor passes a null expression and zero flags; getDialogData does not read
		// either parameter.
		setData(getDialogData(null, 0));
	}


	/**
	 * Returns GadgetData to control the view
	 * Creates GadgetLinks to present the Red Trace information
	 */
	private GadgetData[] getDialogData(String expression, int flags) {
		//get the version of red trace
		Version v = Activator.getDefault().getBundle().getVersion();
		// The format string receives major, minor, micro and qualifier in that order, so it must
		// use four placeholders matching that order.
		String redTrace = String.format(redTraceInfo, v.getMajor(), v.getMinor(), v.getMicro(), v.getQualifier());

		//create listener
		Listener linkListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				// event.text carries the link's href, which is handed straight to the operating
				// system launcher.
				Program.launch(event.text);
			}
		};

		return new GadgetData[]{
			new GadgetLink( 0, null, String.format(dialogInfo, redTrace), linkListener)
		};
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a single Close button is offered, mapped to OK so closing acts as the default
		// action.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
