/*
 * Records one optimization run as parallel arrays: every configuration visited, the plans between
 * them, and a wall-clock timestamp per configuration, with checks that there is at least one
 * configuration, exactly one fewer plan than configurations, and non-decreasing timestamps.
 * Builder collects these during a run, stamping the time at creation and on each add, and getTrace
 * turns them into a Trace. Static helpers derive statistics from one or more traces, such as step
 * durations, evaluation scores per step or on a fixed time grid, and counts of placement and
 * migration actions, and format them as comma-separated rows, one per trace. Accessor reads and
 * writes traces and trace arrays through Java object serialization on streams or files.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

import se.melsanor.cs.ds.causa.functions.evaluation.global.GlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;

/**
 * Default serialization writes every field, so a saved Trace carries its data center,
 * configurations and plans along with the timestamps.
 */
public class Trace implements Serializable {

	private static final long serialVersionUID = 1L;

	// trace of an optimization run
	private final DataCenter datacenter;
	/**
	 * configurations[i] is the state reached by applying optimizationPlans[i - 1], and
	 * timestamps[i] is when configurations[i] was recorded.
	 */
	private final DataCenter.Configuration[] configurations;
	private final OptimizationPlan[] optimizationPlans;
	private final long[] timestamps;

	/**
	 * The arrays are copied shallowly, so later changes to the caller's arrays do not alter the
	 * trace, while their elements remain shared.
	 */
	public Trace(DataCenter datacenter, DataCenter.Configuration[] configurations, OptimizationPlan[] optimizationPlans, long[] timestamps) {

		if (configurations.length < 1) {
			throw new IllegalArgumentException();
		}

		// For example, three configurations need exactly two plans and three timestamps.
		if (configurations.length != (optimizationPlans.length + 1)) {
			throw new IllegalArgumentException();
		}

		if (configurations.length != timestamps.length) {
			throw new IllegalArgumentException();
		}

		// Equal neighbouring timestamps are allowed, as happens when steps finish within the same
		// millisecond.
		for (int i = 1; i < timestamps.length; ++i) {
			if (timestamps[i] < timestamps[i - 1]) {
				throw new IllegalArgumentException();
			}
		}

		this.datacenter = datacenter;
		this.configurations = configurations.clone();
		this.optimizationPlans = optimizationPlans.clone();
		this.timestamps = timestamps.clone();
	}

	public DataCenter getDataCenter() {

		return this.datacenter;
	}

	/**
	 * Returns a copy of the array so callers cannot reorder or replace entries; the configurations
	 * themselves are shared.
	 */
	public DataCenter.Configuration[] getConfigurations() {

		return this.configurations.clone();
	}

	public OptimizationPlan[] getOptimizationPlans() {

		return this.optimizationPlans.clone();
	}

	public long[] getTimestamps() {

		return this.timestamps.clone();
	}

	public DataCenter.Configuration getFirstConfiguration() {

		return this.configurations[0];
	}

	public DataCenter.Configuration getLastConfiguration() {

		return this.configurations[this.configurations.length - 1];
	}

	/**
	 * Returns the configuration active at the given time, each one holding from its own timestamp
	 * up to the next; with timestamps {100, 150, 400}, time 120 gives configuration 0, 150 and 399
	 * give 1, and 400 or later gives 2.
	 */
	public DataCenter.Configuration getConfigurationByTime(long timestamp) {

		// bounds checking
		if (timestamp < this.timestamps[0]) {
			throw new IllegalArgumentException();
		}

		// linear search for the configuration active at the given time
		for (int i = 1; i < this.timestamps.length; ++i) {
			// With equal timestamps such as {100, 100}, time 100 skips configuration 0, since it
			// was immediately superseded.
			if (timestamp < this.timestamps[i]) {
				return this.configurations[i - 1];
			}
		}

		return getLastConfiguration();
	}

