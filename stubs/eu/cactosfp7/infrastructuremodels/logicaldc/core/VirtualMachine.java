// Stand-in for the eu.cactosfp7 logical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.logicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A virtual machine, which prints as its id, unique in the repository.
 */
public class VirtualMachine {

	private final String id;
	private final EList<VirtualProcessingUnit> virtualPus = new BasicEList<VirtualProcessingUnit>();
	private final EList<VirtualMemory> virtualMemoryUnits = new BasicEList<VirtualMemory>();

	public VirtualMachine(String id) {
		this.id = id;
	}

	public EList<VirtualProcessingUnit> getVirtualPus() {
		return virtualPus;
	}

	public EList<VirtualMemory> getVirtualMemoryUnits() {
		return virtualMemoryUnits;
	}

	@Override
	public String toString() {
		return id;
	}
}
