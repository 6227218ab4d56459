package eu.cactosfp7.cdosession.settings;

/**
 * Stand-in for the CACTOS session settings, which no registry here serves: the users that open
 * repository sessions.
 */
public enum CactosUser {
	CACTOOPT
}
