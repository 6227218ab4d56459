// Stand-in for the eu.cactosfp7 logical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.logicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

import eu.cactosfp7.infrastructuremodels.physicaldc.core.AbstractNode;

/**
 * A hypervisor on a node of the physical model, with its virtual machines.
 */
public class Hypervisor {

	private final AbstractNode node;
	private final EList<VirtualMachine> virtualMachines = new BasicEList<VirtualMachine>();

	public Hypervisor(AbstractNode node) {
		this.node = node;
	}

	public AbstractNode getNode() {
		return node;
	}

	public EList<VirtualMachine> getVirtualMachines() {
		return virtualMachines;
	}
}
