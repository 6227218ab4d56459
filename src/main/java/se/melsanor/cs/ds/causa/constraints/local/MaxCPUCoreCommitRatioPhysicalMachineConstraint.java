/*
 * Caps the CPU core commit ratio on one physical machine, identified by its Id. isSubject picks
 * out that machine, and satisfied compares its getCPUCoreUtilizationRatio for the given virtual
 * machines with maxRatio.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class MaxCPUCoreCommitRatioPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The accepted maxRatio range is 0 to 10 inclusive; the global variant reuses these bounds.
	 */
	public static final double MIN_MAXRATIO = 0;
	public static final double MAX_MAXRATIO = 10;
	
	private final PhysicalMachine.Id physicalMachine;
	private final double maxRatio;
	
	private MaxCPUCoreCommitRatioPhysicalMachineConstraint(PhysicalMachine.Id physicalMachine, double maxRatio) {
		if(maxRatio < MIN_MAXRATIO) throw new IllegalArgumentException();
		if(maxRatio > MAX_MAXRATIO) throw new IllegalArgumentException();
		this.physicalMachine = physicalMachine;
		this.maxRatio = maxRatio;
	}
	
	@Override
	public boolean isSubject(PhysicalMachine physicalMachine){
		// Matching is by Id equality, so a different PhysicalMachine object with the same Id is
		// still a subject.
		return physicalMachine.getId().equals(this.physicalMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		double ratio = physicalMachine.getCPUCoreUtilizationRatio(virtualMachines);
		// A ratio exactly at the cap passes: with a cap of 2, a ratio of 2.0 is accepted.
		return ratio <= maxRatio;
	}
	
	
	public static MaxCPUCoreCommitRatioPhysicalMachineConstraint getInstance(PhysicalMachine.Id physicalMachine, double maxRatio) {
		return new MaxCPUCoreCommitRatioPhysicalMachineConstraint(physicalMachine, maxRatio);
	}
	
}
