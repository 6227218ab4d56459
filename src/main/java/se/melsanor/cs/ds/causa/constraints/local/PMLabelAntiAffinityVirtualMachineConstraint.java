/*
 * Keeps one virtual machine away from every physical machine that carries a given label. isSubject
 * selects the virtual machine by Id, and satisfied negates hasLabel.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class PMLabelAntiAffinityVirtualMachineConstraint implements VirtualMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final VirtualMachine.Id virtualMachine;
	private final PhysicalMachine.Label label;
	
	private PMLabelAntiAffinityVirtualMachineConstraint(VirtualMachine.Id virtualMachine, PhysicalMachine.Label label) {
		this.virtualMachine = virtualMachine;
		this.label = label;
	}
	
	@Override
	public boolean isSubject(VirtualMachine virtualMachine) {
		// Matching is by Id equality, not object identity.
		return virtualMachine.getId().equals(this.virtualMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		// Any host without the label passes, and the co-located virtual machines play no part.
		return !physicalMachine.hasLabel(label);
	}
	
	
	public static PMLabelAntiAffinityVirtualMachineConstraint getInstance(VirtualMachine.Id virtualMachine, PhysicalMachine.Label label) {
		return new PMLabelAntiAffinityVirtualMachineConstraint(virtualMachine, label);
	}
	
}