	public long getFirstTimestamp() {

		return this.timestamps[0];
	}

	public long getLastTimestamp() {

		return this.timestamps[this.timestamps.length - 1];
	}

	public long getDuration() {

		return getLastTimestamp() - getFirstTimestamp();
	}

	// retrieve relative timestamps for computing trace statistics
	public long[] getRelativeTimestamps() {

		// One entry per plan, each the time taken by that step; timestamps {100, 150, 400} give
		// {50, 250}, and a trace with no plans gives an empty array.
		long[] relativeTimestamps = new long[this.configurations.length - 1];
		for (int i = 0; i < relativeTimestamps.length; ++i) {
			relativeTimestamps[i] = this.timestamps[i + 1] - this.timestamps[i];
		}

		return relativeTimestamps;
	}

	/**
	 * An empty array returns Long.MIN_VALUE.
	 */
	public static long getLongestDuration(Trace[] traces) {

		long max = Long.MIN_VALUE;
		for (Trace trace : traces) {
			if (max < trace.getDuration()) {
				max = trace.getDuration();
			}
		}

		return max;
	}

	/**
	 * A trace with no steps produces an empty row, and rows can differ in length because traces
	 * take different numbers of steps.
	 */
	public static String getRelativeTimestampCSV(Trace[] traces) {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		for (Trace trace : traces) {

			// get relative timestamps for current trace / algorithm
			long[] relativeTimestamps = trace.getRelativeTimestamps();

			// add timestamps for each optimization step
			if (relativeTimestamps.length > 0) {
				pw.print(relativeTimestamps[0]);
				for (int i = 1; i < relativeTimestamps.length; ++i) {
					pw.print("," + relativeTimestamps[i]);
				}
			}

			// move to next row in CSV
			pw.println();
		}
		pw.flush();

		return sw.toString();
	}

	/**
	 * Scores every configuration including the initial one, so the result has one more entry than
	 * there are plans.
	 */
	public static double[] getEvaluationScoresByStep(Trace trace, GlobalEvaluationFunction evaluationFunction) {

		// get evaluation scores for each configuration in the trace
		double[] scores = new double[trace.configurations.length];

		for (int i = 0; i < scores.length; ++i) {

			DataCenter.Configuration configuration = trace.configurations[i];
			scores[i] = evaluationFunction.getScore(trace.datacenter, configuration);
		}

		return scores;
	}

	public static String getEvaluationScoreByStepCSV(Trace[] traces, GlobalEvaluationFunction evaluationFunction) {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		for (Trace trace : traces) {

			// get evaluation scores for all configurations visited by current trace / algorithm
			double[] evaluationScores = getEvaluationScoresByStep(trace, evaluationFunction);

			// add evaluation scores for each optimization step
			pw.print(evaluationScores[0]);
			// The first score printed above always exists, since the constructor requires at least
			// one configuration.
			for (int i = 1; i < evaluationScores.length; ++i) {
				pw.print("," + evaluationScores[i]);
			}

			// move to next row in CSV
			pw.println();
		}
		pw.flush();

		return sw.toString();
	}

	/**
	 * Samples the trace at firstTimestamp + i * timestep for i from 0 to nrTimesteps - 1; with
	 * timestamps {1000, 1150, 1400}, four steps of 100 sample 1000, 1100, 1200 and 1300, scoring
	 * configurations 0, 0, 1 and 1, and samples past the end repeat the last configuration.
	 */
	public static double[] getEvaluationScoresByTime(Trace trace, GlobalEvaluationFunction evaluationFunction, int nrTimesteps, long timestep) {

		// bounds checking
		if (nrTimesteps < 1) {
			throw new IllegalArgumentException();
		}

		if (timestep < 1) {
			throw new IllegalArgumentException();
		}

		// get evaluation scores for each configuration in the trace
		// in this version, each entry of the array represents a timestep
		// these are spaced by intervals of 'timestep' milliseconds and there are exactly 'nrTimesteps' timesteps
		double[] scores = new double[nrTimesteps];
		long firstTimestamp = trace.getFirstTimestamp();

		for (int i = 0; i < scores.length; ++i) {

			// The int index is widened to long before multiplying by timestep.
			DataCenter.Configuration configuration = trace.getConfigurationByTime(firstTimestamp + (i * timestep));
			scores[i] = evaluationFunction.getScore(trace.datacenter, configuration);
		}

		return scores;
	}

