package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Lists every PM, powered down ones included, and every VM.
 */
public interface Sensor {
	/**
	 * Also returns powered-down PMs; getPoweredUp separates them.
	 */
	public PM[] getPhysicalMachines();
	public VM[] getVirtualMachines();
}
