// Stand-in for Eclipse CDO, which no registry here serves.
package org.eclipse.emf.cdo.net4j;

import org.eclipse.net4j.util.container.IPluginContainer;

public final class CDONet4jUtil {

	private CDONet4jUtil() { }

	/**
	 * Does nothing in this stub, unlike CDO, which registers its Net4j session factories in the
	 * container.
	 */
	public static void prepareContainer(IPluginContainer container) {
	}

	public static CDONet4jSessionConfiguration createNet4jSessionConfiguration() {
		return new CDONet4jSessionConfiguration();
	}
}
