package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Decides at most one power action per call: power up one machine when even the least loaded PM
 * exceeds the RAM threshold, or power down an empty PM when the least loaded active PM is below
 * it. When neither applies, an empty plan is returned.
 */
public class ThresholdPowerControl
        implements PowerControlAlgorithm {
    /**
     * Ratio of RAM utilization, compared with a strict > for power-up and a strict < for
     * power-down.
     */
    public static final double DEFAULT_THRESHOLDLIMIT = 0.4;
    
    private final PhysicalMachine.Id[] pmIds;
    private double threshold;
    
    public ThresholdPowerControl(PhysicalMachine.Id[] pmIds) {
        this(pmIds, DEFAULT_THRESHOLDLIMIT);
    }
    
    public ThresholdPowerControl(
            PhysicalMachine.Id[] pmIds,
            double ramLoadLimit) {
        // The array is cloned so that later changes to the caller's array do not alter the set of
        // known PMs.
        this.pmIds = pmIds.clone();
        this.threshold = ramLoadLimit;
    }
    
    public double getThreshold() {
        return threshold;
    }
    
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
    
    /**
     * Returns null only when the datacenter has no physical machines. Ties keep the first machine
     * in datacenter order.
     */
    private static PhysicalMachine getLeastLoadedPM(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        PhysicalMachine candidate = null;
        double minRAMUtil = Double.MAX_VALUE;
        
        // Loop through all computers
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            // Get all virtual machines on computer
            final VirtualMachine[] vms = datacenter.getVirtualMachines(
                    pm,
                    configuration
            );
            
            // Calculate RAM utilization ratio
            final double ramUtil = pm.getRAMUtilizationRatio(vms);
            
            // lower than previous?
            if (ramUtil < minRAMUtil) {
                // Lowest so far, so we pick this machine
                candidate = pm;
                minRAMUtil = ramUtil;
            }
        }
        
        // return the least loaded computer
        return candidate;
    }
    
    /**
     * PMs without VMs are skipped, so null is returned when every PM is empty.
     */
    private static PhysicalMachine getLeastLoadedActivePM(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        PhysicalMachine candidate = null;
        double minRAMUtil = Double.MAX_VALUE;
        
        // Loop through all computers
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            // Get virtual machines
            final VirtualMachine[] vms = datacenter.getVirtualMachines(
                    pm,
                    configuration
            );
            
            if (vms.length > 0) {
                // Calculate RAM utilization ratio
                final double ramUtil = pm.getRAMUtilizationRatio(vms);
                
                // lower than previous?
                if (ramUtil < minRAMUtil) {
                    // Lowest so far, so we pick this machine
                    candidate = pm;
                    minRAMUtil = ramUtil;
                }
            }
        }
        
        // return the least loaded computer
        return candidate;
    }
    
    /**
     * Searches from the end of the datacenter's PM order, so the most recently listed empty PM is
     * the one powered down first.
     */
    private static PhysicalMachine getLastInactivePM(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Copy physical machine list
        final ArrayList<PhysicalMachine> list = new ArrayList<>(
                Arrays.asList(datacenter.getPhysicalMachines())
        );
        
        // Reverse
        Collections.reverse(list);
        
        // for all physical machines, last first
        for (PhysicalMachine pm : list) {
            // get vms
            final VirtualMachine[] vms = datacenter.getVirtualMachines(
                    pm,
                    configuration
            );
            
            // if less than one vm running, then this is inactive pm
            if (vms.length < 1) {
                return pm;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first id in pmIds that the datacenter does not currently list. Returns null when
     * every id is present.
     */
    private PhysicalMachine.Id getFirstPoweredDownPM(DataCenter datacenter) {
        final HashSet<PhysicalMachine.Id> set = new HashSet<>();
        
        // Build set of powered up physical machines
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            set.add(pm.getId());
        }
        
        // Find first physical machine not in the set
        for (PhysicalMachine.Id pmId : pmIds) {
            if (!set.contains(pmId)) {
                return pmId;
            }
        }
        
        return null;
    }
    
    public static double getLoadOfLeastLoadedPM(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Retrieve least loaded physical machine
        final PhysicalMachine llpm = getLeastLoadedPM(
                datacenter,
                configuration
        );
        
        // Error
        if (llpm == null) {
            throw new IllegalStateException("unable to find least loaded PM");
        }
        
        return llpm.getRAMUtilizationRatio(
                datacenter.getVirtualMachines(
                        llpm,
                        configuration
                )
        );
    }
    
    public static double getLoadOfMostLoadedPM(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Prepare temporary storage
        double maxRAMUtil = 0.0;
        
        // Loop through all computers
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            // Get all virtual machines on computer
            VirtualMachine[] vms = datacenter.getVirtualMachines(
                    pm,
                    configuration
            );
            
            // Calculate RAM utilization ratio
            double ramUtil = pm.getRAMUtilizationRatio(vms);
            
            // higher than previous?
            if (ramUtil > maxRAMUtil) {
                // Highest so far
                maxRAMUtil = ramUtil;
            }
        }
        
        return maxRAMUtil;
    }
    
    @Override
    public OptimizationPlan getOptimizationPlan(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // nrPMs counts machines the datacenter currently lists, which are treated as the
        // powered-on ones.
        int nrPMs;                               // Number of currently online pms
        int minNrPMs = 1;                        // Minimal number of pms online
        int maxNrPMs = pmIds.length;        // Max number of pms online
        
        // Get number of pms
        nrPMs = datacenter.getPhysicalMachines().length;
        
        // System that can grow
        if (nrPMs < maxNrPMs) {
            // Try to find inactive machine
            PhysicalMachine lipm = getLastInactivePM(datacenter, configuration);
            
            // No inactive physical machine present?
            if (lipm == null) {
                // Retrieve least loaded physical machine
                final PhysicalMachine llpm = getLeastLoadedPM(
                        datacenter,
                        configuration
                );
                
                // Error
                if (llpm == null) {
                    // Unreachable when nrPMs is at least 1. It is only hit for a datacenter with
                    // zero PMs.
                    throw new IllegalStateException(
                            "unable to find least loaded PM"
                    );
                }
                
                // Get RAM utilization ratio
                final double ramUtil = llpm.getRAMUtilizationRatio(
                        datacenter.getVirtualMachines(
                                llpm,
                                configuration
                        )
                );
                
                // RAM utilization ratio exceeds predefined limit?
                if (ramUtil > threshold) {
                    // Pick powered down physical machine
                    final PhysicalMachine.Id pmId =
                            getFirstPoweredDownPM(datacenter);
                    
                    // pmId may be null if pmIds and the datacenter's PMs disagree.
                    return new OptimizationPlan(new OptimizationPlan.PowerUp(pmId));
                }
            }
        }
        
        // System that can shrink
        if (nrPMs > minNrPMs) {
            // Retrieve inactive machine
            final PhysicalMachine lipm = getLastInactivePM(
                    datacenter,
                    configuration
            );
            
            // Inactive physical machine available?
            if (lipm != null) {
                // Error if inactive pm is not really empty
                if (datacenter.getVirtualMachines(
                        lipm,
                        configuration).length > 0) {
                    // Guards the invariant that getLastInactivePM returns only PMs with no VMs.
                    throw new IllegalArgumentException();
                }
                
                // Fetch the least loaded active pm
                final PhysicalMachine llapm = getLeastLoadedActivePM(
                        datacenter,
                        configuration
                );
                
                // Get RAM utilization ratio, zero when no pm hosts any vm
                final double ramUtil = (llapm == null) ? 0.0 : llapm.getRAMUtilizationRatio(
                        datacenter.getVirtualMachines(
                                llapm,
                                configuration
                        )
                );
                
                // Utilization ratio below threshold?
                if (ramUtil < threshold) {
                    // return a plan to power off this inactive physical machine
                    return new OptimizationPlan(new OptimizationPlan.PowerDown(lipm.getId()));
                }
            }
        }
        
        // Return empty plan
        return OptimizationPlan.EMPTY;
    }
}
