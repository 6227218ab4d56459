// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * The racks of a data center.
 */
public class PhysicalDCModel {

	private final EList<Rack> racks = new BasicEList<Rack>();

	public EList<Rack> getRack() {
		return racks;
	}
}
