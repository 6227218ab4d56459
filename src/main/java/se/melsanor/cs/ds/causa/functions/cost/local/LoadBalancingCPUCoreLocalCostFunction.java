package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Squared CPU core utilization ratio, so spreading load lowers the sum over all PMs.
 */
public class LoadBalancingCPUCoreLocalCostFunction implements LocalCostFunction {

    public static final LoadBalancingCPUCoreLocalCostFunction SINGLETON = new LoadBalancingCPUCoreLocalCostFunction();

    private LoadBalancingCPUCoreLocalCostFunction() {

    }

    @Override
    public double getCost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        final double ratio = physicalMachine.getCPUCoreUtilizationRatio(virtualMachines);
        // Squaring penalizes peaks: ratios 0.5 and 0.5 sum to 0.5, while 1.0 and 0 sum to 1.0.
        return ratio * ratio;
    }
}