	/**
	 * Every row has exactly nrTimesteps entries, so rows align across traces even when their step
	 * counts differ.
	 */
	public static String getEvaluationScoreByTimeCSV(Trace[] traces, GlobalEvaluationFunction evaluationFunction, int nrTimesteps, long timestep) {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		for (Trace trace : traces) {

			// get evaluation scores for all configurations visited by current trace / algorithm
			double[] evaluationScores = getEvaluationScoresByTime(trace, evaluationFunction, nrTimesteps, timestep);

			// add evaluation scores for each optimization step
			pw.print(evaluationScores[0]);
			// nrTimesteps is at least 1 after the bounds check, so the first score printed above
			// exists.
			for (int i = 1; i < evaluationScores.length; ++i) {
				pw.print("," + evaluationScores[i]);
			}

			// move to next row in CSV
			pw.println();
		}
		pw.flush();

		return sw.toString();
	}

	/**
	 * Counts actions across all plans that are Placement instances; other action kinds are
	 * ignored.
	 */
	public static int getNrPlacements(Trace trace) {

		int sum = 0;
		for (OptimizationPlan p : trace.getOptimizationPlans()) {
			for (OptimizationPlan.Action a : p.getActions()) {
				if (a instanceof OptimizationPlan.Placement) {
					++sum;
				}
			}
		}

		return sum;
	}

	/**
	 * Same traversal as getNrPlacements, counting Migration instances instead.
	 */
	public static int getNrMigrations(Trace trace) {

		int sum = 0;
		for (OptimizationPlan p : trace.getOptimizationPlans()) {
			for (OptimizationPlan.Action a : p.getActions()) {
				if (a instanceof OptimizationPlan.Migration) {
					++sum;
				}
			}
		}

		return sum;
	}

	/**
	 * The constructor stores the initial configuration with the current time and each add appends
	 * a plan, its resulting configuration and a time, so there is always exactly one more
	 * configuration than plans, as Trace requires.
	 */
	public static class Builder {

		private final DataCenter datacenter;
		private final ArrayList<DataCenter.Configuration> configurations;
		private final ArrayList<OptimizationPlan> optimizationPlans;
		private final ArrayList<Long> timestamps;

		public Builder(DataCenter datacenter, DataCenter.Configuration configuration) {

			this.datacenter = datacenter;
			this.configurations = new ArrayList<>();
			this.optimizationPlans = new ArrayList<>();
			this.timestamps = new ArrayList<>();

			this.configurations.add(configuration);
			this.timestamps.add(Long.valueOf(System.currentTimeMillis()));
		}

		public void add(OptimizationPlan optimizationPlan, DataCenter.Configuration configuration) {

			this.optimizationPlans.add(optimizationPlan);
			this.configurations.add(configuration);
			this.timestamps.add(Long.valueOf(System.currentTimeMillis()));
		}

		/**
		 * Leaves the builder unchanged, so it can be called again after further adds to get a
		 * longer trace.
		 */
		public Trace getTrace() {

			DataCenter.Configuration[] c = this.configurations.toArray(new DataCenter.Configuration[this.configurations.size()]);
			OptimizationPlan[] op = this.optimizationPlans.toArray(new OptimizationPlan[this.optimizationPlans.size()]);
			long[] ts = new long[this.timestamps.size()];

			for (int i = 0; i < ts.length; ++i) {
				ts[i] = this.timestamps.get(i).longValue();
			}

			return new Trace(this.datacenter, c, op, ts);
		}
	}

