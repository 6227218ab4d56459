/*
 * Command-line runner that times one algorithm on one experiment and stores the measured duration
 * as text in a file under data/. runBenchmark skips the whole run when that file already exists,
 * so a rerun script only does missing work. generateRunScript prints one shell command for each
 * combination, and each such command feeds main, which parses four integers and calls
 * runBenchmark.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.algorithms.AbstractIterativeOptimizationAlgorithm;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class BenchmarkRunner {

	public static void generateRunScript(int[] experiments, int[] algorithms,
			int[] actions, int nrBenchmarks) {
		// Experiments {1}, algorithms {2}, actions {0, 1} and nrBenchmarks 2 print four lines, the
		// first being "./runbenchmark.sh 1 2 0 0".
		for (int e : experiments) {
			for (int a : algorithms) {
				for (int ac : actions) {
					for (int i = 0; i < nrBenchmarks; i++) {
						System.out.println("./runbenchmark.sh " + e + " " + a + " " + ac + " " + i);
					}
				}
			}
		}
	}

	/**
	 * Experiment 3 and action 1 give "data/3_1.bma".
	 */
	public static String getArchiveFilename(int experimentIndex, int action) {
		return "data/" + experimentIndex + "_" + action + ".bma";
	}

	/**
	 * The algorithm index is not part of the name, so different algorithms with the same
	 * experiment, action and id share one file, and whichever runs second is skipped.
	 */
	public static String getFilename(int experimentIndex, int action, int id) {
		return "data/" + experimentIndex + "_" + action + "_" + id + ".bmk";
	}
	
	public static File getFile(int experimentIndex, int action, int id) {
		return new File(getFilename(experimentIndex, action, id));
	}
	
	public static boolean fileExists(int experimentIndex, int action, int id) {
		return getFile(experimentIndex, action, id).exists();
	}
	
	public static void runBenchmark(int experimentIndex, int algorithmIndex, int action, int id) {
		try {
			/* PRECHECK */
			System.out.println("experiment:  " + experimentIndex);
			System.out.println("algorithm:   " + algorithmIndex);
			System.out.println("action:      " + action);
			System.out.println("id:          " + id);
			// The result already exists, so nothing is recomputed or overwritten.
			if (fileExists(experimentIndex, action, id)) {
				return;
			}
	
			/* SETUP */
			String filename = getFilename(experimentIndex, action, id);
			Experiment experiment = Causa.getExperiment(experimentIndex);
			// Throws ClassCastException when the chosen algorithm is not iterative; the catch
			// below prints it and no file is written.
			AbstractIterativeOptimizationAlgorithm algorithm = (AbstractIterativeOptimizationAlgorithm) Causa.getAlgorithm(algorithmIndex);
	
			/* RUN BENCHMARK */
			long duration = Simulator.runBenchmark(experiment, algorithm, action);
	
			/* DISPLAY BENCHMARK RESULTS */
			System.out.println("benchmark(" + experimentIndex + "," + action + ") = " + duration);
	
			/* STORE RESULTS */
			FileAccessor.writeString(new File(filename), Long.toString(duration));
			System.out.println("benchmark run, results stored in '" + filename + "'");
		} catch (Exception e) {
			// Any failure is only printed; no result file is written for it.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		try {
			/* INPUT */
			if (args.length < 4) {
				System.out.println("Usage:");
				System.out.println("  java BenchmarkRunner <experiment> <algorithm> <action> <id>");
				System.out.println();
				return;
			}
			int experiment = (args.length > 0) ? Integer.parseInt(args[0]) : 1;
			int algorithm = (args.length > 1) ? Integer.parseInt(args[1]) : 1;
			int action = (args.length > 2) ? Integer.parseInt(args[2]) : 0;
			int id = (args.length > 3) ? Integer.parseInt(args[3]) : 1;

			runBenchmark(experiment, algorithm, action, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
