/*
 * Stand-in for the maker's licence service (com.fenvavio.utils.license.LicenseManager), which
 * cannot be had: it reports the licence by throwing it, and here it always refuses (UNREGISTERED).
 */
package com.fenvavio.utils.license;

import com.fenvavio.utils.license.types.AbstractLicense;
import com.fenvavio.utils.license.types.UNREGISTERED;

public class LicenseManager {

	/**
	 * @throws AbstractLicense always UNREGISTERED
	 */
	public void getLicense() throws AbstractLicense {
		throw new UNREGISTERED();
	}
}
