// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core;

import javax.measure.quantity.Frequency;

import org.jscience.physics.amount.Amount;

/**
 * A processor with its number of cores and its frequency in MHz.
 */
public class ProcessingUnitSpecification {

	private final int numberOfCores;
	private final Amount<Frequency> frequency;

	public ProcessingUnitSpecification(int numberOfCores, Amount<Frequency> frequency) {
		this.numberOfCores = numberOfCores;
		this.frequency = frequency;
	}

	public int getNumberOfCores() {
		return numberOfCores;
	}

	public Amount<Frequency> getFrequency() {
		return frequency;
	}
}
