/*
 * Plans VM migrations by modelling placement as a JaCoP constraint problem. Each placed,
 * non-migrating VM gets an integer variable over PM indices, and CPU and memory bin-packing
 * constraints tie those variables to per-PM load variables. A credit-limited depth-first search
 * then records every placement it reaches, and each recorded placement becomes an OptimizationPlan
 * with one migration for each VM whose assigned PM differs from its current host. The three model
 * builders differ in which PMs may receive VMs and how PM loads are bounded. getOptimizationPlan
 * repeatedly builds the consolidation model on the current configuration, keeps the plan that most
 * lowers the global cost, enacts it, and finally merges the kept plans.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jacop.constraints.Constraint;
import org.jacop.constraints.binpacking.Binpacking;
import org.jacop.core.Domain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.core.Var;
import org.jacop.search.CreditCalculator;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainMin;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Iterative optimizer whose constructors pass the cost function and terminator factory to the base
 * class; they are read below as configurationCostFunction and terminatorFactory.
 */
public class ConstraintProgrammingMigration extends AbstractIterativeOptimizationAlgorithm {
	/**
	 * Constraint store of the most recently built model; each model builder replaces it before
	 * creating variables, so no variable or constraint carries over between calls.
	 */
	private Store store;
	/**
	 * startTime and stopTime bracket the last search, in milliseconds, and feed only the printed
	 * RESULT time.
	 */
	private long startTime;
	private long stopTime;

	/**
	 * Default terminator: an IterationLimitTerminator factory created with the argument 1.
	 */
	public ConstraintProgrammingMigration(GlobalCostFunction configurationCostFunction) {
		super(configurationCostFunction, new AbstractIterativeOptimizationAlgorithm.IterationLimitTerminator.Factory(1));
	}

	public ConstraintProgrammingMigration(GlobalCostFunction configurationCostFunction, IterativeOptimizationAlgorithm.Terminator.Factory terminatorFactory) {
		super(configurationCostFunction, terminatorFactory);
	}

	/**
	 * Overloads forward with maxNoMigrations 1 and a null timeout.
	 */
	public OptimizationPlan[] getMigrationPermutations(DataCenter datacenter, DataCenter.Configuration configuration) {
		return getMigrationPermutations(datacenter, configuration, 1, null);
	}

	public OptimizationPlan[] getMigrationPermutations(DataCenter datacenter, DataCenter.Configuration configuration, int maxNoMigrations) {
		return getMigrationPermutations(datacenter, configuration, maxNoMigrations, null);
	}

