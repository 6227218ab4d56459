/*
 * Checks how global evaluation functions aggregate per-PM values over three PMs, one of them idle.
 * Count and sum cover every PM, the idle one included. Mean and variance of the RAM ratio cover
 * only PMs that host a VM. With an empty configuration both mean and variance must be exactly
 * zero.
 */
package se.melsanor.cs.ds.causa.functions;

import static org.junit.Assert.assertEquals;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.pm;
import static se.melsanor.cs.ds.causa.Fixtures.vm;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.PowerUtilizationGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.CoarseGrainedPowerModel;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class AggregationFunctionsTest {

	private final DataCenter datacenter = new DataCenter(
			new PhysicalMachine[] { pm("PM1", 8, 16), pm("PM2", 8, 16), pm("PM3", 8, 16) },
			new VirtualMachine[] { vm("VM1", 1, 12), vm("VM2", 1, 4) },
			Fixtures.NO_OVERCOMMIT);
	// RAM ratios 0.75, 0.25 and an idle PM3
	private final DataCenter.Configuration configuration = configuration("VM1@PM1", "VM2@PM2");

	@Test
	public void countAndSumTakeEveryPM() {
		// Only PM3 hosts no VM, so exactly one PM is empty.
		assertEquals(1.0, NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
		// power 350 + 12 * 10 + 4 on PM1, 350 + 4 * 10 + 4 on PM2, and the idle 20 on PM3
		assertEquals(888.0, PowerUtilizationGlobalEvaluationFunction.getInstance(CoarseGrainedPowerModel.SINGLETON).getScore(datacenter, configuration), 1e-9);
	}

	@Test
	public void meanAndVarianceTakeOnlyActivePMs() {
		// The mean of 0.75 and 0.25 over the two active PMs is 0.5; counting idle PM3 as 0 would
		// give 1/3 instead.
		assertEquals(0.5, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
		// The variance around 0.5 is (0.25² + 0.25²) / 2 = 0.0625; counting PM3 as 0 would give
		// about 0.097.
		assertEquals(0.0625, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
	}

	@Test
	public void meanAndVarianceAreZeroWithNoActivePM() {
		DataCenter.Configuration empty = new DataCenter.Configuration();
		// The delta is 0.0, so only an exact zero passes; a NaN from averaging over no PMs would
		// fail.
		assertEquals(0.0, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON.getScore(datacenter, empty), 0.0);
		assertEquals(0.0, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON.getScore(datacenter, empty), 0.0);
	}
}
