/*
 * Listens to SWV packets through the manager, times each request and reply pair, and keeps a
 * Properties map whose entries are shown as "key:value" lines in a ListViewer. traceInit creates
 * the map and registers the listener, and it can also open a packet trace file; traceTerminate
 * undoes both. In snoopPacket, a type 0 packet starts the clock and a type 1 packet stops it,
 * updates the timing statistics, and turns the reply into a map entry. On timer events the viewer
 * posts its own bad-packet request, and the dontSnoop flag keeps those exchanges out of the
 * statistics. refresh pushes the map to the viewer on the display thread.
 */
package com.fenvavio.swv.views.info;

import com.fenvavio.debugcommon.swv.ISwvPacketListener;
import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.swv.SwvManager;
import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.packets.SwvConfigurePCSample;
import com.fenvavio.swv.packets.SwvConfigureProfile;
import com.fenvavio.swv.packets.SwvRequestBadPacketCount;
import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.packets.SwvRequestIntStatistics;
import com.fenvavio.swv.packets.SwvRequestProfile;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptHeader;
import com.fenvavio.swv.views.profile.model.SwvProfileHeader;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.SWTUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Displays SWV connection information and packet statistics as a list.
 */
public class SwvInfoViewer extends AbstractSwvViewPart implements ISwvPacketListener
{
	/**
	 * Display area
	 */
	private Composite infoComp;
	private ListViewer listViewer;
	/**
	 * Is null before traceInit and again after traceTerminate; a key whose value is null is
	 * removed, not stored.
	 */
	private Properties information;
	/**
	 * Becomes true after the first comparison, and after that doCheckClock skips its two requests
	 * and returns null.
	 */
	private boolean checkClock;
	
	private long maxTime;
	/**
	 * Starts at Long.MAX_VALUE so that the first sample always becomes the minimum.
	 */
	private long minTime;
	private long totalTime;
	private long count;
	
	/**
	 * Holds the send timestamp after a type 0 packet, then the elapsed milliseconds once a type 1
	 * reply arrives.
	 */
	private long packetTime;
	
	/**
	 * Makes traceInit and traceTerminate act only on a change of state, so a repeated call does
	 * not register or unregister twice.
	 */
	private boolean initialized = false;
	
	// Set while this viewer sends its own requests, so they are not snooped.
	private boolean dontSnoop = false;
	
	private boolean packetTrace;
	private FileOutputStream fout = null;
	private PrintStream out = null;
	
	/**
	 * Both flags are read once from the plugin preferences in the constructor.
	 */
	private boolean showStatusError;
	private boolean showBadPackets;
	
	public static final String MSG_LICENSE_DISCARDED_PACKETS = Messages.getString("SwvInfoViewer.0"); //$NON-NLS-1$
	
	/**
	 * Constructor.
	 */
	public SwvInfoViewer()
	{
		checkClock = false;
		count = 0;
		maxTime = 0;
		minTime = Long.MAX_VALUE;
		totalTime = 0;
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		showStatusError = store.getBoolean("showerrors"); //$NON-NLS-1$
		showBadPackets = store.getBoolean("showBadPackets"); //$NON-NLS-1$
	}
	
	/**
	 * Updates running statistics with integer-average timing, for example samples of 10 and 30 ms
	 * give min 10, max 30 and average 40/2 = 20. The line is then stored under a fixed key,
	 * replacing the previous one.
	 */
	private void calcStats(SwvPacket packet, long time)
	{
		minTime = Math.min(minTime, time);
		maxTime = Math.max(maxTime, time);
		count++;
		totalTime += time;
		
		String msg = String.format(Messages.getString("SwvInfoViewer.1"), packet.getClass().getSimpleName(), time, minTime, maxTime, totalTime / count); //$NON-NLS-1$
		information.setProperty(Messages.getString("SwvInfoViewer.2"), msg); //$NON-NLS-1$
		
		refresh();
	}
	
	
	@Override
	public boolean configure(boolean configure)
	{
		// Empty.
		return false;
	}

