/*
 * Stand-in for the maker's licence service type com.fenvavio.utils.license.types.UNREGISTERED:
 * no licence.
 */
package com.fenvavio.utils.license.types;

public class UNREGISTERED extends AbstractLicense {

	private static final long serialVersionUID = 1L;
}
