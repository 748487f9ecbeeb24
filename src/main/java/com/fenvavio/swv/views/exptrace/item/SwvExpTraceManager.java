/*
 * Owns the list of watched expression items for one MI debug session: it creates and deletes them
 * and looks them up by watch unit or by expression text. Deleting removes an item's trace before
 * dropping it from the list and disposing it. The list can be written as XML to a file in the
 * project's preference area and read back; on restore each saved entry is validated against the
 * target and rebuilt, and entries rejected while the target runs can be retried after pausing it.
 */
package com.fenvavio.swv.views.exptrace.item;

import com.fenvavio.swv.views.dialog.SwvAddExpressionDialog;
import com.fenvavio.swv.views.helpers.AbstractSwvViewParent;
import com.fenvavio.utils.dialogs.DisplayTextDialog;
import com.fenvavio.utils.general.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

public class SwvExpTraceManager
{
	/**
	 * Items in insertion order; adding does not check for an existing equal expression, and the
	 * lookups return the first match.
	 */
	private	ArrayList<SwvExpressionItem>   expressionItems;
	/**
	 * Passed to every item constructor and queried by validateExpression for whether the target is
	 * running.
	 */
	MISession                   miSession;

    /**
     * Resolved against the project scope location, so each project keeps its own saved list.
     */
    private static final String PREF_FILENAME       = "crtTraceVariables.xml";      //$NON-NLS-1$
    /**
     * Root tag of the saved XML; restoreState reads its children tagged
     * SwvExpressionItemDetail.TAG_ITEM.
     */
    private static final String TAG_TRACEMANAGER    = "SwvTraceManager";
    
	public	SwvExpTraceManager (MISession miSession)
	{
		this.miSession = miSession;
		expressionItems = new ArrayList<SwvExpressionItem>();
	}

	public	SwvExpressionItem createExpressionItem (ColumnViewer viewer, String expression, String format)
										  throws Exception
	{
		// If the constructor throws, nothing is added to the list.
		SwvExpressionItem expressionItem = new SwvExpressionItem (viewer, miSession, expression, format);
		expressionItems.add (expressionItem);
		return expressionItem;
	}

	public	void createExpressionItems (ColumnViewer viewer, SwvAddExpressionDialog dialog)
									 throws Exception
	{
		String expression = dialog.getExpression();
		String formatString = dialog.getFormatString();
		SwvExpressionItem item = new SwvExpressionItem (viewer, miSession, expression, formatString);

		boolean enableTrace = dialog.getTraceFlag ();
		// The trace is added before the item joins the list, so an addTrace failure leaves the
		// list unchanged.
		if (enableTrace)
		{
		    byte type = dialog.getTraceType();
			byte accessType = dialog.getAccessType();
			item.addTrace (type, accessType);
		}
		expressionItems.add (item);
	}

    public  void createExpressionItems (ColumnViewer viewer, SwvExpressionItem item, SwvAddExpressionDialog dialog)
                                     throws Exception
    {
        // This overload only adds a trace to an item the caller already holds; it does not add the
        // item to the list.
        byte type = dialog.getTraceType();
        byte accessType = dialog.getAccessType();
        item.addTrace (type, accessType);
    }

    public  void	    deleteAllExpressionItems()
    {
        // Iterates a snapshot because deleteExpressionItem removes from expressionItems; looping
        // over the list itself would throw ConcurrentModificationException.
        SwvExpressionItem[] items = getExpressionItems();
        for (int i = 0; i < items.length; i++)
        {
            SwvExpressionItem item = items[i];
            deleteExpressionItem(item);
        }
    }

	public	void		deleteExpressionItem (String expression)
											 throws Exception
	{
		if (expression == null)
		{
			throw new Exception (Messages.getString("SwvExpTraceManager.2")); //$NON-NLS-1$
		}

		SwvExpressionItem[] items = getExpressionItems();
		// Every item with an equal expression is deleted, not just the first, again over a
		// snapshot.
		for (int i = 0; i < items.length; i++)
		{
			SwvExpressionItem item = items[i];
			if (expression.equals(item.getExpression()))
			{
				deleteExpressionItem (item);
			}
		}
	}

	public	void		deleteExpressionItem (SwvExpressionItem item)
	{
		if (item != null)
		{
			// The trace is removed first, the item then leaves the list so lookups no longer
			// return it, and dispose comes last.
			item.removeTrace();				
			expressionItems.remove (item);
			item.dispose();
		}
	}

