/*
 * Runs an optimization algorithm against a fixed data center by repeatedly asking it for a plan,
 * enacting that plan on the current configuration and checking that the result is still valid.
 * runExperiment drives step() up to a given count, stops at the first empty plan, and records each
 * non-empty plan with its resulting configuration into a Trace; it can then trigger a garbage
 * collection and pause. runBenchmark times one call to the algorithm's plan method or to one of
 * the LinKernighanMigration permutation methods. The print methods write per-machine utilization
 * and hosted VM ids to standard output.
 */
package se.melsanor.cs.ds.causa.simulator;

import se.melsanor.cs.ds.causa.algorithms.AbstractIterativeOptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.LinKernighanMigration;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

// algorithm-agnostic simulator
public class Simulator {

	private final DataCenter datacenter;
	private final OptimizationAlgorithm algorithm;
	/**
	 * Replaced by step() each time a non-empty plan is enacted; the static runners read it
	 * directly after each step.
	 */
	private DataCenter.Configuration configuration;

	public Simulator(Experiment experiment, OptimizationAlgorithm algorithm) {

		this.datacenter = experiment.getDataCenter();
		this.algorithm = algorithm;
		this.configuration = experiment.getConfiguration();
	}

	public DataCenter.Configuration getConfiguration() {

		return this.configuration;
	}

	/**
	 * Returns the plan the algorithm proposes for the current configuration; an empty plan leaves
	 * the configuration untouched and signals to callers that no further progress is offered.
	 */
	public OptimizationPlan step() {

		OptimizationPlan plan = this.algorithm.getOptimizationPlan(this.datacenter, this.configuration);
		plan.print();

		if (plan.isEmpty() == true) {
			return plan;
		}

		// The new configuration is assigned before validation, so on failure print() shows the
		// offending state and this.configuration keeps it after the exception.
		this.configuration = DataCenter.Configuration.enact(this.configuration, plan);
		if (this.datacenter.validate(this.configuration) == false) {
			print();
			throw new IllegalStateException();
		}

		return plan;
	}

	/**
	 * Validates the starting configuration, then records at most nrIterations plans; a value of
	 * zero or less yields a trace holding only the initial configuration, and an empty plan ends
	 * the run without being added.
	 */
	public static Trace runExperiment(Experiment experiment, OptimizationAlgorithm algorithm, int nrIterations, boolean gc) {

		// init
		Simulator simulator = new Simulator(experiment, algorithm);
		simulator.print();

		DataCenter datacenter = experiment.getDataCenter();
		if (datacenter.validate(simulator.configuration) == false) {
			print(datacenter, simulator.configuration);
			throw new IllegalStateException();
		}

		// run experiment
		Trace.Builder traceBuilder = new Trace.Builder(datacenter, simulator.configuration);

		// The measured time spans the whole loop, including the console printing done by each
		// step.
		long timestampStart = System.currentTimeMillis();
		for (int i = 0; i < nrIterations; ++i) {

			OptimizationPlan optimizationPlan = simulator.step();
			if (optimizationPlan.isEmpty() == true) {
				break;
			}

			// Each entry is stamped with the current time when added, giving the per-step timing
			// the Trace later reports.
			traceBuilder.add(optimizationPlan, simulator.configuration);
			simulator.print();
		}
		long timestampStop = System.currentTimeMillis();
		System.out.println("experiment completed in " + (timestampStop - timestampStart) + " ms");

		Trace trace = traceBuilder.getTrace();

		// perform garbage collection
		if (gc == true) {

			Runtime runtime = Runtime.getRuntime();
			System.out.println("GARBAGE COLLECTION, free RAM before = " + runtime.freeMemory() + " bytes");

			long gcStart = System.currentTimeMillis();
			System.gc();
			long gcStop = System.currentTimeMillis();

			System.out.println("GARBAGE COLLECTION, free RAM after = " + runtime.freeMemory() + " bytes");
			System.out.println("GARBAGE COLLECTION completed in " + (gcStop - gcStart) + " ms");

			// Pauses five seconds after collecting; an interruption ends the pause early and is
			// otherwise ignored.
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
			}
		}

