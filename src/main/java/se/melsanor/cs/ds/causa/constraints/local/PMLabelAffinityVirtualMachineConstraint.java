/*
 * Keeps one virtual machine on physical machines that carry a given label. isSubject picks the
 * virtual machine by Id, and satisfied asks the host hasLabel.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class PMLabelAffinityVirtualMachineConstraint implements VirtualMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final VirtualMachine.Id virtualMachine;
	private final PhysicalMachine.Label label;
	
	private PMLabelAffinityVirtualMachineConstraint(VirtualMachine.Id virtualMachine, PhysicalMachine.Label label) {
		this.virtualMachine = virtualMachine;
		this.label = label;
	}
	
	@Override
	public boolean isSubject(VirtualMachine virtualMachine){
		// Matching is by Id equality, not object identity.
		return virtualMachine.getId().equals(this.virtualMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		// Any host with the label passes, whatever else runs there, so several hosts may qualify.
		return physicalMachine.hasLabel(label);
	}
	
	
	public static PMLabelAffinityVirtualMachineConstraint getInstance(VirtualMachine.Id virtualMachine, PhysicalMachine.Label label) {
		return new PMLabelAffinityVirtualMachineConstraint(virtualMachine, label);
	}
	
}
