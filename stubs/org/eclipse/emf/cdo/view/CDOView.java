// Stand-in for Eclipse CDO, which no registry here serves.
package org.eclipse.emf.cdo.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.common.model.CDOPackageRegistry;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.net4j.connector.IConnector;

/**
 * Asks the server for a resource and builds its objects. Each line of the answer is one object,
 * "package.Type name=value ...", indented two spaces deeper than its container; a line with no
 * indentation is a root object of the resource. A path that the repository does not hold gives a
 * resource with no contents.
 */
public class CDOView {

	private final IConnector connector;
	private final CDOPackageRegistry packageRegistry;

	public CDOView(IConnector connector, CDOPackageRegistry packageRegistry) {
		this.connector = connector;
		this.packageRegistry = packageRegistry;
	}

	public CDOResource getResource(String path) {
		CDOResource resource = new CDOResource();
		List<Object> containers = new ArrayList<Object>();
		for (String line : connector.request("GET " + path)) {
			String text = line.trim();
			if (text.isEmpty()) {
				continue;
			}
			int depth = (line.length() - line.stripLeading().length()) / 2;
			String[] tokens = text.split("\\s+");
			int dot = tokens[0].indexOf('.');
			Map<String, String> attributes = new HashMap<String, String>();
			for (int i = 1; i < tokens.length; i++) {
				int eq = tokens[i].indexOf('=');
				attributes.put(tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
			}
			Object container = (depth > 0) ? containers.get(depth - 1) : null;
			Object object = packageRegistry.getModelPackage(tokens[0].substring(0, dot)).create(tokens[0].substring(dot + 1), attributes, container);
			if (depth == 0) {
				resource.getContents().add(object);
			}
			containers.subList(depth, containers.size()).clear();
			containers.add(object);
		}
		return resource;
	}
}
