/*
 * Stand-in for the maker's licence service type com.fenvavio.utils.license.types.EVALUATION_Expired:
 * an evaluation licence that has expired.
 */
package com.fenvavio.utils.license.types;

public class EVALUATION_Expired extends EVALUATION {

	private static final long serialVersionUID = 1L;
}
