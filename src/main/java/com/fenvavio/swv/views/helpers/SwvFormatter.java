/*
 * Turns nanosecond durations into text. When the "smartformat" preference is on, the value is
 * scaled to the largest unit it reaches and shown with three decimals; otherwise it is shown as a
 * whole number of nanoseconds. The constructor reads the preference and subscribes to store
 * changes, which update the flag, so owners must call dispose to unsubscribe.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.Activator;

import java.text.NumberFormat;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class SwvFormatter implements IPropertyChangeListener
{
	// Time units
	private static final double SECONDS = 1E9;
	private static final double MILLIS = 1E6;
	private static final double MICROS = 1E3;
	private static final double NANOS = 1;

	
	private static String nanosConversionFormat = "%6.3f"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private NumberFormat numberFormat = NumberFormat.getInstance();
	private boolean smartFormat = true;

	public SwvFormatter()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.addPropertyChangeListener(this);
		smartFormat = store.getBoolean("smartformat"); //$NON-NLS-1$
		
		
		// With no fraction digits, 1234.6 prints as a whole number, for example "1,235" in locales
		// that group thousands.
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);	
	}
	
	/**
	 * Stops following the preference store, once the owner is disposed.
	 */
	public void dispose()
	{
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
	}

	public String formatNanos(double nanos)
	{
		StringBuilder sb = new StringBuilder();
		formatNanos(sb,nanos);
		return sb.toString();
	}

	public void formatNanos(StringBuilder sb,double nanos)
	{
		if (smartFormat)
		{
			String suffix = EMPTY_STRING;
			double div = 1;
			// Example: 2500000 is at least 1E6 but below 1E9, so it is divided by 1E6 and printed
			// as " 2.500ms", padded to width 6. Negative values fall into the ns branch.
			if (nanos < MICROS)
			{
				suffix = "ns"; //$NON-NLS-1$
				div = NANOS;
			}
			else if (nanos < MILLIS)
			{
				suffix = "us"; //$NON-NLS-1$
				div = MICROS;
			}
			else if (nanos < SECONDS)
			{
				suffix = "ms"; //$NON-NLS-1$
				div = MILLIS;
			}
			else
			{
				suffix = "s"; //$NON-NLS-1$
				div = SECONDS;
			}
			sb.append(String.format(nanosConversionFormat,nanos / div) + suffix);
		}
		else
		{
			sb.append(formatNumber(nanos)+"ns");
		}
	}
	
	public String formatNumber(double num)
	{
		return numberFormat.format(num);
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		if (event.getProperty().equals("smartformat")) //$NON-NLS-1$
		{
			// Passing the value through String.valueOf accepts either a Boolean or the string
			// "true"; anything else turns smart formatting off.
			smartFormat = Boolean.parseBoolean(String.valueOf(event.getNewValue()));
		} 
	}
}
