/*
 * Builds a plan of at most one migration. A VM chosen by Util.getRandom from the non-migrating VMs
 * on the machine with the highest RAM utilization moves to the other machine with the lowest RAM
 * utilization that can host it. Any step that finds nothing returns OptimizationPlan.EMPTY. The
 * class keeps no state and is used through SINGLETON.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class HighToLowMigrationRAMLoadBalancing implements MigrationAlgorithm{ 
	 public static final HighToLowMigrationRAMLoadBalancing SINGLETON = new HighToLowMigrationRAMLoadBalancing();

	  private HighToLowMigrationRAMLoadBalancing() { }

	  
	@Override
	public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) 
	{
		final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		// Serves only as an early exit when the configuration has no placed, non-migrating VM at
		// all.
		final VirtualMachine[] vms  = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

	    if (vms.length < 1) 
	    {
	      return OptimizationPlan.EMPTY;
	    } 

	    // FIND PM WITH MAXIMAL RAM UTILIZATION AS SOURCE
	    PhysicalMachine.Id srcPM = null;
	    // Double.MIN_VALUE is the smallest positive double, so a machine at 0.0 utilization never
	    // becomes the source; if every machine is at 0.0, srcPM stays null and the plan is empty.
	    double valueMax = Double.MIN_VALUE;

	    for (final PhysicalMachine pm : pms) 
	    {
	      final VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(pm, configuration);
	      final double value = pm.getRAMUtilizationRatio(virtualMachines);

	      // The strict comparison keeps the first machine among ties.
	      if (value > valueMax) 
	      {
	    	valueMax = value;
	        srcPM = pm.getId();
	      }
	    }

	    if (srcPM == null) 
	    {
	      return OptimizationPlan.EMPTY;
	    }
	    
	    // FIND RANDOM (NON-MIGRATING) VM ON THE PM SOURCE PM
	    final VirtualMachine[] srcPMVMs = datacenter.getNonMigratingVirtualMachines(srcPM, configuration);
	    // The busiest machine may host only migrating VMs, which gives an empty plan even if other
	    // machines have movable ones.
	    if (srcPMVMs.length < 1) {
	      return OptimizationPlan.EMPTY;
	    }

	    final VirtualMachine vm = Util.getRandom(srcPMVMs);

	    // FIND PM WITH MINIMAL RAM UTILIZATION AS DESTINATION
	    PhysicalMachine.Id dstPM = null;
	    double valueMin = Double.MAX_VALUE;

	    for (final PhysicalMachine pm : pms) 
	    {
	      final PhysicalMachine.Id pmId = pm.getId();

	      if (pmId.equals(srcPM)) 
	      {
	        continue;
	      }
	      // canHost is asked against the current configuration, which rules out machines that
	      // cannot take this VM.
	      if (!datacenter.canHost(pm, vm, configuration)) {
	        continue;
	      }

	      final VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(pm, configuration);
	      final double value = pm.getRAMUtilizationRatio(virtualMachines);

	      if (value < valueMin) 
	      {
	        valueMin = value;
	        dstPM = pmId;
	      }

	    }

	    if (dstPM == null) 
	    {
	      return OptimizationPlan.EMPTY;
	    }

	    final OptimizationPlan.Action action = new OptimizationPlan.Migration(vm.getId(), srcPM, dstPM);
	    return new OptimizationPlan(new OptimizationPlan.Action[]{action});
	}

}
