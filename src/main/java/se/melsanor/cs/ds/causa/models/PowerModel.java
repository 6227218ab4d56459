/*
 * Contract for a physical machine's power draw: its minimum, its maximum, the draw with a given
 * set of virtual machines placed on it, and that draw as a ratio.
 */
package se.melsanor.cs.ds.causa.models;

public interface PowerModel {
	
	public int getMinPowerUtilization(PhysicalMachine machine);
	public int getMaxPowerUtilization(PhysicalMachine machine);
	public int getPowerUtilization(PhysicalMachine machine, VirtualMachine[] virtualMachines);
	
	public double getPowerUtilizationRatio(PhysicalMachine machine, VirtualMachine[] virtualMachines);
	
}
