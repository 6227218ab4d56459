/*
 * Actions on virtual and physical machines named by string ids, each returning whether the action
 * was accepted.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

public interface DemoActuator {
	public boolean placeVirtualMachine(String vmId, String pmId);
	public boolean migrateVirtualMachine(String vmId, String srcPMId, String dstPMId);
	public boolean terminateVirtualMachine(String vmId, String pmId);
	public boolean powerUpPhysicalMachine(String pmId);
	public boolean powerDownPhysicalMachine(String pmId);
}
