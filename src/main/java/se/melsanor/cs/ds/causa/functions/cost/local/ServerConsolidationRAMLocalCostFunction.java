package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * One minus the squared RAM utilization ratio, so packing load onto fewer PMs lowers the sum.
 */
public class ServerConsolidationRAMLocalCostFunction implements LocalCostFunction {

    public static final ServerConsolidationRAMLocalCostFunction SINGLETON = new ServerConsolidationRAMLocalCostFunction();

    private ServerConsolidationRAMLocalCostFunction() {

    }

    @Override
    public double getCost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        final double ratio = physicalMachine.getRAMUtilizationRatio(virtualMachines);
        // A full PM costs 0, a half-full one 0.75, and an empty one 1, so fuller hosts score
        // lower.
        return 1.0 - ratio * ratio;
    }
}
