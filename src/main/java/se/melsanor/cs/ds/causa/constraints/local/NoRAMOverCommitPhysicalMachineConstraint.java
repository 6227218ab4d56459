/*
 * Checks that the virtual machines on one physical machine, selected by Id in isSubject, request
 * no more RAM in total than the machine has.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoRAMOverCommitPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;

	private final PhysicalMachine.Id physicalMachine;
	
	private NoRAMOverCommitPhysicalMachineConstraint(PhysicalMachine.Id physicalMachine) {
		this.physicalMachine = physicalMachine;
	}
	
	@Override
	public boolean isSubject(PhysicalMachine physicalMachine){
		return physicalMachine.getId().equals(this.physicalMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		// The total comes from VirtualMachine.getRAM. A sum equal to the host's RAM passes.
		return VirtualMachine.getRAM(virtualMachines) <= physicalMachine.getRAM();
	}
	
	
	public static NoRAMOverCommitPhysicalMachineConstraint getInstance(PhysicalMachine.Id physicalMachine) {
		return new NoRAMOverCommitPhysicalMachineConstraint(physicalMachine);
	}
	
}
