/*
 * Checks that the virtual machines on one physical machine, chosen by Id in isSubject, ask for no
 * more CPU cores in total than that machine has.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoCPUCoreOverCommitPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;

	private final PhysicalMachine.Id physicalMachine;
	
	private NoCPUCoreOverCommitPhysicalMachineConstraint(PhysicalMachine.Id physicalMachine) {
		this.physicalMachine = physicalMachine;
	}
	
	@Override
	public boolean isSubject(PhysicalMachine physicalMachine){
		return physicalMachine.getId().equals(this.physicalMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		// The total comes from VirtualMachine.getNrCPUCores. Equality passes, so 4 cores on a
		// 4-core host are allowed and 5 are not.
		return VirtualMachine.getNrCPUCores(virtualMachines) <= physicalMachine.getNrCPUCores();
	}
	
	
	public static NoCPUCoreOverCommitPhysicalMachineConstraint getInstance(PhysicalMachine.Id physicalMachine) {
		return new NoCPUCoreOverCommitPhysicalMachineConstraint(physicalMachine);
	}
	
}
