/*
 * Greedy single-step placement. getOptimizationPlan picks one unplaced VM with the selector, tries
 * it on every PM that can host it, and scores each candidate by the local cost of that PM's VMs
 * with the new one added. The plan places the VM on the cheapest PM. When the chosen VM has no
 * host, the result is EMPTY and no other unplaced VM is tried.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * Places one VM per call: the selector picks it among the unplaced ones, and it goes to the PM
 * that can host it with the lowest local cost once it is added.
 */
public class BestFitPlacement implements OptimizationAlgorithm {

    private final Machine.Selector selector;
    private final LocalCostFunction costFunction;

    public BestFitPlacement(final Machine.Selector selector, final LocalCostFunction costFunction) {
        this.selector = selector;
        this.costFunction = costFunction;
    }

    @Override
    public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
        final VirtualMachine[] vms = datacenter.getUnplacedVirtualMachines(configuration);
        if (vms.length < 1) {
            return OptimizationPlan.EMPTY;
        }
        // The cast assumes the selector returns one of the elements of vms.
        final VirtualMachine vm = (VirtualMachine) selector.select(vms);

        PhysicalMachine.Id pmId = null;
        double minCost = Double.MAX_VALUE;
        for (final PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            if (!datacenter.canHost(pm, vm, configuration)) {
                continue;
            }
            final VirtualMachine[] hostedVMs = Util.merge(datacenter.getVirtualMachines(pm, configuration), vm);
            final double cost = costFunction.getCost(pm, hostedVMs);
            // The null check makes the first hosting PM win even if its cost equals
            // Double.MAX_VALUE. Because the comparison is strict, a tie keeps the PM met earlier.
            if (pmId == null || cost < minCost) {
                pmId = pm.getId();
                minCost = cost;
            }
        }

        if (pmId == null) {
            return OptimizationPlan.EMPTY;
        }
        return new OptimizationPlan(new OptimizationPlan.Placement(vm.getId(), pmId));
    }
}
