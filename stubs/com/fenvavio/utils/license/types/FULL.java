/*
 * Stand-in for the maker's licence service type com.fenvavio.utils.license.types.FULL:
 * a full licence.
 */
package com.fenvavio.utils.license.types;

public class FULL extends AbstractLicense {

	private static final long serialVersionUID = 1L;
}
