/*
 * Checks local cost functions, which score one PM against the VMs it hosts, and the global cost
 * functions built from them over two PMs. Load balancing adds up each PM's squared utilization
 * ratio, so spreading load lowers the cost. Server consolidation uses one minus that square and
 * skips idle PMs, so packing load lowers it. fullerLeft and balanced differ only in where VM3
 * sits.
 */
package se.melsanor.cs.ds.causa.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.pm;
import static se.melsanor.cs.ds.causa.Fixtures.vm;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class CostFunctionsTest {

	// PM1 holds 12 of 16 RAM and PM2 4 of 16; moving VM3 (4 RAM) goes from the fuller to the emptier.
	private final DataCenter datacenter = new DataCenter(
			new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16) },
			new VirtualMachine[] { vm("VM1", 1, 4), vm("VM2", 1, 4), vm("VM3", 2, 4), vm("VM4", 1, 4) },
			Fixtures.NO_OVERCOMMIT);
	/**
	 * RAM at 12/16 on PM1 and 4/16 on PM2.
	 */
	private final DataCenter.Configuration fullerLeft = configuration("VM1@PM1", "VM2@PM1", "VM3@PM1", "VM4@PM2");
	/**
	 * Both PMs at 8/16 RAM.
	 */
	private final DataCenter.Configuration balanced = configuration("VM1@PM1", "VM2@PM1", "VM3@PM2", "VM4@PM2");

	@Test
	public void localCostsAreSquaresOfTheUtilizationRatio() {
		// The two VMs take 6 of 8 cores and 12 of 16 RAM, so both ratios are 0.75 and both squares
		// are 0.5625.
		PhysicalMachine pm = pm("PM1", 8, 16);
		VirtualMachine[] vms = { vm("VM1", 2, 4), vm("VM2", 4, 8) };
		assertEquals(0.5625, LoadBalancingCPUCoreLocalCostFunction.SINGLETON.getCost(pm, vms), 1e-9);
		assertEquals(0.5625, LoadBalancingRAMLocalCostFunction.SINGLETON.getCost(pm, vms), 1e-9);
		// Consolidation cost is one minus the squared ratio, so a fuller PM costs less.
		assertEquals(1 - 0.5625, ServerConsolidationRAMLocalCostFunction.SINGLETON.getCost(pm, vms), 1e-9);
	}

	@Test
	public void loadBalancingFavoursMovesFromFullerToEmptierPMs() {
		GlobalCostFunction lb = LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON);
		// (12/16)^2 + (4/16)^2 = 0.625 against 2 * (8/16)^2 = 0.5
		assertEquals(0.625, lb.getCost(datacenter, fullerLeft), 1e-9);
		// balanced comes to 0.5, below fullerLeft's 0.625.
		assertTrue(lb.getCost(datacenter, balanced) < lb.getCost(datacenter, fullerLeft));
	}

	@Test
	public void consolidationFavoursMovesToFullerPMsAndIgnoresIdleOnes() {
		GlobalCostFunction sc = ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON);
		// Added up, fullerLeft gives (1 - 0.5625) + (1 - 0.0625) = 1.375, and balanced gives 2 *
		// (1 - 0.25) = 1.5.
		assertTrue(sc.getCost(datacenter, fullerLeft) < sc.getCost(datacenter, balanced));
		// PM2 idle: only PM1 at 16/16 counts, 1 - 1 = 0, where the idle PM would add 1 if it counted.
		assertEquals(0.0, sc.getCost(datacenter, configuration("VM1@PM1", "VM2@PM1", "VM3@PM1", "VM4@PM1")), 1e-9);
	}
}
