/*
 * Local cost that grows with the square of the RAM ratio. One heavily loaded PM therefore costs
 * more than two half-loaded ones.
 */
package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Squared RAM utilization ratio, so spreading load lowers the sum over all PMs.
 */
public class LoadBalancingRAMLocalCostFunction implements LocalCostFunction {

    public static final LoadBalancingRAMLocalCostFunction SINGLETON = new LoadBalancingRAMLocalCostFunction();

    private LoadBalancingRAMLocalCostFunction() {

    }

    /**
     * Ratio 0.5 gives 0.25 and ratio 0.75 gives 0.5625, so the cost rises faster than the load.
     */
    @Override
    public double getCost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        final double ratio = physicalMachine.getRAMUtilizationRatio(virtualMachines);
        return ratio * ratio;
    }
}
