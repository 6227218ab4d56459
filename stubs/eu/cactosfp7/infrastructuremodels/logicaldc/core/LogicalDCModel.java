package eu.cactosfp7.infrastructuremodels.logicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * Stand-in for the CACTOS logical data center model, which no registry here serves: the
 * hypervisors of a data center.
 */
public class LogicalDCModel {

	private final EList<Hypervisor> hypervisors = new BasicEList<Hypervisor>();

	public EList<Hypervisor> getHypervisors() {
		return hypervisors;
	}
}