	public  SwvExpressionItem   findExpTraceItem(int watchUnit)
	{
		// Linear scan returning the first item with this watch unit, or null;
		// SwvExpTraceColumnProvider uses it to map trace rows back to items.
		for (Iterator iterator = expressionItems.iterator(); iterator.hasNext();)
        {
            SwvExpressionItem item = (SwvExpressionItem)iterator.next();
            if (item.getWatchUnit() == watchUnit)
            {
            	return item;
            }
        }
		
		return null;
	}

	public  SwvExpressionItem   findExpTraceItem(String expression)
	{
		for (Iterator iterator = expressionItems.iterator(); iterator.hasNext();)
		{
			SwvExpressionItem item = (SwvExpressionItem)iterator.next();
			// A null argument matches nothing and the method returns null.
			if (item.getExpression().equals (expression))
			{
				return item;
			}
		}

		return null;
	}

	private	SwvExpressionItem[]	getExpressionItems()
	{
		// Same copy as getWatchItems, used by the delete loops; changes to the returned array do
		// not touch the list.
		SwvExpressionItem[] items = new SwvExpressionItem[expressionItems.size()];
		expressionItems.toArray (items);
		return items;
	}

	public  SwvExpressionItem[]  getWatchItems()
	{
		SwvExpressionItem[] items = new SwvExpressionItem[expressionItems.size()];
		expressionItems.toArray (items);
		return items;
	}

	public void saveState(IProject project)
    {
        IScopeContext projectScope = new ProjectScope(project);
        IPath path = projectScope.getLocation().append(PREF_FILENAME);
        File varFile = path.toFile();
        
        // This is sort of complicated (because the object used by the view (the SwvExpressionItem)
        // has stuff that's not as easy as it might be to read/write - like the column viewer class
        // so this is a 2-step process but lets go for it:
        //      1) create an interim object (the SwvExpressionItemDetail) that contains all the info
        //      2) store that instead
        // On restore, make the object and then construct the SwvExpressionItem and add it back in
        
        // First create an xml document for saving
        XMLMemento mgrBlock = XMLMemento.createWriteRoot(TAG_TRACEMANAGER);
        
        // Now save in the mementoes for all the expressions
        Iterator it = expressionItems.iterator();
        while (it.hasNext())
        {
            SwvExpressionItem item = (SwvExpressionItem)it.next();
            SwvExpressionItemDetail detail = new SwvExpressionItemDetail(item);
            
            // Save it out
            detail.save(mgrBlock);
        }

        FileWriter writer = null;
        try
        {
            // getParentFile can be null for a bare file name, hence the check before mkdirs.
            if (varFile.getParentFile() != null && !varFile.getParentFile().exists())
            {
                varFile.getParentFile().mkdirs();
            }

            if (!varFile.exists())
            {
                varFile.createNewFile();
            }

            // FileWriter truncates an existing file, so the new XML replaces the old list rather
            // than appending to it.
            writer = new FileWriter(varFile);
            mgrBlock.save(writer);
        }
        catch (IOException e)
        {
            // Write failures are reported, not thrown, so callers cannot tell whether the state
            // was saved.
            Reporter.reportException(getClass().getSimpleName(), e);
        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (IOException e)
            {
                Reporter.reportException(getClass().getSimpleName(), e);
            }
        }
    }
    
