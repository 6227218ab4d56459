/*
 * Forbids giving the virtual machines on a host more CPU cores than that host has. satisfied
 * compares, for each host, VirtualMachine.getNrCPUCores over the virtual machines the
 * configuration places there with the host's own count. deriveLocalConstraints hands out one
 * matching local constraint per host.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.constraints.local.NoCPUCoreOverCommitPhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoCPUCoreOverCommitGlobalConstraint implements GlobalConstraint, Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The rule has no parameters, so one shared instance serves every caller and the constructor
	 * is private.
	 */
	public static final NoCPUCoreOverCommitGlobalConstraint SINGLETON = new NoCPUCoreOverCommitGlobalConstraint();
	
	private NoCPUCoreOverCommitGlobalConstraint() {}
	
	@Override
	public boolean satisfied(DataCenter datacenter, DataCenter.Configuration configuration) {
		for(PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()){
			VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(physicalMachine, configuration);
			// Equality is allowed: 8 requested cores on an 8-core host pass and 9 fail. A data
			// center with no hosts passes.
			if(VirtualMachine.getNrCPUCores(virtualMachines) > physicalMachine.getNrCPUCores()) return false;
		}
		return true;
	}
	
	@Override
	public PhysicalMachineConstraint[] deriveLocalConstraints(PhysicalMachine[] physicalMachines) {
		// Entry i is the local constraint for input machine i.
		PhysicalMachineConstraint[] localconstraints = new PhysicalMachineConstraint[physicalMachines.length];
		for(int i=0; i<localconstraints.length; i++)
			localconstraints[i] = NoCPUCoreOverCommitPhysicalMachineConstraint.getInstance(physicalMachines[i].getId());
		return localconstraints;
	}
	
	@Override
	public VirtualMachineConstraint[] deriveLocalConstraints(VirtualMachine[] virtualMachines) {
		// No per-VM constraints arise from this rule, so an empty array is returned.
		return new VirtualMachineConstraint[0];
	}
	
}
