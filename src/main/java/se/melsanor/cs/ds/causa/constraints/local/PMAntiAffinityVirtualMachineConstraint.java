/*
 * Keeps one virtual machine off one physical machine. isSubject selects the virtual machine by Id,
 * and satisfied rejects only the host whose Id equals the stored one.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class PMAntiAffinityVirtualMachineConstraint implements VirtualMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final VirtualMachine.Id virtualMachine;
	/**
	 * The excluded host is kept by Id, so any PhysicalMachine object with an equal Id counts as
	 * that host.
	 */
	private final PhysicalMachine.Id physicalMachine;
	
	private PMAntiAffinityVirtualMachineConstraint(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine) {
		this.virtualMachine = virtualMachine;
		this.physicalMachine = physicalMachine;
	}
	
	@Override
	public boolean isSubject(VirtualMachine virtualMachine){
		return virtualMachine.getId().equals(this.virtualMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		// Every host except the stored one passes, whatever other virtual machines run there.
		return !physicalMachine.getId().equals(this.physicalMachine);
	}
	
	
	public static PMAntiAffinityVirtualMachineConstraint getInstance(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine) {
		return new PMAntiAffinityVirtualMachineConstraint(virtualMachine, physicalMachine);
	}
	
}
