// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core;

import javax.measure.quantity.DataAmount;

import org.jscience.physics.amount.Amount;

/**
 * A memory module with its size in GB.
 */
public class MemorySpecification {

	private final Amount<DataAmount> size;

	public MemorySpecification(Amount<DataAmount> size) {
		this.size = size;
	}

	public Amount<DataAmount> getSize() {
		return size;
	}
}
