// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.util.container;

/**
 * The one container that the connectors are looked up in.
 */
public interface IPluginContainer {

	IPluginContainer INSTANCE = new IPluginContainer() { };
}
