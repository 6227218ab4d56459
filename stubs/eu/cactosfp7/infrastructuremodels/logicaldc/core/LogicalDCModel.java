// Stand-in for the eu.cactosfp7 logical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.logicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * The hypervisors of a data center.
 */
public class LogicalDCModel {

	private final EList<Hypervisor> hypervisors = new BasicEList<Hypervisor>();

	public EList<Hypervisor> getHypervisors() {
		return hypervisors;
	}
}
