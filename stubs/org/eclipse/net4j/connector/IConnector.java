package org.eclipse.net4j.connector;

import java.util.List;

/**
 * Stand-in for Eclipse Net4j, which no registry here serves: a connection to a repository server
 * that sends one request line and returns the lines of its answer.
 */
public interface IConnector {

	List<String> request(String line);

	void close();
}
