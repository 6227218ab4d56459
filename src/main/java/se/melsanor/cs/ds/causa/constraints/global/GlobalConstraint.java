/*
 * A placement rule over a whole data center. satisfied judges a complete configuration at once.
 * The two deriveLocalConstraints overloads break the same rule into constraints that are checked
 * per physical machine or per virtual machine.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public interface GlobalConstraint extends Constraint {
	
	public boolean satisfied(DataCenter datacenter, DataCenter.Configuration configuration);
	public PhysicalMachineConstraint[] deriveLocalConstraints(PhysicalMachine[] physicalMachines);
	public VirtualMachineConstraint[] deriveLocalConstraints(VirtualMachine[] virtualMachines);
	
}
