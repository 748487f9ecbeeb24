/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.command.CommandFactory (CDT is not served). The
 * plug-in only passes it around; commands go to gdb through MISession.postCommand.
 */
package org.eclipse.cdt.debug.mi.core.command;

/**
 * Has no members, unlike CDT's, whose factory creates MI commands.
 */
public class CommandFactory {
}
