package com.fenvavio.debugmgr.mihelpers;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;

/**
 * Address and size of a C expression, evaluated by gdb through the MI session.
 */
public class MIExpression {

	private final MISession miSession;

	public MIExpression(MISession miSession) {
		this.miSession = miSession;
	}

	/**
	 * @return gdb's value of &(expression), e.g. "0x404010 <counter>"
	 * @throws MIException if gdb cannot evaluate it
	 */
	public String getAddressOfExpression(String expression) throws MIException {
		// The parentheses make the whole expression the operand of &, whatever operators it
		// contains.
		return evaluate("&(" + expression + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return gdb's value of sizeof(expression), e.g. "4"
	 * @throws MIException if gdb cannot evaluate it
	 */
	public String getSizeOfExpression(String expression) throws MIException {
		return evaluate("sizeof(" + expression + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String evaluate(String expression) throws MIException {
		// MI c-string quoting. Backslashes are doubled before quotes are escaped, so the added
		// backslashes are not doubled again.
		String quoted = '"' + expression.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// gdb's text as given, e.g. "0x404010 <counter>"; nothing is parsed into a number.
		return (String) miSession.postCommand("-data-evaluate-expression " + quoted).get("value"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
