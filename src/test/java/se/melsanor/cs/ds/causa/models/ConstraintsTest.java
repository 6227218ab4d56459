/*
 * Checks each kind of placement constraint through DataCenter.canHost and DataCenter.validate on
 * one small data center. PM1 has 8 cores and 16 RAM; PM2 has 4 cores and the label ssd. Each test
 * builds that data center with a different constraint list and compares placements that keep the
 * rule with placements that break it. canHost asks whether a PM can take one VM, or a group, on
 * top of a given configuration; validate judges a whole configuration.
 */
package se.melsanor.cs.ds.causa.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.pm;
import static se.melsanor.cs.ds.causa.Fixtures.vm;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.MaxCPUCoreCommitRatioGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.MaxRAMCommitRatioGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PMAffinityVirtualMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PMAntiAffinityVirtualMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PMLabelAffinityVirtualMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PMLabelAntiAffinityVirtualMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VMAffinityVirtualMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VMAntiAffinityVirtualMachineConstraint;

public class ConstraintsTest {

	private static final PhysicalMachine.Label SSD = new PhysicalMachine.Label("ssd");
	private static final VirtualMachine.Id VM1 = new VirtualMachine.Id("VM1");
	private static final VirtualMachine.Id VM2 = new VirtualMachine.Id("VM2");
	private static final VirtualMachine.Id VM3 = new VirtualMachine.Id("VM3");
	private static final PhysicalMachine.Id PM1 = new PhysicalMachine.Id("PM1");
	private static final PhysicalMachine.Id PM2 = new PhysicalMachine.Id("PM2");

	private static DataCenter datacenter(Constraint... constraints) {
		// PM2 is built with the full constructor so that it can carry the ssd label; its CPUs come
		// from a 4-core fixture PM.
		PhysicalMachine ssd = new PhysicalMachine(PM2, new PhysicalMachine.Label[] { SSD }, pm("PM2", 4, 16).getCPUs(), 16, 0, 0, 0, 0);
		// VM1 and VM2 need 2 cores and 8 RAM each; VM3 needs 4 cores and 4 RAM.
		return new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 16), ssd },
				new VirtualMachine[] { vm("VM1", 2, 8), vm("VM2", 2, 8), vm("VM3", 4, 4) }, constraints);
	}

	@Test
	public void overCommitConstraintsLimitWhatAHostCanTake() {
		DataCenter datacenter = datacenter(Fixtures.NO_OVERCOMMIT);
		DataCenter.Configuration configuration = configuration("VM1@PM1", "VM2@PM1");
		// VM1 and VM2 already fill PM1's 16 RAM, so VM3's 4 more do not fit; PM2 is still empty.
		assertFalse(datacenter.canHost(PM1, VM3, configuration));
		assertTrue(datacenter.canHost(PM2, VM3, configuration));
		assertTrue(datacenter.validate(configuration("VM1@PM1", "VM2@PM1", "VM3@PM2")));
		// VM1 and VM3 together need 6 cores on PM2, which has 4.
		assertFalse(datacenter.validate(configuration("VM1@PM2", "VM3@PM2")));
	}

	@Test
	public void commitRatioConstraintsCapTheUtilization() {
		// A 0.5 RAM commit cap lets each 16-RAM PM take at most 8.
		DataCenter ram = datacenter(MaxRAMCommitRatioGlobalConstraint.getInstance(0.5));
		// VM1 puts 8 RAM on PM1 and VM3 puts 4 on PM2, both within the cap.
		assertTrue(ram.validate(configuration("VM1@PM1", "VM3@PM2")));
		// Adding VM3 would bring PM1 to 12 of 16 RAM, above the 0.5 cap.
		assertFalse(ram.canHost(PM1, VM3, configuration("VM1@PM1")));
		// A core commit cap of 2.0 lets PM2's 4 cores carry 8 committed cores.
		DataCenter cpu = datacenter(MaxCPUCoreCommitRatioGlobalConstraint.getInstance(2.0));
		// 2 + 2 + 4 = 8 cores on PM2, exactly at the cap, is still accepted.
		assertTrue(cpu.validate(configuration("VM1@PM2", "VM2@PM2", "VM3@PM2")));
		assertFalse(cpu.canHost(PM2, new VirtualMachine.Id[] { VM1, VM2, VM3 }, configuration("VM1@PM2")));
	}

	@Test
	public void pmAndLabelConstraintsBindAVMToHosts() {
		// VM1 is bound to PM2 and VM2 is kept off it.
		DataCenter affinity = datacenter(PMAffinityVirtualMachineConstraint.getInstance(VM1, PM2),
				PMAntiAffinityVirtualMachineConstraint.getInstance(VM2, PM2));
		assertTrue(affinity.validate(configuration("VM1@PM2", "VM2@PM1")));
		assertFalse(affinity.validate(configuration("VM1@PM1")));
		assertFalse(affinity.validate(configuration("VM2@PM2")));
		// Label rules match PMs by label, not by id: VM3 needs an ssd PM and VM1 must avoid one,
		// and only PM2 carries the label.
		DataCenter labels = datacenter(PMLabelAffinityVirtualMachineConstraint.getInstance(VM3, SSD),
				PMLabelAntiAffinityVirtualMachineConstraint.getInstance(VM1, SSD));
		assertTrue(labels.validate(configuration("VM3@PM2", "VM1@PM1")));
		assertFalse(labels.validate(configuration("VM3@PM1")));
		assertFalse(labels.validate(configuration("VM1@PM2")));
	}

	@Test
	public void vmAffinityConstraintsLookAtTheVMsOnTheSameHost() {
		// These data centers hold no capacity rule, so only VM anti-affinity (apart) or affinity
		// (together) decides whether VM1 and VM2 may share a PM.
		DataCenter apart = datacenter(VMAntiAffinityVirtualMachineConstraint.getInstance(VM1, VM2));
		assertTrue(apart.validate(configuration("VM1@PM1", "VM2@PM2")));
		assertFalse(apart.validate(configuration("VM1@PM1", "VM2@PM1")));
		DataCenter together = datacenter(VMAffinityVirtualMachineConstraint.getInstance(VM1, VM2));
		assertTrue(together.validate(configuration("VM1@PM1", "VM2@PM1")));
		assertFalse(together.validate(configuration("VM1@PM1", "VM2@PM2")));
	}
}
