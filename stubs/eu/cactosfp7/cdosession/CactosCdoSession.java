// Stand-in for the eu.cactosfp7 CDO session wrapper, which no registry here serves.
package eu.cactosfp7.cdosession;

import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.view.CDOView;

import eu.cactosfp7.cdosession.settings.CactosUser;

/**
 * Opens views on an open session and closes the session.
 */
public class CactosCdoSession {

	private final CDONet4jSession cdoSession;

	public CactosCdoSession(CDONet4jSession cdoSession, CactosUser cactosUser) {
		this.cdoSession = cdoSession;
	}

	public CDONet4jSession getCdoSession() {
		return cdoSession;
	}

	public CDOView createView() {
		return cdoSession.openView();
	}

	public void closeConnection(CDOView view) {
		cdoSession.deactivate();
	}
}
