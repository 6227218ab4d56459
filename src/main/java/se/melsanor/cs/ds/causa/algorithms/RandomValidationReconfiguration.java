/*
 * Produces one random step per call that respects host capacity, trying placements before
 * migrations. Each phase goes through its candidate VMs and stops at the first one with any
 * eligible host, so a VM that fits nowhere does not block the others. The returned plan holds at
 * most one action, and it is EMPTY when neither phase finds a host.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * One random valid step per call: an unplaced VM goes to a random PM that can host it; when no
 * unplaced VM fits anywhere, a random placed non-migrating VM moves to a random other PM that
 * can host it.
 */
public class RandomValidationReconfiguration implements OptimizationAlgorithm {

    public static final RandomValidationReconfiguration SINGLETON = new RandomValidationReconfiguration();

    private RandomValidationReconfiguration() { }

    /**
     * Collects every PM that can host vm, leaving out the excluded one, and returns one of them at
     * random, or null if there are none. A null excluded leaves nothing out, because equals(null)
     * is false.
     */
    private static PhysicalMachine getRandomHost(DataCenter datacenter, DataCenter.Configuration configuration,
                                                 VirtualMachine vm, PhysicalMachine.Id excluded) {
        ArrayList<PhysicalMachine> hosts = new ArrayList<>();
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            if (!pm.getId().equals(excluded) && datacenter.canHost(pm, vm, configuration)) {
                hosts.add(pm);
            }
        }
        return hosts.isEmpty() ? null : Util.getRandom(hosts.toArray(new PhysicalMachine[hosts.size()]));
    }

    @Override
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {
        VirtualMachine[] unplaced = datacenter.getUnplacedVirtualMachines(configuration);
        for (VirtualMachine vm : Util.getRandomSubset(unplaced, unplaced.length)) {
            PhysicalMachine pm = getRandomHost(datacenter, configuration, vm, null);
            if (pm != null) {
                return new OptimizationPlan(new OptimizationPlan.Placement(vm.getId(), pm.getId()));
            }
        }

        VirtualMachine[] placed = datacenter.getPlacedNonMigratingVirtualMachines(configuration);
        for (VirtualMachine vm : Util.getRandomSubset(placed, placed.length)) {
            // The VM's first listed host is the source. Passing it as excluded keeps the migration
            // from targeting the PM the VM is already on.
            PhysicalMachine.Id src = configuration.getPhysicalMachines(vm.getId())[0];
            PhysicalMachine pm = getRandomHost(datacenter, configuration, vm, src);
            if (pm != null) {
                return new OptimizationPlan(new OptimizationPlan.Migration(vm.getId(), src, pm.getId()));
            }
        }
        return OptimizationPlan.EMPTY;
    }
}
