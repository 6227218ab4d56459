/*
 * A local constraint bound to specific physical machines, which isSubject picks out.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;

public interface PhysicalMachineConstraint extends LocalConstraint {
	
	public boolean isSubject(PhysicalMachine physicalMachine);
	
}
