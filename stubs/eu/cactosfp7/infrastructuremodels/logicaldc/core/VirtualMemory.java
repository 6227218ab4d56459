// Stand-in for the eu.cactosfp7 logical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.logicaldc.core;

import javax.measure.quantity.DataAmount;

import org.jscience.physics.amount.Amount;

/**
 * Memory of a virtual machine, provisioned in GB.
 */
public class VirtualMemory {

	private final Amount<DataAmount> provisioned;

	public VirtualMemory(Amount<DataAmount> provisioned) {
		this.provisioned = provisioned;
	}

	public Amount<DataAmount> getProvisioned() {
		return provisioned;
	}
}
