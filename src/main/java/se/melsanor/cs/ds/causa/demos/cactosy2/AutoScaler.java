/*
 * Chooses at most one power action for a pool of physical machines, measuring each host's load as
 * its RAM utilization ratio for the VMs the configuration places on it. scale() first tries to
 * power up the first pool machine missing from the data center, then tries to power down a host
 * that holds no VMs, and otherwise returns an empty plan. The static helpers each scan the data
 * center's machines under the given configuration.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class AutoScaler {
	/**
	 * The same ratio serves as the power-up threshold (least loaded host above it) and as the
	 * power-down threshold (least loaded busy host below it).
	 */
	public static final double DEFAULT_RAMLOADLIMIT = 0.4d;
	/**
	 * Pool order decides which powered-down machine comes up first, and the pool's length caps how
	 * many machines may be active.
	 */
	private final PhysicalMachine.Id[] pmIds;
	private final double ramLoadLimit;

	public AutoScaler(PhysicalMachine.Id[] pmIds) {
		this(pmIds, DEFAULT_RAMLOADLIMIT);
	}

	public AutoScaler(PhysicalMachine.Id[] pmIds, double ramLoadLimit) {
		this.pmIds = pmIds.clone();
		this.ramLoadLimit = ramLoadLimit;
	}

	private static PhysicalMachine getLeastLoadedPM(DataCenter datacenter, DataCenter.Configuration configuration) {
		PhysicalMachine candidate = null;
		double minRAMUtil = Double.MAX_VALUE;

		for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
			double ramUtil = pm.getRAMUtilizationRatio(vms);
			// Strict comparison keeps the earliest machine among equal ratios; hosts without VMs
			// are included here, unlike in getLeastLoadedActivePM.
			if (ramUtil < minRAMUtil) {
				candidate = pm;
				minRAMUtil = ramUtil;
			}
		}

		return candidate;
	}

	private static PhysicalMachine getLeastLoadedActivePM(DataCenter datacenter, DataCenter.Configuration configuration) {
		PhysicalMachine candidate = null;
		double minRAMUtil = Double.MAX_VALUE;

		for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
			// Skipping empty hosts makes this return null when no machine holds any VM.
			if (vms.length > 0) {
				double ramUtil = pm.getRAMUtilizationRatio(vms);
				if (ramUtil < minRAMUtil) {
					candidate = pm;
					minRAMUtil = ramUtil;
				}
			}
		}

		return candidate;
	}

	private static PhysicalMachine getLastInactivePM(DataCenter datacenter, DataCenter.Configuration configuration) {
		ArrayList<PhysicalMachine> list = new ArrayList<PhysicalMachine>(Arrays.asList(datacenter.getPhysicalMachines()));
		// Reversed so that the host holding no VMs that sits nearest the end of the machine array
		// is found first.
		Collections.reverse(list);

		for (PhysicalMachine pm : list) {
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
			if (vms.length < 1) {
				return pm;
			}
		}

		return null;
	}

	private PhysicalMachine.Id getFirstPoweredDownPM(DataCenter datacenter) {
		HashSet<PhysicalMachine.Id> set = new HashSet<PhysicalMachine.Id>();
		for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
			set.add(pm.getId());
		}

		// Returns the first id in pool order that has no matching machine in the data center, or
		// null when every pool id is present.
		for (PhysicalMachine.Id pmId : this.pmIds) {
			if (!set.contains(pmId)) {
				return pmId;
			}
		}

		return null;
	}

	public static double getLoadOfLeastLoadedPM(DataCenter datacenter,
			DataCenter.Configuration configuration) {
		PhysicalMachine llpm = getLeastLoadedPM(datacenter, configuration);
		if (llpm == null) {
			throw new IllegalStateException("unable to find least loaded PM");
		}
		return llpm.getRAMUtilizationRatio(datacenter.getVirtualMachines(llpm, configuration));
	}

	public static double getLoadOfMostLoadedPM(DataCenter datacenter, DataCenter.Configuration configuration) {
		// With no machines, or none loaded, this returns zero.
		double maxRAMUtil = 0.0;

		for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
			double ramUtil = pm.getRAMUtilizationRatio(vms);
			if (ramUtil > maxRAMUtil) {
				maxRAMUtil = ramUtil;
			}
		}

		return maxRAMUtil;
	}

	public OptimizationPlan scale(DataCenter datacenter, DataCenter.Configuration configuration) {
		int nrPMs = datacenter.getPhysicalMachines().length;
		int minNrPMs = 1;
		int maxNrPMs = this.pmIds.length;

		// Scale up only when fewer machines than the pool size are active, no host is idle, and
		// even the least loaded host exceeds the limit. With limit 0.4 and hosts at 0.5 and 0.6,
		// the minimum is 0.5, which is above 0.4, so the next pool machine is powered up.
		if (nrPMs < maxNrPMs) {
			PhysicalMachine lipm = getLastInactivePM(datacenter, configuration);
			if (lipm == null) {
				PhysicalMachine llpm = getLeastLoadedPM(datacenter, configuration);
				if (llpm == null) {
					throw new IllegalStateException("unable to find least loaded PM");
				}
				double ramUtil = llpm.getRAMUtilizationRatio(datacenter.getVirtualMachines(llpm, configuration));
				if (ramUtil > this.ramLoadLimit) {
					PhysicalMachine.Id pmId = getFirstPoweredDownPM(datacenter);
					return new OptimizationPlan(new OptimizationPlan.PowerUp(pmId));
				}
			}
		}

		// Scale down only when more than one host is active: the idle host found last is powered
		// down if the least loaded busy host is under the limit. With a host at 0.3 and one idle
		// host, 0.3 is below 0.4, so the idle host goes. The only remaining host is never powered
		// down.
		if (nrPMs > minNrPMs) {
			PhysicalMachine lipm = getLastInactivePM(datacenter, configuration);
			if (lipm != null) {
				VirtualMachine[] vms = datacenter.getVirtualMachines(lipm, configuration);
				if (vms.length > 0) {
					throw new IllegalArgumentException();
				}
				// Null when no machine holds VMs; the load is then zero.
				PhysicalMachine llapm = getLeastLoadedActivePM(datacenter, configuration);
				double ramUtil = (llapm == null) ? 0.0 : llapm.getRAMUtilizationRatio(datacenter.getVirtualMachines(llapm, configuration));
				if (ramUtil < this.ramLoadLimit) {
					return new OptimizationPlan(new OptimizationPlan.PowerDown(lipm.getId()));
				}
			}
		}

		// Reached when neither rule fires, for example when the least loaded host is exactly at
		// the limit.
		return OptimizationPlan.EMPTY;
	}

}
