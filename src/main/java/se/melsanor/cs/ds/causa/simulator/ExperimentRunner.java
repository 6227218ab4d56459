/*
 * Command-line runner that runs one algorithm on one experiment for a set number of iterations and
 * writes the resulting trace to a file under data/. A run is skipped when its trace file exists,
 * and generateRunScript prints one shell command per combination. For some algorithm indices it
 * also prints the first and last per-step scores of a matching global evaluation function. main
 * accepts four or five integer arguments and passes them to runExperiment.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;

public class ExperimentRunner {

	/**
	 * Experiments {1}, algorithms {51}, 1000 iterations and nrExperiments 2 print
	 * "./runexperiment.sh 1 51 1000 0" and the same line ending in 1.
	 */
	public static void generateRunScript(int[] experiments, int[] algorithms, int nrIterations, int nrExperiments) {
		for (int e : experiments) {
			for (int a : algorithms) {
				for (int i = 0; i < nrExperiments; i++) {
					System.out.println("./runexperiment.sh " + e + " " + a + " " + nrIterations + " " + i);
				}
			}
		}
	}

	/**
	 * Experiment 1, algorithm 51, 1000 iterations and id 0 give "data/1_51_1000_0.trc".
	 */
	public static String getFilename(int experimentIndex, int algorithmIndex, int nrIterations, int id) {
		return "data/" + experimentIndex + "_" + algorithmIndex + "_" + nrIterations + "_" + id + ".trc";
	}
	
	/**
	 * Id comes before the placement count: (1, 51, 1000, 3, 0) gives "data/1_51_1000_0_3.trc".
	 */
	public static String getFilename(int experimentIndex, int algorithmIndex, int nrIterations, int nrPlacementPerStep, int id) {
		return "data/" + experimentIndex + "_" + algorithmIndex + "_" + nrIterations + "_" + id + "_" + nrPlacementPerStep + ".trc";
	}
	
	public static File getFile(int experimentIndex, int algorithmIndex, int nrIterations, int id) {
		return new File(getFilename(experimentIndex, algorithmIndex, nrIterations, id));
	}
	
	public static File getFile(int experimentIndex, int algorithmIndex, int nrIterations, int nrPlacementPerStep, int id) {
		return new File(getFilename(experimentIndex, algorithmIndex, nrIterations, nrPlacementPerStep, id));
	}
	
	public static boolean fileExists(int experimentIndex, int algorithmIndex, int nrIterations, int id) {
		return getFile(experimentIndex, algorithmIndex, nrIterations, id).exists();
	}
	
	public static boolean fileExists(int experimentIndex, int algorithmIndex, int nrIterations, int nrPlacementPerStep, int id) {
		return getFile(experimentIndex, algorithmIndex, nrIterations, nrPlacementPerStep, id).exists();
	}
	
	public static void runExperiment(int experimentIndex, int algorithmIndex, int nrIterations, int id) {
		// Uses one placement per step, so its trace file is named with a trailing "_1", not with
		// the four-argument name.
		runExperiment(experimentIndex, algorithmIndex, nrIterations, 1, id);
	}
	
	public static void runExperiment(int experimentIndex, int algorithmIndex, int nrIterations, int nrPlacementPerStep, int id) {
		try {
			/* INPUT */
			System.out.println("experiment:  " + experimentIndex);
			System.out.println("algorithm:   " + algorithmIndex);
			System.out.println("#iterations: " + nrIterations);
			System.out.println("#placementsPerStep: " + nrPlacementPerStep);
			System.out.println("id:          " + id);
			// An existing trace means this run was done, so it returns before any setup work.
			if (fileExists(experimentIndex, algorithmIndex, nrIterations, nrPlacementPerStep, id)) return;
			String filename = getFilename(experimentIndex, algorithmIndex, nrIterations, nrPlacementPerStep, id);
			
			/* SETUP */
			Experiment experiment = Causa.getExperiment(experimentIndex);
			OptimizationAlgorithm algorithm = Causa.getAlgorithm(algorithmIndex, nrPlacementPerStep);
			
			/* RUN EXPERIMENT */
			Trace trace = Simulator.runExperiment(experiment, algorithm, nrIterations, false);
			
			/* WRITE TO FILE */
			File file = getFile(experimentIndex, algorithmIndex, nrIterations, nrPlacementPerStep, id);
			Trace.Accessor.writeTrace(trace, file);
			double eval[] = null;
			// For the listed algorithm indices the trace is scored step by step with the matching
			// evaluation function; any other index leaves eval null and prints no scores.
			if (algorithmIndex == 51 || algorithmIndex == 71) {
				eval = Trace.getEvaluationScoresByStep(trace, CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
			} else if (algorithmIndex == 54 || algorithmIndex == 74) {
				eval = Trace.getEvaluationScoresByStep(trace, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON);
			} else if (algorithmIndex == 52 || algorithmIndex == 72) {
				eval = Trace.getEvaluationScoresByStep(trace, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
			}
			if (eval != null) {
				// Scores of the first and last steps; an empty score array throws here, and the
				// catch below prints it after the trace has been written.
				System.out.println("first eval: " + eval[0]);
				System.out.println("last eval: " + eval[eval.length - 1]);
			}
			System.out.println("experiment run, trace stored in '" + filename + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		try {
			/* INPUT */
			if (args.length < 4) {
				System.out.println("Usage:");
				System.out.println("  java ExperimentRunner <experiment> <algorithm> <#iterations> <id>");
				System.out.println();
				return;
			}
			int experiment = (args.length > 0) ? Integer.parseInt(args[0]) : 1;
			int algorithm = (args.length > 1) ? Integer.parseInt(args[1]) : 1;
			int nrIterations = (args.length > 2) ? Integer.parseInt(args[2]) : 1000;
			// With four arguments the fourth is the id and one placement per step is used; with
			// five, "1 51 1000 3 0" means 3 placements per step and id 0.
			int nrPlacementPerStep = (args.length > 4) ? Integer.parseInt(args[3]) : 1;
			int id = (args.length > 4) ? Integer.parseInt(args[4]) : Integer.parseInt(args[3]);

			runExperiment(experiment, algorithm, nrIterations, nrPlacementPerStep, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
