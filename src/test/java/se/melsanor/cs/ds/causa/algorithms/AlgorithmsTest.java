/*
 * JUnit tests for the iteration terminator, best-fit and constraint programming placement, random
 * reconfiguration and constraint programming consolidation. Each runs against small fixture data
 * centers whose capacities leave exactly one right choice. Most tests check the plan of a single
 * step. The random reconfiguration test enacts two steps in a row and validates each resulting
 * configuration.
 */
package se.melsanor.cs.ds.causa.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.pm;
import static se.melsanor.cs.ds.causa.Fixtures.vm;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class AlgorithmsTest {

	/**
	 * Each PM has 8 cores and 16 RAM, and the VMs need 8, 2 and 12 RAM. VM1 and VM3 together need
	 * 20, so they never share a PM.
	 */
	private final DataCenter datacenter = new DataCenter(
			new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16) },
			new VirtualMachine[] { vm("VM1", 1, 8), vm("VM2", 1, 2), vm("VM3", 1, 12) },
			Fixtures.NO_OVERCOMMIT);

	@Test
	public void iterationLimitTerminatorLetsExactlyNIterationsRunPerInstance() {
		IterativeOptimizationAlgorithm.Terminator.Factory factory = new AbstractIterativeOptimizationAlgorithm.IterationLimitTerminator.Factory(2);
		// Two instances come from one factory, and the second again answers false twice before
		// true. This shows each instance keeps its own counter.
		for (int run = 0; run < 2; run++) {
			IterativeOptimizationAlgorithm.Terminator terminator = factory.getInstance();
			assertFalse(terminator.terminate());
			assertFalse(terminator.terminate());
			assertTrue(terminator.terminate());
		}
	}

	@Test
	public void bestFitPlacesTheSelectedVMOnTheLowestCostHost() {
		// RAM-size selector; with VM2 (2) and VM3 (12) unplaced, the first assertion expects VM3
		// to be picked.
		AbstractMachine.SizeSelector largest = new AbstractMachine.SizeSelector(AbstractMachine.RAMSizeMetric.SINGLETON);
		// VM3 is the largest unplaced VM and fits only on PM2.
		OptimizationPlan plan = new BestFitPlacement(largest, LoadBalancingRAMLocalCostFunction.SINGLETON).getOptimizationPlan(datacenter, configuration("VM1@PM1"));
		assertEquals("VM3@PM2", placementOf(plan));
		// VM2 fits both PM1 (8 of 16) and PM2 (12 of 16): load balancing takes the emptier, consolidation the fuller.
		DataCenter.Configuration configuration = configuration("VM1@PM1", "VM3@PM2");
		// Under load balancing, PM1 would rise to 10/16 and PM2 to 14/16. PM1 has the smaller
		// square and wins.
		assertEquals("VM2@PM1", placementOf(new BestFitPlacement(largest, LoadBalancingRAMLocalCostFunction.SINGLETON).getOptimizationPlan(datacenter, configuration)));
		// Under consolidation, one minus the square is lower for the fuller PM2 at 14/16, so the
		// choice flips.
		assertEquals("VM2@PM2", placementOf(new BestFitPlacement(largest, ServerConsolidationRAMLocalCostFunction.SINGLETON).getOptimizationPlan(datacenter, configuration)));
	}

	@Test
	public void bestFitIsEmptyWhenNothingIsUnplacedOrNoPMCanHost() {
		// The selector does not matter here, because the two cases below have no unplaced VM or
		// only one.
		BestFitPlacement algorithm = new BestFitPlacement(AbstractMachine.FirstComeFirstServeSelector.SINGLETON, ServerConsolidationRAMLocalCostFunction.SINGLETON);
		// All three VMs are mapped, so the unplaced list is empty and the first early return is
		// taken.
		assertTrue(algorithm.getOptimizationPlan(datacenter, configuration("VM1@PM1", "VM2@PM1", "VM3@PM2")).isEmpty());
		// A PM with 4 RAM cannot host an 8 RAM VM, so the loop finds no host and the second EMPTY
		// return is taken.
		DataCenter small = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 4) }, new VirtualMachine[] { vm("VM1", 1, 8) }, Fixtures.NO_OVERCOMMIT);
		assertTrue(algorithm.getOptimizationPlan(small, new DataCenter.Configuration()).isEmpty());
	}

	@Test
	public void randomValidationReconfigurationPlacesFirstThenMigratesThenGivesUp() {
		// A 16 RAM PM can hold VM1 and VM2 (8 each) together, but VM3 (10) fits only on a PM with
		// no other VM, since 8 + 10 = 18.
		DataCenter tight = new DataCenter(
				new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16) },
				new VirtualMachine[] { vm("VM1", 1, 8), vm("VM2", 1, 8), vm("VM3", 1, 10) },
				Fixtures.NO_OVERCOMMIT);
		// VM3 fits nowhere, so the step moves VM1 or VM2 onto the other PM.
		DataCenter.Configuration blocked = configuration("VM1@PM1", "VM2@PM2");
		// VM3 fails on both PMs, so the migration phase runs. Either VM can move, because the
		// other PM has 8 RAM free.
		OptimizationPlan plan = RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(tight, blocked);
		assertTrue(plan.getActions()[0] instanceof OptimizationPlan.Migration);
		DataCenter.Configuration moved = DataCenter.Configuration.enact(blocked, plan);
		assertTrue(tight.validate(moved));
		// Now the emptied PM takes VM3.
		plan = RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(tight, moved);
		// One PM now holds both 8 RAM VMs and the other is empty, so VM3 has exactly one host.
		DataCenter.Configuration placed = DataCenter.Configuration.enact(moved, plan);
		assertTrue(plan.getActions()[0] instanceof OptimizationPlan.Placement);
		assertTrue(tight.validate(placed));
		assertEquals(0, tight.getUnplacedVirtualMachines(placed).length);
		// One PM and nothing unplaced: no step is possible.
		DataCenter single = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 16) }, new VirtualMachine[] { vm("VM1", 1, 8) }, Fixtures.NO_OVERCOMMIT);
		// The only VM has no other PM to move to, because getRandomHost excludes its source.
		assertTrue(RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(single, configuration("VM1@PM1")).isEmpty());
	}

	@Test
	public void constraintProgrammingConsolidationMovesVMsOnlyOntoTheMostUtilizedPMs() {
		// PMi hosts 8 - i one-core VMs of 8 cores: PM1 to PM4 (4/8 and more) are the most
		// utilized, PM6 and PM7 the least, and PM5 (3/8) neither.
		PhysicalMachine[] pms = new PhysicalMachine[7];
		// 7 + 6 + ... + 1 = 28 VMs. Each needs only 1 RAM, so the 64 RAM PMs are limited by cores
		// alone.
		VirtualMachine[] vms = new VirtualMachine[28];
		String[] mappings = new String[vms.length];
		// i indexes the PMs and v runs across all VMs. The inner loop runs pms.length - i times,
		// which gives PM(i+1) that many VMs.
		for (int i = 0, v = 0; i < pms.length; i++) {
			pms[i] = pm("PM" + (i + 1), 8, 64);
			for (int j = i; j < pms.length; j++, v++) {
				vms[v] = vm("VM" + v, 1, 1);
				mappings[v] = "VM" + v + "@PM" + (i + 1);
			}
		}
		DataCenter loaded = new DataCenter(pms, vms, Fixtures.NO_OVERCOMMIT);
		ConstraintProgrammingMigration algorithm = new ConstraintProgrammingMigration(ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON));
		// Every action in the returned plans is expected to be a migration, as the cast below
		// assumes.
		OptimizationPlan[] plans = algorithm.getMigrationPermutationsConsolidation(loaded, configuration(mappings), 1, null);
		assertTrue(plans.length > 0);
		for (OptimizationPlan plan : plans) {
			for (OptimizationPlan.Action action : plan.getActions()) {
				String destination = ((OptimizationPlan.Migration) action).getDestinationPhysicalMachine().toString();
				// Comparing names as strings works because PM1 to PM7 each end in one digit, so
				// "PM1" to "PM4" sort before "PM5".
				assertTrue(plan.toString(), destination.compareTo("PM5") < 0);
			}
		}
	}

	@Test
	public void constraintProgrammingPlacementIsEmptyWhenNoPMCanHost() {
		// The same undersized PM as in the best-fit test, so the placement has no host.
		DataCenter small = new DataCenter(new PhysicalMachine[] { pm("PM1", 8, 4) }, new VirtualMachine[] { vm("VM1", 1, 8) }, Fixtures.NO_OVERCOMMIT);
		ConstraintProgrammingPlacement algorithm = new ConstraintProgrammingPlacement(AbstractMachine.FirstComeFirstServeSelector.SINGLETON, LoadBalancingRAMLocalCostFunction.SINGLETON);
		assertTrue(algorithm.getOptimizationPlan(small, new DataCenter.Configuration()).isEmpty());
	}

	/**
	 * Asserts the plan has exactly one action, casts it to a placement and formats it as "VM@PM"
	 * for comparison.
	 */
	private static String placementOf(OptimizationPlan plan) {
		assertEquals(1, plan.getActions().length);
		OptimizationPlan.Placement placement = (OptimizationPlan.Placement) plan.getActions()[0];
		return placement.getVirtualMachine() + "@" + placement.getPhysicalMachine();
	}
}
