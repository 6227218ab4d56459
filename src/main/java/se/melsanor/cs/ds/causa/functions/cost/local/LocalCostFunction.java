package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Also called with a tentative VM list, as best fit does, and not only with the set a PM currently
 * hosts.
 */
public interface LocalCostFunction {

    /**
     * Cost of one physical machine hosting the given virtual machines; lower is better.
     */
    double getCost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
}
