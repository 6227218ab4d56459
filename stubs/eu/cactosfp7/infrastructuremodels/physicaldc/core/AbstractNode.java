package eu.cactosfp7.infrastructuremodels.physicaldc.core;

/**
 * Stand-in for the CACTOS physical data center model, which no registry here serves: a named node.
 * A logical model refers to a node by its name alone.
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
