// Stand-in for the eu.cactosfp7 session settings, which no registry here serves.
package eu.cactosfp7.cdosession.settings;

/**
 * The users that open repository sessions.
 */
public enum CactosUser {
	CACTOOPT
}
