// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core;

/**
 * A named node. A logical model refers to a node by its name alone.
 */
public class AbstractNode {

	private final String name;

	public AbstractNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
