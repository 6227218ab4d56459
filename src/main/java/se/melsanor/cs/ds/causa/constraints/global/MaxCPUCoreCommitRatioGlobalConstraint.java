/*
 * Caps the CPU core commit ratio on every physical machine. satisfied walks the hosts, fetches the
 * virtual machines the configuration places on each, and compares getCPUCoreUtilizationRatio with
 * maxRatio. deriveLocalConstraints turns the same cap into one local constraint per host.
 * Instances come only from getInstance.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.constraints.local.MaxCPUCoreCommitRatioPhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class MaxCPUCoreCommitRatioGlobalConstraint implements GlobalConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The bounds (0 to 10) are borrowed from the local constraint, so any maxRatio accepted here
	 * is also accepted when deriveLocalConstraints builds the local constraints.
	 */
	private static final double MIN_MAXRATIO = MaxCPUCoreCommitRatioPhysicalMachineConstraint.MIN_MAXRATIO;
	private static final double MAX_MAXRATIO = MaxCPUCoreCommitRatioPhysicalMachineConstraint.MAX_MAXRATIO;
	
	private final double maxRatio;
	
	private MaxCPUCoreCommitRatioGlobalConstraint(double maxRatio) {
		if(maxRatio < MIN_MAXRATIO) throw new IllegalArgumentException();
		if(maxRatio > MAX_MAXRATIO) throw new IllegalArgumentException();
		this.maxRatio = maxRatio;
	}
	
	@Override
	public boolean satisfied(DataCenter datacenter, DataCenter.Configuration configuration) {
		// Stops at the first host over the cap. With no physical machines the loop never runs and
		// the result is true.
		for(PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()){
			VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(physicalMachine, configuration);
			double ratio = physicalMachine.getCPUCoreUtilizationRatio(virtualMachines);
			// A ratio equal to the cap still passes: with maxRatio 1.5, a host at 1.5 is fine and
			// one at 1.6 fails.
			if(ratio > maxRatio) return false;
		}
		return true;
	}
	
	@Override
	public PhysicalMachineConstraint[] deriveLocalConstraints(PhysicalMachine[] physicalMachines) {
		// Output index i belongs to input machine i, and each entry carries the same maxRatio.
		PhysicalMachineConstraint[] localconstraints = new PhysicalMachineConstraint[physicalMachines.length];
		for(int i=0; i<localconstraints.length; i++)
			localconstraints[i] = MaxCPUCoreCommitRatioPhysicalMachineConstraint.getInstance(physicalMachines[i].getId(), maxRatio);
		return localconstraints;
	}
	
	@Override
	public VirtualMachineConstraint[] deriveLocalConstraints(VirtualMachine[] virtualMachines) {
		// The cap concerns hosts only, so an empty array is returned and no per-VM constraints are
		// produced.
		return new VirtualMachineConstraint[0];
	}
	
	
	public static MaxCPUCoreCommitRatioGlobalConstraint getInstance(double maxRatio) {
		return new MaxCPUCoreCommitRatioGlobalConstraint(maxRatio);
	}
	
}