    public void restoreState(final AbstractSwvViewParent parentView, ColumnViewer viewer)
    {
        // The project comes from the view's current launch, so restore reads that project's saved
        // list.
        IProject project = parentView.getProject(parentView.getCurrentLaunch());
        IScopeContext projectScope = new ProjectScope(project);
        IPath path = projectScope.getLocation().append(PREF_FILENAME);
        File varFile = path.toFile();
        
        // With no saved file nothing is restored and the existing list is left as is.
        if (!varFile.exists())
        {
            return;
        }

        FileReader reader = null;
        try
        {
            reader = new FileReader(varFile);
            IMemento mgrBlock = XMLMemento.createReadRoot(reader);

            // Get all the saved watch variables
            IMemento[] watchVariables = mgrBlock.getChildren(SwvExpressionItemDetail.TAG_ITEM);
            int numExceptions = 0;
            List<SwvExpressionItemDetail> badList = new LinkedList<SwvExpressionItemDetail>();
            StringBuffer badExpressions = new StringBuffer();
            
            // Restore this profile
            for (IMemento watchVariable : watchVariables)
            {
                // Create an interim object
                SwvExpressionItemDetail detail = SwvExpressionItemDetail.loadDetail(watchVariable);
                // loadDetail runs before this try, so an exception there leaves the loop and
                // reaches the outer catch, ending the restore with the items loaded so far kept.
                try
                {
                    // Validation runs first; an expression containing '.' or '[' fails while the
                    // target runs and is queued here for the retry below.
                    validateExpression(detail.getExpression());
                    
                    // Now we have the object, convert it out to the real thing
                    SwvExpressionItemDetail.load(detail, this, viewer);
                }
                catch (Exception e)
                {
                    numExceptions++;
                    badList.add(detail);
                    badExpressions.append(detail.getExpression() + "\n"); //$NON-NLS-1$
                }
            }
            
            // Was running, asked user to pause, we'll now try to add those
            if (numExceptions > 0 && parentView.isTargetRunning())
            {
                int linesInDlg = 200;
                DisplayTextDialog dlg = new DisplayTextDialog(viewer.getControl().getShell(),
                                                              "Problem Restoring trace variables", //$NON-NLS-1$
                                                              "Unable to restore the following variables whilst target running. Press OK to pause target and attempt to add or cancel to ignore listed variables", //$NON-NLS-1$
                                                              badExpressions.toString(),
                                                              linesInDlg,
                                                              false);
                // Cancel drops the failed entries for this session; since saveState writes only
                // listed items, the next save leaves them out of the file.
                if (dlg.open() == Window.OK)
                {
                    // Pause and try again
                    List<SwvExpressionItemDetail> stillBadList = new LinkedList<SwvExpressionItemDetail>();
                    StringBuffer stillBadExpressions = new StringBuffer();
                    // Suspending makes validateExpression see a stopped target, so complex
                    // expressions such as "buf[2]" or "s.x" can pass on the retry.
                    parentView.getDebugTarget().suspend();
                    for (SwvExpressionItemDetail detail : badList)
                    {
                        try
                        {
                            validateExpression(detail.getExpression());
                            
                            // Now we have the object, convert it out to the real thing
                            SwvExpressionItemDetail.load(detail, this, viewer);
                        }
                        catch (Exception e)
                        {
                            stillBadList.add(detail);
                            stillBadExpressions.append(detail.getExpression());
                            stillBadExpressions.append('\n');
                        }
                    }
                    // The target is resumed after the retry loop whatever the outcome; only
                    // entries that failed again are listed in the second dialog.
                    parentView.getDebugTarget().resume();
                    if (!stillBadList.isEmpty())
                    {
                        dlg = new DisplayTextDialog(viewer.getControl().getShell(),
                                                    "Problem Restoring trace variables", //$NON-NLS-1$
                                                    "Unable to restore the folloing variables:", //$NON-NLS-1$
                                                    stillBadExpressions.toString(),
                                                    linesInDlg,
                                                    false);
                        dlg.open();
                    }
                }
            }
            // Target not running, so just report the failures
            else if (numExceptions > 0 && !parentView.isTargetRunning())
            {
                // A stopped target gets no retry offer; the failures are only listed.
                int linesInDlg = 200;
                DisplayTextDialog dlg = new DisplayTextDialog(viewer.getControl().getShell(),
                                                              "Problem Restoring trace variables", //$NON-NLS-1$
                                                              "Unable to restore the folloing variables:", //$NON-NLS-1$
                                                              badExpressions.toString(),
                                                              linesInDlg,
                                                              false);
                dlg.open();
            }
                    
        }
        catch (FileNotFoundException e)
        {
        }
        catch (Exception e)
        {
            // A FileNotFoundException, such as the file vanishing after the exists check, is
            // ignored silently; any other failure while reading or parsing is reported here.
            Reporter.reportException(getClass().getSimpleName(), e);
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
                Reporter.reportException(getClass().getSimpleName(), e);
            }
        }
    }
    

    public int validateExpression(String expression) throws Exception
    {
        // The target's running state decides whether complex expressions are allowed.
        boolean running = miSession.getMIInferior().isRunning();

        // matches needs the whole string, so the .* on both sides make this true for any
        // expression containing '.' or '[': "arr[1]" and "cfg.rate" are complex, "count" is not.
        boolean complexExpression = expression.matches(".*[\\.\\[].*"); //$NON-NLS-1$

        if (running && complexExpression)
        {
            throw new MI2CDIException(new MIException(String.format(Messages.getString("SwvExpressionItem.0"), expression), "Unable to add complex variables when target is running - pause execution and retry.")); //$NON-NLS-1$
        }

        // Builds a throwaway item with no viewer and no format only to evaluate the expression; it
        // is never added to the list, any constructor exception propagates to the caller, and its
        // sizeof is returned.
        SwvExpressionItem item = new SwvExpressionItem (null, miSession, expression, null);
        return item.sizeof;
    }
}
