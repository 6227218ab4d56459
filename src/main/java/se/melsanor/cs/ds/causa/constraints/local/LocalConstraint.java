/*
 * Checks a single host: satisfied tells whether a physical machine carrying the given virtual
 * machines meets the rule.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/* IMPLEMENTATION NOTE:
 *   Implementations SHOULD be immutable.
 */
public interface LocalConstraint extends Constraint {
	
	public boolean satisfied(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
	
}
