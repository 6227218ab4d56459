/*
 * Maps the integer indices that the runners pass in to experiment and optimization algorithm
 * objects. The two lookups are independent and keep no state. Each throws IllegalArgumentException
 * for an index without a case, so a bad index fails at once instead of returning null. Each call
 * builds a fresh algorithm object, except index 42, which returns a shared instance.
 */
package se.melsanor.cs.ds.causa;

import se.melsanor.cs.ds.causa.algorithms.BestFitPlacement;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingMigration;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingMigrationLoadBalancingMemory;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingPlacement;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingPlacementConsolidationMemory;
import se.melsanor.cs.ds.causa.algorithms.GreatDelugeMigrationLoadBalancing;
import se.melsanor.cs.ds.causa.algorithms.HighToLowMigrationRAMLoadBalancing;
import se.melsanor.cs.ds.causa.algorithms.LinKernighanMigration;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.SingleMigrationLinKernighanMigration;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

/**
 * Turns the experiment and algorithm indices of the runners into objects. The last digit of an
 * algorithm index names its objective: 1 CPU load balancing, 2 RAM load balancing, 5 server
 * consolidation.
 */
public class Causa {

	/**
	 * Holds only static lookups, so no instance is ever needed.
	 */
	private Causa() { }

	/**
	 * Indices 1 to 4 and 6 are defined, and 5 or any other index throws. The random experiments at
	 * 3 and 4 both receive the argument 16.
	 */
	public static Experiment getExperiment(int index) {
		switch (index) {
			case 1:
				return Experiment.getUlmPlacementExperiment();
			case 2:
				return Experiment.getUlmMigrationExperiment();
			case 3:
				return Experiment.getRandomPlacementExperiment(16);
			case 4:
				return Experiment.getRandomMigrationExperiment(16);
			case 6:
				return Experiment.getCdoMigrationExperiment();
			default:
				throw new IllegalArgumentException("unknown experiment " + index);
		}
	}

	/**
	 * Defaults nrPlacementPerStep to 1, which matters only for index 35, the one case that reads
	 * it.
	 */
	public static OptimizationAlgorithm getAlgorithm(int index) {
		return getAlgorithm(index, 1);
	}

	public static OptimizationAlgorithm getAlgorithm(int index, int nrPlacementPerStep) {
		// Built on every call but used only by the placement cases 12, 21 and 35; the migration
		// cases ignore it.
		Machine.Selector selector = new AbstractMachine.SizeSelector(AbstractMachine.RAMSizeMetric.SINGLETON);
		switch (index) {
			case 12:
				return new BestFitPlacement(selector, LoadBalancingRAMLocalCostFunction.SINGLETON);
			case 21:
				// Index 21 ends in 1 and so uses the CPU core cost. It still picks VMs by RAM
				// size, because the selector above is the same for every case.
				return new ConstraintProgrammingPlacement(selector, LoadBalancingCPUCoreLocalCostFunction.SINGLETON);
			case 35:
				return new ConstraintProgrammingPlacementConsolidationMemory(selector, ServerConsolidationRAMLocalCostFunction.SINGLETON,
						ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON), nrPlacementPerStep);
			case 42:
				return HighToLowMigrationRAMLoadBalancing.SINGLETON;
			case 45:
				// Cases 45, 55 and 75 all pass the consolidation global cost over the RAM
				// consolidation local cost; only the algorithm class differs.
				return new ConstraintProgrammingMigration(ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON));
			case 51:
				return new LinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(LoadBalancingCPUCoreLocalCostFunction.SINGLETON));
			case 52:
				return new LinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON));
			case 55:
				return new LinKernighanMigration(ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON));
			case 62:
				return new ConstraintProgrammingMigrationLoadBalancingMemory(LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON));
			case 71:
				return new SingleMigrationLinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(LoadBalancingCPUCoreLocalCostFunction.SINGLETON));
			case 72:
				return new SingleMigrationLinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON));
			case 75:
				return new SingleMigrationLinKernighanMigration(ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON));
			case 82:
				return new GreatDelugeMigrationLoadBalancing(LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON));
			// An index whose last digit fits the objective rule still throws unless it is listed,
			// for example 22 or 65.
			default:
				throw new IllegalArgumentException("unknown algorithm " + index);
		}
	}
}
