/*
 * Ties a group of virtual machines together by Id. isSubject is true for any member of the group.
 * satisfied hands the machines placed on a host, along with the stored group, to Util.containsAll;
 * the host itself is not consulted.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class VMAffinityVirtualMachineConstraint implements VirtualMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final VirtualMachine.Id[] virtualMachines;
	
	private VMAffinityVirtualMachineConstraint(VirtualMachine.Id[] virtualMachines) {
		// Copying the array keeps later changes to the caller's array from altering an existing
		// constraint.
		this.virtualMachines = virtualMachines.clone();
	}
	
	@Override
	public boolean isSubject(VirtualMachine virtualMachine){
		return Util.contains(virtualMachines, virtualMachine.getId());
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		return Util.containsAll(virtualMachines, this.virtualMachines);
	}
	
	
	public static VMAffinityVirtualMachineConstraint getInstance(VirtualMachine.Id vmA, VirtualMachine.Id vmB) {
		// The two-id form wraps both ids in a new array. The constructor copies it again.
		VirtualMachine.Id[] virtualMachines = new VirtualMachine.Id[]{vmA, vmB};
		return new VMAffinityVirtualMachineConstraint(virtualMachines);
	}
	
	/**
	 * The caller may reuse or change its array afterwards, because the constructor keeps a copy.
	 */
	public static VMAffinityVirtualMachineConstraint getInstance(VirtualMachine.Id[] virtualMachines) {
		return new VMAffinityVirtualMachineConstraint(virtualMachines);
	}
	
}
