/*
 * Joins reading and acting in one type, and its Factory builds one from argument strings.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

public interface SensorActuator extends Sensor, Actuator {
	public interface Factory {
		public SensorActuator getInstance(String[] args);
	}
}
