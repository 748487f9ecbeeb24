/*
 * Builds a session from a C program and lists its globals through SwvVariableFinder, reading names
 * from label column 0 and types from column 1. It then expands the globals' children, a struct
 * into its fields and an array into its elements, and checks the names, types and the qualified
 * name of a nested element.
 */
package com.fenvavio.swv.views.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.views.exptrace.variables.SwvGlobalVariablesLabelProvider;
import com.fenvavio.swv.views.exptrace.variables.SwvSimpleIVariable;
import com.fenvavio.swv.views.exptrace.variables.SwvVariableFinder;
import com.fenvavio.swv.views.master.SwvViews;

/** The globals of the Add dialog, answered by the CDT index stand-in (gdb on the session's ELF). */
public class SwvIndexLookupTest {

	/**
	 * The program declares two data globals, motor and samples; scale and main are functions, so
	 * the count of 2 checks that functions are not listed.
	 */
	private static final String PROGRAM = """
			#include <stdint.h>
			typedef struct { int x; volatile uint8_t flags[3]; } point_t;
			struct motor { int speed; point_t pos; } motor;
			short samples[4];

			int
			scale(int v)
			{
				return v * 2;
			}

			int main(void) { return scale(motor.speed) + samples[1]; }
			"""; //$NON-NLS-1$

	private TestSession session;

	@AfterEach
	public void terminate() throws Exception {
		if (session != null) {
			session.close();
		}
	}

	@Test
	public void globalsAreListedWithTypesAndExpandIntoFieldsAndElements() throws Exception {
		session = new TestSession("swvglobals", PROGRAM); //$NON-NLS-1$
		SwvGlobalVariablesLabelProvider labels = new SwvGlobalVariablesLabelProvider();
		// Collectors.toMap throws on a duplicate key, so two globals with the same name fail the
		// test here.
		Map<String, SwvSimpleIVariable> globals = Arrays.stream(new SwvVariableFinder(SwvViews.getDefault()).getNonNullVariables())
				.collect(Collectors.toMap(v -> labels.getColumnText(v, 0), v -> v));
		assertEquals(2, globals.size(), globals.keySet().toString());
		assertEquals("motor", labels.getColumnText(globals.get("motor"), 1)); //$NON-NLS-1$ //$NON-NLS-2$
		// An array's type is shown as short[] with no length; its four elements show up only on
		// expansion.
		assertEquals("short[]", labels.getColumnText(globals.get("samples"), 1)); //$NON-NLS-1$ //$NON-NLS-2$

		SwvSimpleIVariable[] fields = globals.get("motor").getChildren(); //$NON-NLS-1$
		assertEquals("speed int, pos point_t", describe(labels, fields)); //$NON-NLS-1$
		SwvSimpleIVariable[] pos = fields[1].getChildren();
		// The typedef name point_t is kept, and the volatile qualifier stays on the array type and
		// on each element.
		assertEquals("x int, flags volatile uint8_t[]", describe(labels, pos)); //$NON-NLS-1$
		SwvSimpleIVariable[] flags = pos[1].getChildren();
		assertEquals("flags[0] volatile uint8_t, flags[1] volatile uint8_t, flags[2] volatile uint8_t", describe(labels, flags)); //$NON-NLS-1$
		assertEquals("samples[0] short, samples[1] short, samples[2] short, samples[3] short", //$NON-NLS-1$
				describe(labels, globals.get("samples").getChildren())); //$NON-NLS-1$
		// The qualified name joins the path from the global with dots and ends in the element's
		// index.
		assertEquals("motor.pos.flags[2]", flags[2].getQualifiedName()); //$NON-NLS-1$
	}

	/**
	 * Each variable becomes "name type", joined with ", ", so a whole level is compared in one
	 * string.
	 */
	private static String describe(SwvGlobalVariablesLabelProvider labels, SwvSimpleIVariable[] variables) {
		return Arrays.stream(variables).map(v -> labels.getColumnText(v, 0) + " " + labels.getColumnText(v, 1)) //$NON-NLS-1$
				.collect(Collectors.joining(", ")); //$NON-NLS-1$
	}
}
