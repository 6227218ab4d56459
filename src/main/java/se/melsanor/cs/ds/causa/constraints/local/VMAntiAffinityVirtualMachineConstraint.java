/*
 * Anti-affinity rule over a fixed set of virtual machine ids. A VM falls under the rule when its
 * id is in the set. A host's VM list satisfies the rule when Util.countMembers finds fewer than
 * two of those ids, so the listed VMs must sit on separate hosts. Instances come only from the two
 * factory methods.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class VMAntiAffinityVirtualMachineConstraint implements VirtualMachineConstraint, Serializable {
	private static final long serialVersionUID = 1L;
	
	// Fields
	private final VirtualMachine.Id[] virtualMachines;

	// Constructor
	private VMAntiAffinityVirtualMachineConstraint(VirtualMachine.Id[] virtualMachines) {
		// Cloned so that later changes to the caller's array cannot alter the rule.
		this.virtualMachines = virtualMachines.clone();
	}

	// Implementation of VirtualMachineConstraint.isSubject()
	@Override
	public boolean isSubject(VirtualMachine virtualMachine) {
		return Util.contains(this.virtualMachines, virtualMachine.getId());

	}

	// Implementation of LocalConstraint.satisfied()
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		// Zero or one listed VM on the host passes; two or more fail.
		return (Util.countMembers(virtualMachines, this.virtualMachines) < 2);
	}

	// Factory method (returns an anti-affinity constraint for 2 virtual machines)
	public static VMAntiAffinityVirtualMachineConstraint getInstance (VirtualMachine.Id vmA, VirtualMachine.Id vmB) {
		VirtualMachine.Id[] virtualMachines = { vmA, vmB };
		return new VMAntiAffinityVirtualMachineConstraint(virtualMachines);
	}

	// Factory method (returns an anti-affinity constraint for several virtual machines)
	public static VMAntiAffinityVirtualMachineConstraint getInstance (VirtualMachine.Id[] virtualMachines) {
		return new VMAntiAffinityVirtualMachineConstraint(virtualMachines);
	}
}
