/*
 * Clicks the trace viewer's control buttons and checks what TracePanel shows by counting the
 * VirtualMachinePanel components in its tree. The trace starts empty and adds one VM per step, so
 * the panel count equals the index of the configuration shown, from 0 to 3. Buttons are found by
 * their label and clicked directly. Play advances on its own, so the test polls the configuration
 * index before counting.
 */
package se.melsanor.cs.ds.causa.gui;

import static org.junit.Assert.assertEquals;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.pm;
import static se.melsanor.cs.ds.causa.Fixtures.vm;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Trace;

public class TraceVisualizerTest {

	/**
	 * Walks the tree depth first, counting the component itself and every descendant that is a VM
	 * panel.
	 */
	private static int countVirtualMachinePanels(Component component) {
		int count = (component instanceof TracePanel.VirtualMachinePanel) ? 1 : 0;
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				count += countVirtualMachinePanels(child);
			}
		}
		return count;
	}

	/**
	 * Depth-first search for the first JButton whose text matches exactly; returns null when none
	 * does. A nested container that holds the match is searched twice, once to test and once to
	 * return.
	 */
	private static JButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof JButton && ((JButton) child).getText().equals(text)) {
				return (JButton) child;
			}
			if (child instanceof Container && button((Container) child, text) != null) {
				return button((Container) child, text);
			}
		}
		return null;
	}

	@Test
	public void buttonsStepThroughTheConfigurationsOfTheTrace() throws Exception {
		DataCenter datacenter = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16) },
				new VirtualMachine[] { vm("VM1", 1, 4), vm("VM2", 1, 4), vm("VM3", 1, 4) }, Fixtures.NO_OVERCOMMIT);
		Trace.Builder builder = new Trace.Builder(datacenter, new DataCenter.Configuration());
		builder.add(OptimizationPlan.EMPTY, configuration("VM1@PM1"));
		builder.add(OptimizationPlan.EMPTY, configuration("VM1@PM1", "VM2@PM2"));
		builder.add(OptimizationPlan.EMPTY, configuration("VM1@PM1", "VM2@PM2", "VM3@PM2"));
		TracePanel tracePanel = new TracePanel(builder.getTrace());
		ControlPanel controlPanel = new ControlPanel(tracePanel);
		// Index 0 is the initial empty configuration, so no VM panel is shown.
		assertEquals(0, countVirtualMachinePanels(tracePanel));

		// ">>" steps forward one configuration, ">>|" jumps to the last, "<<" steps back one and
		// "|<<" returns to the start.
		button(controlPanel, ">>").doClick();
		assertEquals(1, countVirtualMachinePanels(tracePanel));
		button(controlPanel, ">>|").doClick();
		assertEquals(3, countVirtualMachinePanels(tracePanel));
		button(controlPanel, "<<").doClick();
		assertEquals(2, countVirtualMachinePanels(tracePanel));
		button(controlPanel, "|<<").doClick();
		assertEquals(0, countVirtualMachinePanels(tracePanel));

		// ">" plays the trace; the loop waits at most ten seconds for the index to reach the last
		// configuration.
		button(controlPanel, ">").doClick();
		long deadline = System.currentTimeMillis() + 10000;
		while (tracePanel.getConfigurationIndex() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// Runs an empty task on the event dispatch thread and waits for it, so updates already
		// queued there finish before the count.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(3, countVirtualMachinePanels(tracePanel));
	}
}
