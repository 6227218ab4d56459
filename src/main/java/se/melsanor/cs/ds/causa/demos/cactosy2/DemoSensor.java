/*
 * Read access to the full and active data center models and to the current VM-to-host
 * configuration.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import se.melsanor.cs.ds.causa.models.DataCenter;

public interface DemoSensor {
	public DataCenter getFullDataCenterModel();
	public DataCenter getActiveDataCenterModel();
	public DataCenter.Configuration getConfiguration();
}
