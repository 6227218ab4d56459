/*
 * Combines sensing and acting, with a factory that builds instances from string arguments.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

public interface DemoSensorActuator extends DemoSensor, DemoActuator {
	public interface Factory {
		public DemoSensorActuator getInstance(String[] args);
	}
}
