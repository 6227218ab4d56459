// Stand-in for Eclipse CDO, which no registry here serves.
package org.eclipse.emf.cdo.net4j;

import java.util.List;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;

/**
 * Opens a session on the named repository of the server behind the connector. A refused session
 * throws IllegalStateException with the server's answer.
 */
public class CDONet4jSessionConfiguration {

	private IConnector connector;
	private String repositoryName;
	private IPasswordCredentialsProvider credentialsProvider;

	public void setConnector(IConnector connector) {
		this.connector = connector;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public void setCredentialsProvider(IPasswordCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	public CDONet4jSession openNet4jSession() {
		List<String> answer = connector.request("OPEN " + repositoryName + " " + credentialsProvider.getUserID());
		if (answer.size() != 1 || !answer.get(0).equals("OK")) {
			connector.close();
			throw new IllegalStateException(String.join(" ", answer));
		}
		return new CDONet4jSession(connector);
	}
}
