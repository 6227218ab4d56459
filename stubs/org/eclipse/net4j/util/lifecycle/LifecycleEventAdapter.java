// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.util.lifecycle;

/**
 * A listener told when a lifecycle is deactivated.
 */
public class LifecycleEventAdapter {

	public void notifyDeactivated(ILifecycle lifecycle) {
		onDeactivated(lifecycle);
	}

	protected void onDeactivated(ILifecycle lifecycle) {
	}
}