	@Override
	public void configureToolBar(IToolBarManager localToolbar)
	{
		// Empty.
	}

	@Override
	public void createActions()
	{
		// Empty.
	}

	@Override
	public void createPartControl(Composite parent)
	{
		infoComp = SWTUtils.createStandardComposite(parent, 2);
		listViewer = new ListViewer(infoComp, SWT.BORDER);
		// The list spans both columns of the two-column composite and fills the area.
		SWTUtils.setLayoutData(listViewer.getControl(), 2, GridData.FILL_BOTH);

		listViewer.setContentProvider(new IStructuredContentProvider()
		{
			public void dispose()
			{
				Activator.getDefault().trace("Disposing ..."); //$NON-NLS-1$
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}

			// Builds one "key:value" string per property that has a value; the order follows the
			// Properties enumeration, not the insertion order.
			public Object[] getElements(Object inputElement)
			{
				Properties properties = (Properties)inputElement;
				ArrayList<String> list = new ArrayList<String>();
				Enumeration<?> props = properties.propertyNames();
				while (props.hasMoreElements())
				{
					String key = (String)props.nextElement();
					String value = properties.getProperty(key);
					if (value != null)
					{
						list.add(key + ":" + value); //$NON-NLS-1$
					}
				}
				
				return list.toArray();
			}
		});
		
		// refresh sets this same Properties object again after each change, so the list is rebuilt
		// from its current entries.
		listViewer.setInput(information);
		listViewer.setLabelProvider(new LabelProvider()
		{
			public Image getImage(Object element)
			{
				return null;
			}
			
			public String getText(Object element)
			{
				return (String) element;
			}
		});
	}

	@Override
	public void debugContextChanged(Object oldContext, Object newContext)
	{
		// Empty.
	}

	/**
	 * Posts GET_BAUD_AND_CLOCK and then GET_BAUD, and compares the coreClock of the two replies.
	 * It returns a message only on a mismatch and only on the first call, and sets dontSnoop so
	 * these replies are not counted.
	 */
	private String doCheckClock() throws SwvException
	{
		String msg = null;
		dontSnoop = true;
		
		if (!checkClock)
		{
			// Get actual clock.
			SwvRequestBaudRateAndConnect baud = new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.GET_BAUD_AND_CLOCK);
			baud.post();
			int actualClock = baud.coreClock;
			
			// Get configured clock.
			baud = new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.GET_BAUD);
			baud.post();
			int configuredClock = baud.coreClock;
			
			if (configuredClock != actualClock)
			{
				msg = String.format(Messages.getString("SwvInfoViewer.12"), actualClock, configuredClock); //$NON-NLS-1$
				Activator.getDefault().trace(msg);
			}
			
