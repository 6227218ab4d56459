// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * The nodes of a rack.
 */
public class Rack {

	private final EList<AbstractNode> nodes = new BasicEList<AbstractNode>();

	public EList<AbstractNode> getNodes() {
		return nodes;
	}
}
