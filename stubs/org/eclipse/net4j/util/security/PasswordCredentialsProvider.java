// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.util.security;

/**
 * The stand-in repository server checks no password, so only the user name is kept.
 */
public class PasswordCredentialsProvider implements IPasswordCredentialsProvider {

	private final String userID;

	public PasswordCredentialsProvider(String userID, String password) {
		// The password is dropped in this stub, unlike Net4j's provider, which keeps it.
		this.userID = userID;
	}

	@Override
	public String getUserID() {
		return userID;
	}
}