	/**
	 * Load-balancing model: computes the data-center-wide share of CPU cores in use, marks PMs
	 * above 1.2 or below 0.8 times their fair share, lets VMs on overloaded PMs also move to
	 * underloaded PMs while all other VMs stay put, and requires every PM's CPU load to end inside
	 * a band around its fair share. Returns one plan per recorded solution, or an empty array.
	 */
	public OptimizationPlan[] getMigrationPermutations(DataCenter datacenter, DataCenter.Configuration configuration, int maxNoMigrations, Integer timeout) {

		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);
		int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
		int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);
		int no_pms = pms.length;
		int no_vms = vms.length;

		//Calculate average cpu allocation
		double avgCPUCoresAllocation = (double) assignedCPUCores / (double) totalCPUCores;
		// With 60 assigned cores out of 100 total the average is 0.6. With no placed VMs it is 0,
		// the ratios below divide by zero, and an empty PM gets NaN, which passes neither
		// threshold test.
		System.out.println("avgCPUCoresAllocation = " + avgCPUCoresAllocation);

		//Identify overutilized and underutilized PMs and add to sets
		double overutilizedThreshold = 1.2;
		// Both thresholds compare against a PM's fair share avg × cores, so with avg 0.6 a 16-core
		// PM has a fair share of 9.6 cores.
		double underutilizedThreshold = 0.8;
		Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> underutilizedPMs = new HashSet<PhysicalMachine.Id>();

		// A 16-core PM hosting 12 cores has ratio 12 / 9.6 = 1.25 and is overutilized; one hosting
		// 7 cores has 7 / 9.6 ≈ 0.73 and is underutilized; ratios from 0.8 to 1.2 land in neither
		// set.
		for(int i = 0; i < no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			double cpuUtil = (double) pmCpuCoresUtilization / (avgCPUCoresAllocation * (double) pms[i].getNrCPUCores());
			if(cpuUtil > overutilizedThreshold) {
				overutilizedPMs.add(pms[i].getId());
			} else if(cpuUtil < underutilizedThreshold) {
				underutilizedPMs.add(pms[i].getId());
			}
		}
		// The printed bounds are threshold × avg, a fraction of the PM's own cores, e.g. 0.72 and
		// 0.48 when avg is 0.6.
		System.out.println("Overutilized PMs (>" + overutilizedThreshold*avgCPUCoresAllocation + "): " + overutilizedPMs.toString());
		System.out.println("Underutilized PMs(<" + underutilizedThreshold*avgCPUCoresAllocation + "): " + underutilizedPMs.toString());


		store = new Store();

		// pms_cpu and pms_mem are the per-PM load variables that bin packing sets to the summed VM
		// demand on each PM; the _int arrays and availableCpus/availableMem hold raw capacities.
		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		int[] pms_cpu_int = new int[no_pms];
		int[] pms_mem_int = new int[no_pms];
		IntVar[] availableCpus = new IntVar[no_pms];
		IntVar[] availableMem = new IntVar[no_pms];
		// pmsMap turns a PM id into its index in pms, which is the value space of every allocation
		// variable; pmIds turns a solved index back into an id.
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		// Created with an empty domain and grown one index at a time, so it ends holding exactly
		// the underutilized PM indices and can be copied into VM domains.
		IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");

		for (int i = 0; i < no_pms; i++) {
			int noCPUCores = pms[i].getNrCPUCores();
			int memory = pms[i].getRAM();
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			//Bound PM CPU load around the average allocation and collect underutilized PMs in underutilizedPMsDomain
			int maxCPUCores = (int) (Math.ceil(avgCPUCoresAllocation * (double) noCPUCores * 1.2));
			// For avg 0.6 and 16 cores the band is floor(7.68) = 7 to ceil(11.52) = 12 cores.
			// Because the load equals the summed VM cores, a solution must keep every PM inside
			// its band, from below as well as above.
			int minCPUCores = (int) (Math.floor(avgCPUCoresAllocation * (double) noCPUCores * 0.8));
			pms_cpu[i] = new IntVar(store, "pms_cpu" + i, minCPUCores, maxCPUCores);
			// Memory has only a capacity cap, no lower bound.
			pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
			pms_cpu_int[i] = noCPUCores;
			pms_mem_int[i] = memory;
			availableCpus[i] = new IntVar(store, "cpu_available" + i, noCPUCores, noCPUCores);
			availableMem[i] = new IntVar(store, "mem_available" + i, memory, memory);

			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			// Same ratio and threshold as the first loop, so the indices added here match the ids
			// in underutilizedPMs.
			double relativeCpuUtil = (double) pmCpuCoresUtilization / (avgCPUCoresAllocation * (double) noCPUCores);
			if(relativeCpuUtil < underutilizedThreshold) {
				underutilizedPMsDomain.addDom(i, i);
			}

		}

		int[] vms_cpu = new int[no_vms];
		int[] vms_mem = new int[no_vms];
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		for (int i = 0; i < no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			vmIds[i] = vms[i].getId();
		}

		// Counts VMs whose domain stays their current host alone; VMs on overutilized PMs are not
		// counted.
		int freezed = 0;
		IntVar[] allocation = new IntVar[no_vms];
		for(int i = 0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			host = potentialHosts[0]; //Each VM starts pinned to its current host
			int hostNumber = pmsMap.get(host.getId());
			allocation[i] = new IntVar(store, "vm" + i, hostNumber, hostNumber);

			//If the host PM is overutilized, also allow placement on the underutilized PMs
			if(overutilizedPMs.contains(host.getId())) {
				// Widens the domain from the host index to the host plus every underutilized
				// index; with no underutilized PM the VM stays pinned.
				allocation[i].addDom(underutilizedPMsDomain.domain);
			} else if(underutilizedPMs.contains(host.getId())) {
				freezed++;
			} else {
				freezed++;
			}
		}
		System.out.println(freezed + " vms freezed");


		// For every PM index b, the load variable equals the sum of sizes of VMs whose allocation
		// is b. Both constraints share allocation, so one placement must satisfy the CPU band and
		// the memory cap together.
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem);

		store.impose(binPackingCpu);
		store.impose(binPackingMem);

		// vms_initmap fixes each VM's current host index; the extraction loop reads every entry as
		// the migration source, so each VM must have exactly one current host.
		IntVar[] vms_initmap = new IntVar[no_vms];
		IntVar noMig = new IntVar(store, "noMig", 0, no_vms);
		IntVar[] vmMig = new IntVar[no_vms];
		for(int i = 0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			if(potentialHosts.length == 1) {
				host = potentialHosts[0];
				int hostNumber = pmsMap.get(host.getId());
				vms_initmap[i] = new IntVar(store, "init_vm" + i, hostNumber, hostNumber);
			}
		}
		// Propagates the imposed constraints once, pruning allocation domains before labeling
		// starts.
		store.consistency();

		startTime = System.currentTimeMillis();
		// Labels allocation in array order, since no comparator is given, trying the smallest PM
		// index first.
		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null, new IndomainMin<IntVar>());

		//credit calc
		int credits = 1024;
		// Credit search caps effort: 1024 credits spread over choice points, then up to 100
		// backtracks, with depth limited to 1000. Even with searchAll, the search can therefore
		// stop before every feasible placement is found.
		int backtracks = 100;
		int maxDepth = 1000;
		CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);

		//label search
		Search<IntVar> label = new DepthFirstSearch();
		// The calculator counts and cuts the search through these three hooks, so it must be
		// registered on all of them.
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		// Continue after the first solution and keep each one, so getSolution can be read once
		// labeling returns.
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		label.labeling(store, select);

		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;
		System.out.println("RESULT time: " + resultTime + " ms");


		ArrayList<OptimizationPlan> list = new ArrayList<>();
		// JaCoP numbers solutions from 1, hence the loop up to solutionsNo(). Each solution lists
		// domains in the order of allocation, so entry j belongs to VM j.
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_vms; j++) {
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
				Domain domain = label.getSolution(i)[j];
				// A recorded domain holds one value, so its first element is the chosen PM index.
				int pmNo = domain.valueEnumeration().nextElement();
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];
				// Compares id values, not Id objects. VMs left on their host add nothing, so a
				// solution equal to the current placement yields an empty plan.
				if (!source.getValue().equals(destination.getValue())) {
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		// Empty array when the search recorded no solution.
		return list.toArray(new OptimizationPlan[list.size()]);
	}

	/**
	 * Same load-balancing model as getMigrationPermutations, with the same thresholds, CPU band,
	 * domains, bin packing and credit budget, but no separate consistency call before labeling.
	 */
	public OptimizationPlan[] getMigrationPermutationsLB(DataCenter datacenter, DataCenter.Configuration configuration, int maxNoMigrations, Integer timeout) {

		PhysicalMachine[] pms = datacenter.getPhysicalMachines();

		VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);
		int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
		int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);
		int no_pms = pms.length;
		int no_vms = vms.length;

		//Calculate average cpu allocation
		double avgCPUCoresAllocation = (double) assignedCPUCores / (double) totalCPUCores;
		System.out.println("avgCPUCoresAllocation = " + avgCPUCoresAllocation);

		//Identify overutilized and underutilized PMs and add to sets
		double overutilizedThreshold = 1.2;
		double underutilizedThreshold = 0.8;
		Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> underutilizedPMs = new HashSet<PhysicalMachine.Id>();

		for(int i = 0; i < no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			// Ratio to the PM's fair share; for avg 0.6, 12 cores on a 16-core PM gives 1.25,
			// above 1.2.
			double cpuUtil = (double) pmCpuCoresUtilization / (avgCPUCoresAllocation * (double) pms[i].getNrCPUCores());
			if(cpuUtil > overutilizedThreshold) {
				overutilizedPMs.add(pms[i].getId());
			} else if(cpuUtil < underutilizedThreshold) {
				underutilizedPMs.add(pms[i].getId());
			}
		}
		System.out.println("Overutilized PMs (>" + overutilizedThreshold*avgCPUCoresAllocation + "): " + overutilizedPMs.toString());
		System.out.println("Underutilized PMs(<" + underutilizedThreshold*avgCPUCoresAllocation + "): " + underutilizedPMs.toString());


		store = new Store();

		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		int[] pms_cpu_int = new int[no_pms];
		int[] pms_mem_int = new int[no_pms];
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");

		for (int i = 0; i < no_pms; i++) {
			int noCPUCores = pms[i].getNrCPUCores();
			int memory = pms[i].getRAM();
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			//Bound PM CPU load around the average allocation and collect underutilized PMs in underutilizedPMsDomain
			int maxCPUCores = (int) (Math.ceil(avgCPUCoresAllocation * (double) noCPUCores * 1.2));
			int minCPUCores = (int) (Math.floor(avgCPUCoresAllocation * (double) noCPUCores * 0.8));
			// Band from floor(avg × cores × 0.8) to ceil(avg × cores × 1.2); every PM's final CPU
			// load must fall inside it.
			pms_cpu[i] = new IntVar(store, "pms_cpu" + i, minCPUCores, maxCPUCores);
			pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
			pms_cpu_int[i] = noCPUCores;
			pms_mem_int[i] = memory;

			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			double relativeCpuUtil = (double) pmCpuCoresUtilization / (avgCPUCoresAllocation * (double) noCPUCores);
			if(relativeCpuUtil < underutilizedThreshold) {
				underutilizedPMsDomain.addDom(i, i);
			}


		}

		int[] vms_cpu = new int[no_vms];
		int[] vms_mem = new int[no_vms];
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		for (int i = 0; i < no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			vmIds[i] = vms[i].getId();
		}

		int freezed = 0;
		IntVar[] allocation = new IntVar[no_vms];
		for(int i = 0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			host = potentialHosts[0]; //Each VM starts pinned to its current host
			int hostNumber = pmsMap.get(host.getId());
			allocation[i] = new IntVar(store, "vm" + i, hostNumber, hostNumber);
			if(overutilizedPMs.contains(host.getId())) {
				allocation[i].addDom(underutilizedPMsDomain.domain); //VMs on overutilized PMs may also move to underutilized PMs
			} else if(underutilizedPMs.contains(host.getId())) {
				freezed++;
			} else {
				freezed++;
			}
		}
		System.out.println(freezed + " vms freezed");


		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem);
		store.impose(binPackingCpu);
		store.impose(binPackingMem);

		// Current host per VM, read as the migration source; each VM needs exactly one host entry.
		IntVar[] vms_initmap = new IntVar[no_vms];
		for(int i = 0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			if(potentialHosts.length == 1) {
				host = potentialHosts[0];
				int hostNumber = pmsMap.get(host.getId());
				vms_initmap[i] = new IntVar(store, "init_vm" + i, hostNumber, hostNumber);
			}
		}
		startTime = System.currentTimeMillis();
		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null, new IndomainMin<IntVar>());

		//credit calc
		int credits = 1024;
		int backtracks = 100;
		int maxDepth = 1000;
		CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);

		//label search
		Search<IntVar> label = new DepthFirstSearch();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		// Runs the credit-limited search over allocation, recording each solution reached.
		label.labeling(store, select);

		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;
		System.out.println("RESULT time: " + resultTime + " ms");

		ArrayList<OptimizationPlan> list = new ArrayList<>();
		// Solution i is 1-based; entry j is VM j's single-valued domain, compared with its
		// recorded host.
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_vms; j++) {
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
				Domain domain = label.getSolution(i)[j];
				int pmNo = domain.valueEnumeration().nextElement();
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];
				if (!source.getValue().equals(destination.getValue())) {
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		return list.toArray(new OptimizationPlan[list.size()]);
	}

	/**
	 * Consolidation model: takes the fullest PMs below 100% CPU as targets and the emptiest PMs
	 * above 0% as sources, forces every VM off the sources onto the targets and pins all other
	 * VMs. Non-source PMs may only gain CPU load, and source PMs must end empty.
	 */
	public OptimizationPlan[] getMigrationPermutationsConsolidation(DataCenter datacenter, DataCenter.Configuration configuration, int maxNoMigrations, Integer timeout) {

		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);
		int no_pms = pms.length;
		int no_vms = vms.length;

		//Identify most- and least utilized PMs
		Set<PhysicalMachine.Id> mostUtilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> leastUtilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> emptyPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> fullPMs = new HashSet<PhysicalMachine.Id>();

		// Plain ratio of used to total cores, not relative to the data-center average.
		double[] CPUUtil = new double[no_pms];
		for(int i = 0; i < no_pms; i++) {
			int noCPUCores = pms[i].getNrCPUCores();
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			CPUUtil[i] = (double) pmCpuCoresUtilization / (double) pms[i].getNrCPUCores();
		}

		// Sorting loses which ratio belongs to which PM; the sorted copy only yields the two
		// thresholds, and classification below recomputes each PM's ratio.
		Arrays.sort(CPUUtil);
		// Becomes the second-smallest nonzero ratio. With fewer than two nonzero ratios it stays
		// Double.MIN_VALUE, the smallest positive double, which is below any whole-core ratio, so
		// no PM becomes least utilized.
		double leastUtilizedThreshold = Double.MIN_VALUE;
		int leastUtilizedCounter = 0;
		for(int i = 0; i < no_pms; i++) {
			if(CPUUtil[i] > 0.0) {
				leastUtilizedCounter++;
				if(leastUtilizedCounter == 2) {
					leastUtilizedThreshold = CPUUtil[i];
				}
			}
		}

		// Walks down from the top to index 1 and takes the fourth ratio below 1.0. With fewer than
		// four such ratios it stays Double.MAX_VALUE, and no PM becomes most utilized.
		double mostUtilizedThreshold = Double.MAX_VALUE;
		int mostUtilizedCounter = 0;
		for(int i = no_pms-1; i > 0; i--) {
			if(CPUUtil[i] < 1.0) {
				mostUtilizedCounter++;
				if(mostUtilizedCounter == 4) {
					mostUtilizedThreshold = CPUUtil[i];
				}
			}
		}

		// Ratios 0.0, 0.2, 0.3, 0.5, 0.6, 0.7, 0.9, 1.0 give least threshold 0.3 and most
		// threshold 0.5. Most utilized: 0.5, 0.6, 0.7, 0.9; least: 0.2, 0.3; 0.0 and 1.0 fall in
		// neither. Ties at a threshold add extra PMs, and the most-utilized test runs first, so a
		// PM passing both joins only mostUtilizedPMs.
		for(int i = 0; i < no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			//Identify most full PM(s) (4 most full PMs)
			double cpuUtil = (double) pmCpuCoresUtilization / (double) pms[i].getNrCPUCores();
			if(cpuUtil >= mostUtilizedThreshold && cpuUtil < 1.0) {
				mostUtilizedPMs.add(pms[i].getId());
				//Identify least full PM(s) (2 least full PMs)
			} else if(cpuUtil <= leastUtilizedThreshold && cpuUtil > 0.0) {
				leastUtilizedPMs.add(pms[i].getId());
			}
		}

		System.out.println("Empty PMs: " + emptyPMs.toString());
		System.out.println("Full PMs: " + fullPMs.toString());
		System.out.println("Most utilized PMs (>" + mostUtilizedThreshold + "): " + mostUtilizedPMs.toString());
		System.out.println("Least utilized PMs(<" + leastUtilizedThreshold + "): " + leastUtilizedPMs.toString());


		store = new Store();

		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		// Filled with most-utilized PM indices and copied into the domains of VMs that must leave
		// a least-utilized PM.
		IntVar mostUtilizedPMsDomain = new IntVar(store, "mostUtilizedPMsDomain");
		IntVar normallyUtilizedPMsDomain = new IntVar(store, "normallyUtilizedPMsDomain");

		for (int i = 0; i < no_pms; i++) {
			int noCPUCores = pms[i].getNrCPUCores();
			int memory = pms[i].getRAM();
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();

			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);

			//Empty and least utilized PMs get no capacity so that they are vacated
			if(emptyPMs.contains(pms[i].getId())) {
				pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0, 0);
				pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, 0);
			} else if(leastUtilizedPMs.contains(pms[i].getId())) {
				// CPU and memory loads fixed at 0, so bin packing forbids any VM from remaining on
				// this PM.
				pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0, 0);
				pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, 0);
			} else {
				// CPU load may range from current use up to the core count, so VMs can arrive but
				// the load cannot fall; memory is capped at RAM.
				pms_cpu[i] = new IntVar(store, "pms_cpu" + i, pmCpuCoresUtilization, noCPUCores);
				pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
			}

			if(mostUtilizedPMs.contains(pms[i].getId())) {
				mostUtilizedPMsDomain.addDom(i, i);
			}

			if(mostUtilizedPMs.contains(pms[i].getId())) {
				normallyUtilizedPMsDomain.addDom(i, i);
			}

		}

		int[] vms_cpu = new int[no_vms];
		int[] vms_mem = new int[no_vms];
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		for (int i = 0; i < no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			vmIds[i] = vms[i].getId();
		}

		int freezed = 0;
		IntVar[] allocation = new IntVar[no_vms];
		for (int i = 0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			host = potentialHosts[0];
			int hostNumber = pmsMap.get(host.getId());
			// Created with an empty domain; each branch below adds the allowed PM indices.
			allocation[i] = new IntVar(store, "vm" + i);

			// If mostUtilizedPMsDomain is empty, a VM on a least-utilized PM gets an empty domain,
			// no placement exists, and the method returns no plans.
			if(mostUtilizedPMs.contains(host.getId())) {
				//VM located on a most utilized PM stays pinned to its host
				allocation[i].addDom(hostNumber, hostNumber);
			} else if(leastUtilizedPMs.contains(host.getId())) {
				//If VM is located on least utilized PM it should be placed on a most utilized PM
				allocation[i].addDom(mostUtilizedPMsDomain.domain);
				freezed++;
			} else { //VM is located on neither most nor least utilized PM; should be considered frozen
				allocation[i].addDom(hostNumber, hostNumber);
				freezed++;
			}
		}
		System.out.println(freezed + " vms freezed");


		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem);

		store.impose(binPackingCpu);
		store.impose(binPackingMem);


		// Current host per VM, used as each migration's source; each VM must have exactly one.
		IntVar[] vms_initmap = new IntVar[no_vms];
		for(int i = 0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			if(potentialHosts.length == 1) {
				host = potentialHosts[0];
				int hostNumber = pmsMap.get(host.getId());
				vms_initmap[i] = new IntVar(store, "init_vm" + i, hostNumber, hostNumber);
			}
		}

		startTime = System.currentTimeMillis();
		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null, new IndomainMin<IntVar>());

		//credit calc
		int credits = 2048;
		// Larger budget than the balancing models: 2048 credits and 1000 backtracks, with the same
		// depth limit.
		int backtracks = 1000;
		int maxDepth = 1000;
		CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);

		//label search
		Search<IntVar> label = new DepthFirstSearch();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		label.labeling(store, select);

		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;
		System.out.println("RESULT time: " + resultTime + " ms");

		ArrayList<OptimizationPlan> list = new ArrayList<>();
		// Same extraction as the balancing models: one plan per 1-based solution, listing only VMs
		// whose PM changed.
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_vms; j++) {
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
				Domain domain = label.getSolution(i)[j];
				int pmNo = domain.valueEnumeration().nextElement();
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];
				if (!source.getValue().equals(destination.getValue())) {
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		return list.toArray(new OptimizationPlan[list.size()]);

	}

	/**
	 * Returns the plan whose enacted configuration has the lowest cost, counting only costs
	 * strictly below the current configuration's. Returns null when plans is empty or none
	 * improves; on equal costs the earlier plan is kept.
	 */
	private OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration, OptimizationPlan[] plans) {

		OptimizationPlan candidatePlan = null;
		double minScore = configurationCostFunction.getCost(datacenter, configuration);

		for (OptimizationPlan plan : plans) {

			// Every candidate is enacted against the same starting configuration, so plans are
			// scored independently of one another.
			DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
			double candidateScore = configurationCostFunction.getCost(datacenter, planConfiguration);

			if (candidateScore < minScore) {
				candidatePlan = plan;
				minScore = candidateScore;
			}
		}

		return candidatePlan;
	}

	/**
	 * Each round rebuilds the consolidation model on the configuration left by the previous round,
	 * so later rounds see earlier migrations. The loop ends when the terminator says so or when no
	 * plan lowers the cost.
	 */
	@Override
	public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {

		// A fresh terminator per call, so its state starts over on each invocation.
		IterativeOptimizationAlgorithm.Terminator terminator = terminatorFactory.getInstance();

		ArrayList<OptimizationPlan> planList = new ArrayList<>(); // store all plans in array to merge later
		DataCenter.Configuration iterationConfiguration = configuration;

		while (!terminator.terminate()) {

			// Forwarded unchanged to the consolidation builder each round.
			int maxNoMigrations = 1;
			Integer timeout = null;

			OptimizationPlan[] plans = getMigrationPermutationsConsolidation(datacenter, iterationConfiguration, maxNoMigrations, timeout);
			// Null here means every recorded placement costs at least as much as the current
			// configuration.
			OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);

			// If no plan was found, break out of search
			if (plan == null) {
				break;
			}

			planList.add(plan); // collect plan in list for merge later

			// Enact the plan (move locations for one more round in main while-loop)
			DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(iterationConfiguration, plan);
			// Plans are collected in round order, each computed against the configuration produced
			// by the plans before it.
			iterationConfiguration = planConfiguration;
		}

		OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
		// merge receives an empty array when the first round finds no improving plan.
		return OptimizationPlan.merge(plans);
	}
}
