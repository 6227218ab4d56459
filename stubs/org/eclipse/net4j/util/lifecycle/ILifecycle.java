// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.util.lifecycle;

/**
 * Something that can be deactivated, such as a session.
 */
public interface ILifecycle {

	void deactivate();
}
