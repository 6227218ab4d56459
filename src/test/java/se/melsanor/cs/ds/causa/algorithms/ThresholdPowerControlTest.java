/*
 * Checks the power decisions of ThresholdPowerControl on small data centers of PMs with 8 cores
 * and 16 RAM, using the Fixtures helpers. Each case places some VMs, asks the controller for a
 * plan and compares the text of its first action, or an empty string when there is none. The idle
 * case also checks that AutoScaler returns the same first action.
 */
package se.melsanor.cs.ds.causa.algorithms;

import static org.junit.Assert.assertEquals;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.pm;
import static se.melsanor.cs.ds.causa.Fixtures.vm;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.demos.cactosy2.AutoScaler;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ThresholdPowerControlTest {

	/**
	 * The controller gets every PM id it may act on, PM3 included, even where the data center
	 * holds only PM1 and PM2. In that case PM3 is the one powered-down PM it can pick.
	 */
	private static final PhysicalMachine.Id[] ALL = { new PhysicalMachine.Id("PM1"), new PhysicalMachine.Id("PM2"), new PhysicalMachine.Id("PM3") };
	/**
	 * VM1 and VM2 each take 8 of a PM's 16 RAM (ratio 0.5); VM3 takes 2 (ratio 0.125).
	 */
	private static final VirtualMachine[] VMS = { vm("VM1", 1, 8), vm("VM2", 1, 8), vm("VM3", 1, 2) };

	/**
	 * An empty plan maps to "" so each check compares one string. Only the first action is
	 * rendered, so any later actions go unchecked.
	 */
	private static String plan(DataCenter datacenter, DataCenter.Configuration configuration) {
		OptimizationPlan plan = new ThresholdPowerControl(ALL).getOptimizationPlan(datacenter, configuration);
		return plan.isEmpty() ? "" : plan.getActions()[0].toString();
	}

	@Test
	public void powersUpTheFirstPoweredDownPMWhenEvenTheLeastLoadedIsAboveTheThreshold() {
		DataCenter two = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16) }, VMS, Fixtures.NO_OVERCOMMIT);
		// Both PMs sit at 8/16, so even the least loaded one is above the threshold, and PM3,
		// absent from this data center, is powered up.
		assertEquals("POWER UP PM3", plan(two, configuration("VM1@PM1", "VM2@PM2")));
		// PM2 at 2/16 is below the threshold: nothing to do.
		assertEquals("", plan(two, configuration("VM1@PM1", "VM3@PM2")));
	}

	@Test
	public void powersDownTheLastEmptyPMWhenTheLeastLoadedActiveIsBelowTheThreshold() {
		DataCenter three = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16), pm("PM3", 8, 16) }, VMS, Fixtures.NO_OVERCOMMIT);
		// PM1 at 2/16 is the only active PM and is below the threshold, so the last empty PM, PM3
		// rather than PM2, is powered down.
		assertEquals("POWER DOWN PM3", plan(three, configuration("VM3@PM1")));
		// PM1 at 8/16 is not below the threshold, so nothing is powered down although PM2 and PM3
		// are empty.
		assertEquals("", plan(three, configuration("VM1@PM1")));
	}

	@Test
	public void powersDownTheLastPMWhenNoPMHostsAnyVM() {
		DataCenter idle = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16) }, VMS, Fixtures.NO_OVERCOMMIT);
		assertEquals("POWER DOWN PM2", plan(idle, new DataCenter.Configuration()));
		assertEquals("POWER DOWN PM2", new AutoScaler(ALL).scale(idle, new DataCenter.Configuration()).getActions()[0].toString());
	}
}
