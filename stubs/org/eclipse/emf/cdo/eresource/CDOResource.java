// Stand-in for Eclipse CDO, which no registry here serves.
package org.eclipse.emf.cdo.eresource;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A resource of the repository with its root objects.
 */
public class CDOResource {

	private final EList<Object> contents = new BasicEList<Object>();

	public EList<Object> getContents() {
		return contents;
	}
}
