// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.util.lifecycle;

/**
 * The plug-in container has nothing to start.
 */
public final class LifecycleUtil {

	private LifecycleUtil() { }

	/**
	 * Does nothing in this stub, unlike Net4j, which activates the object when it is a lifecycle.
	 */
	public static void activate(Object object) {
	}
}
