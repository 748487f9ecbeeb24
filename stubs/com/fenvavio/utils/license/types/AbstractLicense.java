/*
 * Stand-in for the maker's licence service type com.fenvavio.utils.license.types.AbstractLicense:
 * the kind of licence, thrown by LicenseManager.getLicense().
 */
package com.fenvavio.utils.license.types;

public abstract class AbstractLicense extends Exception {

	private static final long serialVersionUID = 1L;
}