	public static class Accessor {

		/**
		 * Only static methods are offered, so no instances are created.
		 */
		private Accessor() {
		}

		/**
		 * Closing the ObjectInputStream also closes the given stream; failures other than
		 * IOException, such as an unknown class or a stored object that is not a Trace, become an
		 * IOException with no message, and errors while closing are ignored.
		 */
		public static Trace readTrace(InputStream stream) throws IOException {

			ObjectInputStream os = null;
			try {

				os = new ObjectInputStream(stream);
				return (Trace) os.readObject();
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (os != null) {
						os.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Behaves like readTrace for an array, also printing the stack trace of a non-I/O failure;
		 * a stream holding a single Trace fails the cast here.
		 */
		public static Trace[] readTraces(InputStream stream) throws IOException {

			ObjectInputStream os = null;
			try {

				os = new ObjectInputStream(stream);
				return (Trace[]) os.readObject();
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
			finally {

				try {
					if (os != null) {
						os.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Flushes and then closes the ObjectOutputStream, which also closes the caller's stream,
		 * so nothing more can be written to it.
		 */
		public static void writeTrace(Trace trace, OutputStream stream) throws IOException {

			ObjectOutputStream os = null;
			try {

				os = new ObjectOutputStream(stream);
				os.writeObject(trace);
				os.flush();
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (os != null) {
						os.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Writes the whole array as one object, matching what readTraces(InputStream) expects.
		 */
		public static void writeTraces(Trace[] traces, OutputStream stream) throws IOException {

			ObjectOutputStream os = null;
			try {

				os = new ObjectOutputStream(stream);
				os.writeObject(traces);
				os.flush();
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (os != null) {
						os.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * The delegated read already closes the file stream; the close here guards the case where
		 * delegation never ran, and its errors are ignored.
		 */
		public static Trace readTrace(File file) throws IOException {

			FileInputStream stream = null;
			try {

				stream = new FileInputStream(file);
				return readTrace(stream);
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * FileOutputStream creates the file or truncates an existing one before the trace is
		 * written.
		 */
		public static void writeTrace(Trace trace, File file) throws IOException {

			FileOutputStream stream = null;
			try {

				stream = new FileOutputStream(file);
				writeTrace(trace, stream);
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		public static Trace[] readTraces(File file) throws IOException {

			FileInputStream stream = null;
			try {

				stream = new FileInputStream(file);
				return readTraces(stream);
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		public static void writeTraces(Trace[] traces, File file) throws IOException {

			FileOutputStream stream = null;
			try {

				stream = new FileOutputStream(file);
				writeTraces(traces, stream);
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IOException();
			}
			finally {

				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Reads one file per run index from 0 to nrExperiments - 1, named by
		 * ExperimentRunner.getFilename; the first file that fails to read aborts the whole call
		 * with its exception.
		 */
		public static Trace[] readTraces(int experiment, int algorithm, int nrIterations, int nrPlacementPerStep, int nrExperiments) throws IOException {

			Trace traces[] = new Trace[nrExperiments];

			for (int i = 0; i < traces.length; ++i) {
				String filename = ExperimentRunner.getFilename(experiment, algorithm, nrIterations, nrPlacementPerStep, i);
				traces[i] = readTrace(new File(filename));
			}

			return traces;
		}

		/**
		 * Same as the variant above, using the file name form without a placements-per-step value.
		 */
		public static Trace[] readTraces(int experiment, int algorithm, int nrIterations, int nrExperiments) throws IOException {

			Trace traces[] = new Trace[nrExperiments];

			for (int i = 0; i < traces.length; ++i) {
				String filename = ExperimentRunner.getFilename(experiment, algorithm, nrIterations, i);
				traces[i] = readTrace(new File(filename));
			}

			return traces;
		}
	}
}
