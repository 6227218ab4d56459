// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.util.security;

/**
 * The user name and password that a session opens with.
 */
public interface IPasswordCredentialsProvider {

	String getUserID();
}
