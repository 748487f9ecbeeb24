/*
 * Integration tests of CRTDebugManager against a live debug session started through TestSession
 * with the C source PROGRAM, whose globals counter and samples give the tests symbols to inspect.
 * The first test follows one launch from start through suspend and resume to termination, checking
 * the manager's current launch, target, state flags, SWV connection and the TERMINATE events its
 * listener receives. The second checks MIExpression's address and size answers against the nm
 * symbol table of the program, and the globals reported by the target's IExecFileInfo. Each test
 * stores its session so the AfterEach method closes it.
 */
package com.fenvavio.debugmgr.mi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.core.model.ICThread;
import org.eclipse.cdt.debug.core.model.IExecFileInfo;
import org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.views.master.SwvViews;

public class CRTDebugManagerTest {

	/**
	 * The endless loop keeps the target running until it is terminated, and both uninitialized
	 * globals land in the bss section, which the nm pattern's type B relies on.
	 */
	private static final String PROGRAM = """
			#include <unistd.h>
			volatile int counter;
			short samples[8];
			int main(void) { for (;;) { counter++; samples[counter & 7]++; usleep(1000); } }
			"""; //$NON-NLS-1$

	private TestSession session;

	@AfterEach
	public void terminate() throws Exception {
		// Null when a test fails before it creates its session.
		if (session != null) {
			session.close();
		}
	}

	@Test
	public void launchedSessionIsCurrentSuspendsResumesAndEndsOnTerminate() throws Exception {
		CRTDebugManager manager = CRTDebugManager.getDefault();
		// A copy-on-write list, because debug events can arrive on a thread other than the test's.
		List<DebugEvent> terminations = new CopyOnWriteArrayList<>();
		ICRTDebugListener listener = (event, detail, data) -> {
			// Collects only events with code 1 whose data is a TERMINATE DebugEvent.
			if (event == 1 && ((DebugEvent) data).getKind() == DebugEvent.TERMINATE) {
				terminations.add((DebugEvent) data);
			}
		};
		manager.addListener(listener);
		try {
			session = new TestSession("swvsession", PROGRAM); //$NON-NLS-1$
			ILaunch launch = session.launch;
			assertSame(launch, manager.getCurrentLaunch());
			IDebugTarget target = manager.getDebugTarget();
			assertTrue(target instanceof CRTCDebugTarget);
			assertSame(launch, target.getLaunch());
			assertNotNull(manager.getGdbProcess(launch));
			assertEquals(session.project.getLocation().append("main.elf").toOSString(), CRTDebugUtils.getProgramName(launch)); //$NON-NLS-1$
			assertTrue(SwvViews.getDefault().isSwvConnected());
			assertTrue(manager.isRunning());
			assertFalse(manager.isSuspended());

			target.suspend();
			assertFalse(manager.isRunning());
			assertTrue(manager.isSuspended());
			target.resume();
			assertTrue(manager.isRunning());
			assertFalse(manager.isSuspended());

			launch.terminate();
			// Termination completes asynchronously, so the test polls until the manager has
			// dropped the launch and the launch reports terminated before it checks anything else.
			TestSession.waitFor(() -> manager.getCurrentLaunch() == null && launch.isTerminated());
			assertFalse(SwvViews.getDefault().isSwvConnected());
			assertTrue(terminations.stream()
					.anyMatch(e -> e.getSource() instanceof ICThread thread && thread.getDebugTarget() == target));
			assertFalse(manager.isRunning());
			assertFalse(manager.isSuspended());
		} finally {
			// Removed in finally so that a failing assertion does not leave the listener on the
			// shared default manager.
			manager.removeListener(listener);
		}
	}

	@Test
	public void miExpressionGivesTheAddressAndSizeOfAGlobal() throws Exception {
		CRTDebugManager manager = CRTDebugManager.getDefault();
		session = new TestSession("swvsession", PROGRAM); //$NON-NLS-1$
		ILaunch launch = session.launch;
		MIExpression expression = new MIExpression(manager.getGdbProcess(launch).getTarget().getMISession());
		// The ELF's symbol table: address, size, kind and name of each symbol.
		Process nm = new ProcessBuilder("nm", "-S", CRTDebugUtils.getProgramName(launch)).start(); //$NON-NLS-1$ //$NON-NLS-2$
		String symbols = new String(nm.getInputStream().readAllBytes());
		Matcher samples = Pattern.compile("(?m)^0*([0-9a-f]+) ([0-9a-f]+) B samples$").matcher(symbols); //$NON-NLS-1$
		// The whole nm output is the failure message, so a mismatch shows what nm printed.
		assertTrue(samples.find(), symbols);

		assertEquals("0x" + samples.group(1) + " <samples>", expression.getAddressOfExpression("samples")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(String.valueOf(Integer.parseInt(samples.group(2), 16)), expression.getSizeOfExpression("samples")); //$NON-NLS-1$
		// An unknown symbol must raise MIException rather than return a value.
		assertThrows(MIException.class, () -> expression.getAddressOfExpression("nosuch")); //$NON-NLS-1$

		IExecFileInfo info = manager.getDebugTarget().getAdapter(IExecFileInfo.class);
		List<String> globals = Arrays.stream(info.getGlobals()).map(IGlobalVariableDescriptor::getName).toList();
		// containsAll tolerates extra globals in the list.
		assertTrue(globals.containsAll(List.of("counter", "samples")), globals.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
