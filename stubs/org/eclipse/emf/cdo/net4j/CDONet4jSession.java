// Stand-in for Eclipse CDO, which no registry here serves.
package org.eclipse.emf.cdo.net4j;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.cdo.common.model.CDOPackageRegistry;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.lifecycle.ILifecycle;
import org.eclipse.net4j.util.lifecycle.LifecycleEventAdapter;

/**
 * An open session on one repository; its views read resources through the session's connector.
 */
public class CDONet4jSession implements ILifecycle {

	private final IConnector connector;
	private final List<LifecycleEventAdapter> listeners = new ArrayList<LifecycleEventAdapter>();

	CDONet4jSession(IConnector connector) {
		this.connector = connector;
	}

	public void addListener(LifecycleEventAdapter listener) {
		listeners.add(listener);
	}

	/**
	 * All sessions share one registry in this stub, unlike CDO, where each session has its own.
	 */
	public CDOPackageRegistry getPackageRegistry() {
		return CDOPackageRegistry.INSTANCE;
	}

	public CDOView openView() {
		return new CDOView(connector, getPackageRegistry());
	}

	@Override
	public void deactivate() {
		connector.close();
		for (LifecycleEventAdapter listener : listeners) {
			listener.notifyDeactivated(this);
		}
	}
}
