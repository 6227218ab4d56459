// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A node with processors and memory.
 */
public class ComputeNode extends AbstractNode {

	private final EList<ProcessingUnitSpecification> cpuSpecifications = new BasicEList<ProcessingUnitSpecification>();
	private final EList<MemorySpecification> memorySpecifications = new BasicEList<MemorySpecification>();

	public ComputeNode(String name) {
		super(name);
	}

	public EList<ProcessingUnitSpecification> getCpuSpecifications() {
		return cpuSpecifications;
	}

	public EList<MemorySpecification> getMemorySpecifications() {
		return memorySpecifications;
	}
}
