// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.connector;

import java.util.List;

/**
 * A connection to a repository server that sends one request line and returns the lines of its
 * answer.
 */
public interface IConnector {

	List<String> request(String line);

	void close();
}
