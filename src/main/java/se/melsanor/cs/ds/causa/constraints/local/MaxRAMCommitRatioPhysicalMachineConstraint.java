/*
 * Caps the RAM commit ratio on one physical machine chosen by Id. satisfied compares the host's
 * getRAMUtilizationRatio for the given virtual machines with maxRatio.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class MaxRAMCommitRatioPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final double MIN_MAXRATIO = 0;
	/**
	 * The upper bound is 1, so a maxRatio of 1.2 is rejected with IllegalArgumentException; the
	 * global variant reuses both bounds.
	 */
	public static final double MAX_MAXRATIO = 1;
	
	private final PhysicalMachine.Id physicalMachine;
	private final double maxRatio;
	
	private MaxRAMCommitRatioPhysicalMachineConstraint(PhysicalMachine.Id physicalMachine, double maxRatio) {
		if(maxRatio < MIN_MAXRATIO) throw new IllegalArgumentException();
		if(maxRatio > MAX_MAXRATIO) throw new IllegalArgumentException();
		this.physicalMachine = physicalMachine;
		this.maxRatio = maxRatio;
	}
	
	@Override
	public boolean isSubject(PhysicalMachine physicalMachine){
		// Matching is by Id equality rather than object identity.
		return physicalMachine.getId().equals(this.physicalMachine);
	}
	
	@Override
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		double ratio = physicalMachine.getRAMUtilizationRatio(virtualMachines);
		// Inclusive: at a cap of 0.9, a ratio of 0.9 passes and 0.91 does not.
		return ratio <= maxRatio;
	}
	
	
	public static MaxRAMCommitRatioPhysicalMachineConstraint getInstance(PhysicalMachine.Id physicalMachine, double maxRatio) {
		return new MaxRAMCommitRatioPhysicalMachineConstraint(physicalMachine, maxRatio);
	}
	
}