		return trace;
	}

	/**
	 * Returns elapsed milliseconds for one call chosen by action, discarding its result; setup,
	 * printing and validation happen before the timer starts.
	 */
	public static long runBenchmark(Experiment experiment, AbstractIterativeOptimizationAlgorithm algorithm, int action) {

		// init
		Simulator simulator = new Simulator(experiment, algorithm);
		simulator.print();

		DataCenter datacenter = experiment.getDataCenter();
		if (datacenter.validate(simulator.configuration) == false) {
			print(datacenter, simulator.configuration);
			throw new IllegalStateException();
		}

		// run benchmark
		long timestampStart = System.currentTimeMillis();
		// Action 0 works for any iterative algorithm; actions 1 to 4 cast to LinKernighanMigration
		// and throw ClassCastException for any other type, and any other action value throws
		// IllegalArgumentException.
		switch (action) {

			case 0:
				algorithm.getOptimizationPlan(datacenter, simulator.configuration);
				break;

			case 1:
				((LinKernighanMigration) algorithm).getSingleMigrationPermutations(datacenter, simulator.configuration);
				break;

			case 2:
				((LinKernighanMigration) algorithm).getDoubleMigrationPermutations(datacenter, simulator.configuration);
				break;

			case 3:
				((LinKernighanMigration) algorithm).getSplitMigrationPermutations(datacenter, simulator.configuration);
				break;

			case 4:
				((LinKernighanMigration) algorithm).getShiftMigrationPermutations(datacenter, simulator.configuration);
				break;

			default:
				throw new IllegalArgumentException();
		}
		long timestampStop = System.currentTimeMillis();

		return timestampStop - timestampStart;
	}

	public void print() {

		print(this.datacenter, this.configuration);
	}

	public static void print(DataCenter datacenter, DataCenter.Configuration configuration) {

		print(datacenter, configuration, "");
	}

	/**
	 * Each machine line shows its id, then the CPU ratio with the VMs' summed cores over the
	 * machine's cores, then the RAM ratio with summed RAM over total RAM, then the hosted VM ids;
	 * a ratio of 0.5 prints as 0.50.
	 */
	public static void print(DataCenter datacenter, DataCenter.Configuration configuration, String caption) {

		if (caption.isEmpty() == true) {
			System.out.println("---");
		}
		else {
			System.out.println("--- " + caption + " ---");
		}

		for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {

			// get information
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
			double ccr = pm.getCPUCoreUtilizationRatio(vms);
			double rcr = pm.getRAMUtilizationRatio(vms);
			int vmcpu = PhysicalMachine.getCPUCoreUtilization(vms);
			int vmram = PhysicalMachine.getRAMUtilization(vms);

			// print information about physical machine
			System.out.print(pm.getId() + " [" + String.format("%2.2f=%d/%d, %2.2f=%d/%d", ccr, vmcpu, pm.getNrCPUCores(), rcr, vmram, pm.getRAM()) + "] \t[");

			// Writing the first id alone and prefixing the rest with a comma avoids a trailing
			// separator; a machine with no VMs prints [].
			if (vms.length > 0) {
				System.out.print(vms[0].getId());
			}
			for (int i = 1; i < vms.length; ++i) {
				System.out.print(", " + vms[i].getId());
			}

			System.out.println("]");
		}
		System.out.println("---");
	}

	/**
	 * Lists each VM as its id with the length of its CPU array and its RAM, all on one line.
	 */
	public static void print(VirtualMachine[] vms) {

		System.out.println("---");

		if (vms.length > 0) {
			System.out.print(vms[0].getId() + " [" + vms[0].getCPUs().length + " " + vms[0].getRAM() + "]");
		}
		for (int i = 1; i < vms.length; ++i) {
			System.out.print(", " + vms[i].getId() + " [" + vms[i].getCPUs().length + " " + vms[i].getRAM() + "]");
		}

		System.out.println("\n---");
	}
}
