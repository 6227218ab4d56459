// Stand-in for Eclipse CDO, which no registry here serves.
package org.eclipse.emf.cdo.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The model packages known to the sessions. A package registers itself when it is first used, and a
 * view builds the objects of a resource through the package that each object names.
 */
public class CDOPackageRegistry {

	/**
	 * A model package that builds its objects from their type name and attributes, and adds
	 * each to its container.
	 */
	public interface ModelPackage {

		String getName();

		Object create(String type, Map<String, String> attributes, Object container);
	}

	public static final CDOPackageRegistry INSTANCE = new CDOPackageRegistry();

	private final Map<String, Object> packages = new HashMap<String, Object>();

	public synchronized Object putEPackage(Object ePackage) {
		String name = (ePackage instanceof ModelPackage) ? ((ModelPackage) ePackage).getName() : ePackage.getClass().getName();
		return packages.put(name, ePackage);
	}

	public synchronized ModelPackage getModelPackage(String name) {
		Object ePackage = packages.get(name);
		if (!(ePackage instanceof ModelPackage)) {
			throw new IllegalStateException("no model package " + name);
		}
		return (ModelPackage) ePackage;
	}
}
