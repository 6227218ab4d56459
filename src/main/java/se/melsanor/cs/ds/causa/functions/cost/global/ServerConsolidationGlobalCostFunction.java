/*
 * Global cost for consolidation which, unlike the load balancing sum, skips PMs that host no VMs.
 * With a local cost of one minus the squared ratio, a PM at ratio 0.5 adds 0.75 and one at 1.0
 * adds 0, so packing the load onto fewer PMs lowers the total.
 */
package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Sums the local cost over the non-idle physical machines only, so an emptied machine costs
 * nothing.
 */
public class ServerConsolidationGlobalCostFunction implements GlobalCostFunction {

    private final LocalCostFunction localCostFunction;

    private ServerConsolidationGlobalCostFunction(LocalCostFunction localCostFunction) {
        this.localCostFunction = localCostFunction;
    }

    public static GlobalCostFunction getInstance(LocalCostFunction localCostFunction) {
        return new ServerConsolidationGlobalCostFunction(localCostFunction);
    }

    /**
     * Example: two PMs at ratio 0.5 each cost 0.75 + 0.75 = 1.5. The same load as ratio 1.0 on one
     * PM costs 0, because the other PM is idle and skipped.
     */
    @Override
    public double getCost(DataCenter datacenter, DataCenter.Configuration configuration) {
        double cost = 0.0;
        for (PhysicalMachine pm : datacenter.getNonIdlePhysicalMachines(configuration)) {
            cost += localCostFunction.getCost(pm, datacenter.getVirtualMachines(pm, configuration));
        }
        return cost;
    }
}
