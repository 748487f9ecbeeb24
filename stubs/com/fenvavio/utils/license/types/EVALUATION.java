/*
 * Stand-in for the maker's licence service type com.fenvavio.utils.license.types.EVALUATION:
 * an evaluation licence.
 */
package com.fenvavio.utils.license.types;

public class EVALUATION extends AbstractLicense {

	private static final long serialVersionUID = 1L;
}