			checkClock = true;
		}
		
		dontSnoop = false;
		return msg;
	}
	
	@Override
	public void fillContextMenu(IMenuManager manager)
	{
		// Empty.
	}

	@Override
	public void fillLocalPullDown(IMenuManager manager)
	{
		// Empty.
	}

	@Override
	public Composite getControl()
	{
		return infoComp;
	}

	@Override
	public int getDialogType()
	{
		return 0;
	}

	@Override
	public String getIconName()
	{
		return "info"; //$NON-NLS-1$
	}

	@Override
	public String getTitle()
	{
		return Messages.getString("SwvInfoViewer.3"); //$NON-NLS-1$
	}

	@Override
	public void modelUpdated(Object object)
	{
		// Empty.
	}

	/**
	 * Maps a reply type to one information key. A null value removes that key, so a profile
	 * configure with enabled 0 clears the entry that SwvRequestProfile fills under the same key.
	 */
	private void processReplyPacket(SwvPacket packet)
	{
		String key = null;
		String value = null;
		if (packet instanceof SwvRequestBaudRateAndConnect)
		{
			key = Messages.getString("SwvInfoViewer.4"); //$NON-NLS-1$
			SwvRequestBaudRateAndConnect req = (SwvRequestBaudRateAndConnect)packet;
			String baud = req.format(SwvRequestBaudRateAndConnect.BAUD_RATE);
			String clock = req.format(SwvRequestBaudRateAndConnect.CORE_CLOCK);
			value = String.format(Messages.getString("SwvInfoViewer.5"), baud, clock); //$NON-NLS-1$
		}
		else if (packet instanceof SwvConfigurePCSample)
		{
			key = Messages.getString("SwvInfoViewer.6"); //$NON-NLS-1$
			SwvConfigurePCSample cfg = (SwvConfigurePCSample)packet;
			value = cfg.format(SwvConfigurePCSample.SAMPLE_RATE);
		}
		else if (packet instanceof SwvConfigureProfile)
		{
			SwvConfigureProfile req = (SwvConfigureProfile)packet;
			if (req.enabled == 0)
			{
				key = Messages.getString("SwvInfoViewer.8"); //$NON-NLS-1$
				value = null;
			}
		}
		else if (packet instanceof SwvRequestProfile)
		{
			SwvRequestProfile req = (SwvRequestProfile)packet;
			SwvProfileHeader hdr = req.getProfileHeader();
			if (hdr != null)
			{
				key = Messages.getString("SwvInfoViewer.8"); //$NON-NLS-1$
				long tot = hdr.totalSamples;
				byte lost = hdr.numLost;
				value = String.format(Messages.getString("SwvInfoViewer.7"), tot, lost); //$NON-NLS-1$
				// If status bit 0x02 is set, the discarded-packets notice is shown; otherwise a
				// null message clears the status.
				if ((hdr.getStatus() & 0x02) != 0)
				{
					statusMessage(MSG_LICENSE_DISCARDED_PACKETS, true);
				}
				else
				{
					statusMessage(null, true);
				}
			}
		}
		else if (packet instanceof SwvRequestIntStatistics)
		{
			SwvRequestIntStatistics req = (SwvRequestIntStatistics)packet;
			SwvInterruptHeader hdr = req.getInterruptHeader();
			if (hdr != null)
			{
				long tot = hdr.totalSamples;
				byte lost = hdr.numLost;
				value = String.format(Messages.getString("SwvInfoViewer.7"), tot, lost); //$NON-NLS-1$
				key = Messages.getString("SwvInfoViewer.10"); //$NON-NLS-1$
				if ((hdr.getStatus() & 0x02) != 0)
				{
					statusMessage(MSG_LICENSE_DISCARDED_PACKETS, true);
				}
				else
				{
					statusMessage(null, true);
				}
			}
		}
		
		if (key != null)
		{
			if (value == null)
			{
				information.remove(key);
			}
			else
			{
				information.setProperty(key, value);
			}
		}

		// Runs even when no key matched, so the viewer also picks up the statistics line set just
		// before in calcStats.
		refresh();
	}
	
	/**
	 * SWT widgets may be touched only on the display thread, so setInput is posted with asyncExec
	 * and any exception is traced, not thrown. Nothing is done until a content provider has been
	 * set in createPartControl.
	 */
	public void refresh()
	{
		Object contentProvider = listViewer.getContentProvider();
		if (contentProvider != null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						listViewer.setInput(information);
					}
					catch (Exception e)
					{
						Activator.getDefault().trace(e);
					}
				}
			});
				
		}
	}
	
	@Override
	public void setFocus()
	{
		infoComp.setFocus();
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Empty.
	}

	@Override
	public void snoopPacket(int type, SwvPacket packet)
	{
		// Drops the exchanges this viewer posts itself from both timing and display.
		if (dontSnoop)
		{
			return;
		}
		
		switch (type)
		{
			// A type 0 packet records the send time; a type 1 reply turns it into the elapsed time
			// before stats and display are updated.
			case 0:
				packetTime = System.currentTimeMillis();
				if (packetTrace)
				{
					out.println(packet);
				}
				break;
			case 1:
				packetTime = System.currentTimeMillis() - packetTime;
				
				if (packetTrace)
				{
					out.println(packet);
				}
				
				calcStats(packet, packetTime);
				processReplyPacket(packet);
				break;
			default: break;
		}
	}
	
	private void statusMessage(String msg, boolean isError)
	{
		// The error flag passes through only when the showerrors preference is off: isError true
		// with showStatusError true reports false.
		Reporter.statusMessage(msg, isError && !showStatusError);
	}
	
	@Override
	public void timerEventOccured(boolean manual, long time)
	{
		dontSnoop = true;
		try
		{
			SwvRequestBadPacketCount req = new SwvRequestBadPacketCount();
			req.post();
			if (information != null)
			{
				information.setProperty(Messages.getString("SwvInfoViewer.11"), req.format(0)); //$NON-NLS-1$
			}
			refresh();
			
			int incidents = req.incidents;
			int packets = req.packets;
			int overflowPackets = req.overflowPackets;
			
			String msg = null;
			// The check packets > 0 rules out division by zero before the rate is worked out.
			if (showBadPackets && packets > 0)
			{
				// The rate is in per mille: 3 incidents in 500 packets gives 3000/500 = 6, which
				// is at least 5 and so triggers the warning.
				int bad = (incidents * 1000) / packets;

				if (bad >= 5)
				{
					// A clock mismatch message takes the place of the generic bad-packet message.
					msg = doCheckClock();
					
					if (msg == null)
					{
						msg = String.format(Messages.getString("SwvInfoViewer.13"), incidents, packets, overflowPackets); //$NON-NLS-1$
					}
				}
			}
			
			// A null message clears any earlier status warning.
			statusMessage(msg, true);
			if (msg != null)
			{
				Activator.getDefault().trace(msg);
			}
		}
		catch (Exception e)
		{
			Activator.getDefault().trace(e);
		}
		
		// Cleared after the catch, so a failed request still lets later snooping resume.
		dontSnoop = false;
	}
	
	@Override
	public boolean traceConfigure(int type, SwvProperties properties) throws SwvException
	{
		refresh();
		return true;
	}
	
	@Override
	public void traceInit()
	{
		if (!initialized)
		{
			packetTrace = Activator.getDefault().isTracing();
			if (packetTrace)
			{
				try
				{
					// The trace goes to packettrace.txt in the workspace root; any failure while
					// opening it turns packet tracing off and does not stop the init.
					File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
					File file = new File(root, "packettrace.txt"); //$NON-NLS-1$
					Activator.getDefault().trace("Packet t racing to " + file.getAbsolutePath()); //$NON-NLS-1$
					fout = new FileOutputStream(file);
					out = new PrintStream(fout);
				}
				catch (Exception e)
				{
					packetTrace = false;
					Activator.getDefault().trace(e);
				}
			}
			information = new Properties();
			getParentView().getSwvManager().addListener(this);
		}
		initialized = true;
	}
	
	@Override
	public void traceTerminate()
	{
		// Unregisters from the manager, drops the information map and closes the trace streams,
		// which traceInit reopens on the next session.
		if (initialized)
		{
			SwvManager swvMgr = getParentView().getSwvManager();
			if (swvMgr != null)
			{
				swvMgr.removeListener(this);
			}
			
			information = null;
			
			if (out != null)
			{
				try
				{
					out.close();
					out = null;
					fout.close();
					fout = null;
				}
				catch (IOException e)
				{
					// Ignore.
				}
			}
		}
		initialized = false;
	}

	@Override
	protected void traceUnconfigure() {
		// Empty.
	}
	
	@Override
	protected int getType() {
		return 0;
	}
}
