/*
 * Caps the RAM commit ratio on every physical machine. satisfied checks each host's
 * getRAMUtilizationRatio for the virtual machines the configuration puts there against maxRatio.
 * deriveLocalConstraints gives each host an equivalent local constraint. Instances come only from
 * getInstance.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.constraints.local.MaxRAMCommitRatioPhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class MaxRAMCommitRatioGlobalConstraint implements GlobalConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The bounds are taken from the local constraint, whose upper bound is 1, so getInstance(1.2)
	 * throws IllegalArgumentException.
	 */
	private static final double MIN_MAXRATIO = MaxRAMCommitRatioPhysicalMachineConstraint.MIN_MAXRATIO;
	private static final double MAX_MAXRATIO = MaxRAMCommitRatioPhysicalMachineConstraint.MAX_MAXRATIO;
	
	private final double maxRatio;
	
	private MaxRAMCommitRatioGlobalConstraint(double maxRatio) {
		if(maxRatio < MIN_MAXRATIO) throw new IllegalArgumentException();
		if(maxRatio > MAX_MAXRATIO) throw new IllegalArgumentException();
		this.maxRatio = maxRatio;
	}
	
	@Override
	public boolean satisfied(DataCenter datacenter, DataCenter.Configuration configuration) {
		// Returns false at the first host over the cap and true when there are no hosts.
		for(PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()){
			VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(physicalMachine, configuration);
			double ratio = physicalMachine.getRAMUtilizationRatio(virtualMachines);
			// The cap is inclusive: at maxRatio 0.8, a host at 0.8 passes and one at 0.85 fails.
			if(ratio > maxRatio) return false;
		}
		return true;
	}
	
	@Override
	public PhysicalMachineConstraint[] deriveLocalConstraints(PhysicalMachine[] physicalMachines) {
		// One local constraint per input machine, in the same order, all sharing maxRatio.
		PhysicalMachineConstraint[] localconstraints = new PhysicalMachineConstraint[physicalMachines.length];
		for(int i=0; i<localconstraints.length; i++)
			localconstraints[i] = MaxRAMCommitRatioPhysicalMachineConstraint.getInstance(physicalMachines[i].getId(), maxRatio);
		return localconstraints;
	}
	
	@Override
	public VirtualMachineConstraint[] deriveLocalConstraints(VirtualMachine[] virtualMachines) {
		// The rule concerns hosts only, so an empty array is returned.
		return new VirtualMachineConstraint[0];
	}
	
	
	public static MaxRAMCommitRatioGlobalConstraint getInstance(double maxRatio) {
		return new MaxRAMCommitRatioGlobalConstraint(maxRatio);
	}
	
}
