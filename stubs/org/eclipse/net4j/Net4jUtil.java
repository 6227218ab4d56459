// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j;

import org.eclipse.net4j.util.container.IPluginContainer;

/**
 * The container needs no factories, so preparing it does nothing.
 */
public final class Net4jUtil {

	private Net4jUtil() { }

	/**
	 * Does nothing in this stub, unlike Net4j, which registers its base factories in the
	 * container.
	 */
	public static void prepareContainer(IPluginContainer container) {
	}
}
