/*
 * A local constraint that also reports which virtual machines it governs.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import se.melsanor.cs.ds.causa.models.VirtualMachine;

public interface VirtualMachineConstraint extends LocalConstraint {
	public boolean isSubject(VirtualMachine vm);
}
