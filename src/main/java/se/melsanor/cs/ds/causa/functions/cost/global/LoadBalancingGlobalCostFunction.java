/*
 * Global cost for load balancing. Instances come only from getInstance, which wraps the given
 * local cost function in a new object on each call. Every PM contributes its local cost, so an
 * empty PM adds whatever the local function gives it.
 */
package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Sums the local cost over all physical machines, idle ones included.
 */
public class LoadBalancingGlobalCostFunction implements GlobalCostFunction {

    private final LocalCostFunction localCostFunction;

    private LoadBalancingGlobalCostFunction(LocalCostFunction localCostFunction) {
        this.localCostFunction = localCostFunction;
    }

    public static GlobalCostFunction getInstance(LocalCostFunction localCostFunction) {
        return new LoadBalancingGlobalCostFunction(localCostFunction);
    }

    /**
     * If the local cost is the squared utilization ratio, ratios 0.5 and 0 sum to 0.25, while 0.25
     * and 0.25 sum to 0.125. The even split is therefore cheaper.
     */
    @Override
    public double getCost(DataCenter datacenter, DataCenter.Configuration configuration) {
        double cost = 0.0;
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            cost += localCostFunction.getCost(pm, datacenter.getVirtualMachines(pm, configuration));
        }
        return cost;
    }
}
