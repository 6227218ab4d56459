/*
 * Reads recorded simulation traces and turns them into CSV reports for plotting and tables.
 * analyze is the main path: it loads one trace file or archive, builds every report as a string,
 * and then writes each one to its own file named after the input. The helper groups cover
 * machine-shape counts, per-step execution times (split by migration pattern or pooled for
 * placement), and per-machine load snapshots. Each builder fills a StringWriter through a
 * PrintWriter and flushes it before returning the text. main either assembles archives from
 * per-run files or analyzes traces, and keeps no state between calls.
 */
package se.melsanor.cs.ds.causa.analysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfFullPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.PowerUtilizationGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.CoarseGrainedPowerModel;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.OptimizationPlan.Action;
import se.melsanor.cs.ds.causa.models.OptimizationPlan.Migration;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.PowerModel;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.BenchmarkRunner;
import se.melsanor.cs.ds.causa.simulator.Trace;
import se.melsanor.cs.ds.causa.util.FileAccessor;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * All members are static and no fields are kept, so every report is computed fresh from the Trace
 * array passed in.
 */
public class Analysis {
	
	
	// Migration step type classification
	
	public enum MigrationOptimizationStepType {

		/**
		 * The order of these constants sets the row order of the breakdown CSV and the column
		 * order of every per-type row in the summary CSV.
		 */
		SingleMove,
		DoubleMove,
		Split,
		Shift,
		ComplexMigration;
	}

	
	// PM/VM CPU core/RAM breakdown
	
	private static String getBreakdownKey(Machine m) {
		// Builds a grouping key from three machine properties joined by commas, e.g. 8 cores,
		// frequency 2400 and RAM 16384 give "8,2400,16384"; machines that match on all three share
		// a key.
		final int ncpucores = m.getNrCPUCores();
		final int mcpufrequency = m.getMaxCPUFrequency();
		final int ram = m.getRAM();
		return ncpucores + "," + mcpufrequency + "," + ram;
	}
	
	public static HashMap<String,Integer> getCPUCoreRAMBreakdown(ArrayList<Machine> machines) {
		// Counts machines per key: three machines with key "8,2400,16384" and one with
		// "4,2400,8192" give {"8,2400,16384"=3, "4,2400,8192"=1}; an empty list gives an empty
		// map.
		HashMap<String,Integer> map = new HashMap<String,Integer>();
		for (Machine m : machines) {
			final String key = getBreakdownKey(m);
			if (map.containsKey(key))
				map.put(key, map.get(key) + 1);
			else
				map.put(key, 1);
		}
		return map;
	}
	
	public static HashMap<String,Integer> getPMCPUCoreRAMBreakdown(Trace[] traces) {
		// Pools the physical machines of every trace before counting, so a machine present in
		// several traces is counted once per trace.
		ArrayList<Machine> l = new ArrayList<Machine>();
		for (Trace trace : traces) {
			DataCenter datacenter = trace.getDataCenter();
			l.addAll(Arrays.asList(datacenter.getPhysicalMachines()));
		}
		return getCPUCoreRAMBreakdown(l);
	}

	public static HashMap<String,Integer> getVMCPUCoreRAMBreakdown(Trace[] traces) {
		// Same pooling as the physical-machine breakdown, but over virtual machines.
		ArrayList<Machine> l = new ArrayList<Machine>();
		for (Trace trace : traces) {
			DataCenter datacenter = trace.getDataCenter();
			l.addAll(Arrays.asList(datacenter.getVirtualMachines()));
		}
		return getCPUCoreRAMBreakdown(l);
	}
	
	public static String getBreakdownCSV(HashMap<String,Integer> breakdown) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Keys are sorted as strings, not by number, so "16,2400,32768" comes before
		// "4,2400,8192"; this makes the row order stable across runs, since HashMap order is not.
		String[] keys = breakdown.keySet().toArray(new String[breakdown.size()]);
		Arrays.sort(keys);
		for (String key : keys) {
			// Each row is the three key fields followed by the count, e.g. "4,2400,8192,3".
			pw.println(key + "," + breakdown.get(key));
		}
		pw.flush();
		return sw.toString();
	}

	public static String getPMCPUCoreRAMBreakdownCSV(Trace[] traces) {
		return getBreakdownCSV(getPMCPUCoreRAMBreakdown(traces));
	}

	public static String getVMCPUCoreRAMBreakdownCSV(Trace[] traces) {
		return getBreakdownCSV(getVMCPUCoreRAMBreakdown(traces));
	}
	
	
	// Migration execution time breakdown
	
	
	private static boolean isMigrationExperiment(Trace[] traces) {
		// The result depends only on the first action found in any plan of any trace: true if it
		// is a Migration, false otherwise; if no trace holds any action, the result is false.
		for (Trace trace : traces) {
			for (OptimizationPlan optPlan : trace.getOptimizationPlans()) {
				for (Action action : optPlan.getActions()) {
					return (action instanceof Migration);
				}
			}
		}
		return false;
	}
	
	/**
	 * Classifies a plan by the source and destination machines of its migrations; any
	 * non-migration action throws IllegalArgumentException, so only migration traces may reach
	 * this.
	 */
	private static MigrationOptimizationStepType classifyMigrationOptimizationStepType(OptimizationPlan optPlan) {
		Action[] actions = optPlan.getActions();
		for (Action action : actions) {
			if (! (action instanceof Migration))
				throw new IllegalArgumentException();
		}
		// Zero or one action both count as SingleMove.
		if (actions.length < 2) {
			return MigrationOptimizationStepType.SingleMove;
		} else if (actions.length == 2) {
			Migration m1 = (Migration) actions[0];
			Migration m2 = (Migration) actions[1];
			PhysicalMachine.Id src1 = m1.getSourcePhysicalMachine();
			PhysicalMachine.Id src2 = m2.getSourcePhysicalMachine();
			PhysicalMachine.Id dst1 = m1.getDestinationPhysicalMachine();
			PhysicalMachine.Id dst2 = m2.getDestinationPhysicalMachine();
			// Two moves from the same source to the same destination, e.g. A to B twice.
			if (src1.equals(src2) && dst1.equals(dst2)) {
				return MigrationOptimizationStepType.DoubleMove;
			} else if (src1.equals(src2) && (! dst1.equals(dst2))) {
				return MigrationOptimizationStepType.Split;
			} else if ((! src1.equals(src2)) && (! dst1.equals(dst2)) && src2.equals(dst1)) {
				return MigrationOptimizationStepType.Shift;
			}
		}
		return MigrationOptimizationStepType.ComplexMigration;
	}
	
	/**
	 * Returns the duration of each plan of the given type in one trace, in plan order.
	 */
	private static ArrayList<Long> getMigrationOptimizationStepTypeExecutionTimes(Trace t, MigrationOptimizationStepType type) {
		OptimizationPlan[] pp = t.getOptimizationPlans();
		// The timestamps array needs at least one more entry than there are plans, because plan i
		// runs from timestamps[i] to timestamps[i + 1].
		long[] timestamps = t.getTimestamps();
		ArrayList<Long> l = new ArrayList<Long>();
		for (int i=0; i<pp.length; i++) {
			OptimizationPlan p = pp[i];
			MigrationOptimizationStepType pt = classifyMigrationOptimizationStepType(p);
			if (type.equals(pt)) {
				// E.g. timestamps 1000 and 1750 around a plan give a duration of 750; a decreasing
				// pair throws instead of adding a negative value.
				final long td = (timestamps[i + 1] - timestamps[i]);
				if (td < 0l)
					throw new IllegalArgumentException("illegal duration: " + td);
				l.add(td);
			}
		}
		return l;
	}
	
	/**
	 * Gives the label used as the first CSV column of each per-type row.
	 */
	private static String toString(MigrationOptimizationStepType p) {
		switch(p) {
		case SingleMove:      return "Single Move";
		case DoubleMove:      return "Double Move";
		case Split:           return "Split";
		case Shift:           return "Shift";
		case ComplexMigration:return "Complex Migration";
		default:              throw new IllegalStateException(p.toString());
		}
	}
	
	private static HashMap<MigrationOptimizationStepType,ArrayList<Long>> getMigrationOptimizationStepTypeExecutionTimeBreakdown(Trace[] traces) {

		// Every type gets an entry, even an empty list, so callers can call get(type) without
		// checking for null.
		HashMap<MigrationOptimizationStepType,ArrayList<Long>> map = new HashMap<MigrationOptimizationStepType,ArrayList<Long>>();

		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			ArrayList<Long> l = new ArrayList<Long>();
			map.put(type, l);
			for (Trace trace : traces) {
				// Each trace is re-scanned once per type, so every plan is classified once for
				// each enum constant.
				l.addAll(getMigrationOptimizationStepTypeExecutionTimes(trace, type));
			}
		}
		
		return map;
	}
	
	public static String getMigrationOptimizationStepTypeExecutionTimeBreakdownCSV(Trace[] traces) {
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		HashMap<MigrationOptimizationStepType,ArrayList<Long>> map = getMigrationOptimizationStepTypeExecutionTimeBreakdown(traces);
		// One line per type in enum order: the label, then every raw duration, e.g.
		// "Split,750,820"; a type with no steps prints only its label.
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			pw.print(toString(type));
			for (long td : map.get(type)) {
				pw.print("," + td);
			}
			pw.println();
		}
		pw.flush();
		return sw.toString();
	}
	

	public static String getMigrationOptimizationStepTypeExecutionTimeSummaryCSV(Trace[] traces) {
		
		// get breakdown by step type
		
		HashMap<MigrationOptimizationStepType,ArrayList<Long>> mapUnfiltered = getMigrationOptimizationStepTypeExecutionTimeBreakdown(traces);
		
		// filter outliers
		
		int nrValues = 0;
		int nrOutliers = 0;
		HashMap<MigrationOptimizationStepType,ArrayList<Long>> map = new HashMap<MigrationOptimizationStepType,ArrayList<Long>>();
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			ArrayList<Long> values = mapUnfiltered.get(type);
			// The filter result is accepted only if it is no larger than its input; the difference
			// per type is counted as outliers.
			ArrayList<Long> l = Util.filterOutliers(values);
			if (l.size() > values.size())
				throw new IllegalStateException();
			map.put(type, l);
			nrValues += values.size();
			nrOutliers += values.size() - l.size();
		}

		// generate summary
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		// Plan counts per trace, printed as min, max, mean to one decimal, and median.
		int[] nrSteps = new int[traces.length];
		for (int i=0; i<traces.length; i++)
			nrSteps[i] = traces[i].getOptimizationPlans().length;
		pw.print("#steps total");
		pw.print("," + Util.getMin(nrSteps));
		pw.print("," + Util.getMax(nrSteps));
		pw.print(String.format(Locale.ROOT, ",%.1f", (Util.getMean(nrSteps))));
		pw.print("," + Util.getMedian(nrSteps));
		pw.println();

		// Total duration per trace; each statistic is divided by 1000 before printing with one
		// decimal.
		long[] amountTime = new long[traces.length];
		for (int i=0; i<traces.length; i++)
			amountTime[i] = traces[i].getDuration();
		pw.print("#time total");
		pw.print(String.format(Locale.ROOT, ",%.1f", ((double) Util.getMin(amountTime)) / 1000.0));
		pw.print(String.format(Locale.ROOT, ",%.1f", ((double) Util.getMax(amountTime)) / 1000.0));
		pw.print(String.format(Locale.ROOT, ",%.1f", Util.getMean(amountTime) / 1000.0));
		pw.print(String.format(Locale.ROOT, ",%.1f", ((double) Util.getMedian(amountTime)) / 1000.0));
		pw.println();
		
		pw.print("average #steps per type");
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			// Filtered step count divided by the number of traces, e.g. 150 Split steps over 3
			// traces give 50.0.
			double d = ((double) map.get(type).size()) / ((double) traces.length);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();
		
		int nrStepsTotal = 0;
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			nrStepsTotal += map.get(type).size();
		}

		pw.print("%steps per type");
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			// Share of filtered steps per type, e.g. counts 30, 10, 5, 5, 0 give 60.0, 20.0, 10.0,
			// 10.0, 0.0; if no steps remain, 0.0/0.0 prints NaN.
			double d = ((double) map.get(type).size()) * 100.0 / ((double) nrStepsTotal);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		long amountTimeTotal = 0;
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			amountTimeTotal += Util.getSum(map.get(type));
		}

		pw.print("average #time per type");
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			// Sum of a type's filtered durations divided by 1000 per trace, e.g. a sum of 6000
			// over 3 traces gives 2.0.
			double d = ((double) Util.getSum(map.get(type))) / (traces.length * 1000.0);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		pw.print("median #time per type");
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			double d = ((double) Util.getMedian(map.get(type))) / 1000.0;
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		pw.print("average %time per type");
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			// Each type's share of the summed filtered time, so the row adds up to about 100.
			double d = ((double) Util.getSum(map.get(type))) * 100.0 / ((double) amountTimeTotal);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		pw.print("median %time per type");
		// Each type's median as a share of the sum of all medians, e.g. medians 2000, 3000, 5000,
		// 0, 0 give 20.0, 30.0, 50.0, 0.0, 0.0; this is not a share of total time.
		double dm = 0;
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			dm += (double) Util.getMedian(map.get(type));
		}
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			long m = Util.getMedian(map.get(type));
			double d = ((double) m) * 100.0 / dm;
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		// Per-type rows give the label, the filtered count, then min, max and mean of the raw,
		// unscaled durations.
		for (MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			pw.print(toString(type));
			ArrayList<Long> l = map.get(type);
			pw.print("," + l.size());
			pw.print("," + Util.getMin(l));
			pw.print("," + Util.getMax(l));
			pw.print(String.format(Locale.ROOT, ",%.1f", Util.getMean(l)));
			pw.println();
		}

		// Totals over all types: values before filtering and how many the filter removed.
		pw.print("#values");
		pw.print("," + nrValues);
		pw.print("," + nrOutliers);
		pw.println();

		pw.flush();
		return sw.toString();
	}


	// Placement execution time breakdown
	
	
	private static ArrayList<Long> getPlacementOptimizationStepTypeExecutionTimes(Trace t) {
		
		// Unlike the migration version, every plan counts, with no classification; the same
		// timestamps[i + 1] - timestamps[i] rule applies, and a negative duration throws.
		OptimizationPlan[] pp = t.getOptimizationPlans();
		long[] timestamps = t.getTimestamps();
		ArrayList<Long> l = new ArrayList<Long>();
		for (int i=0; i<pp.length; i++) {
			final long td = (timestamps[i + 1] - timestamps[i]);
			if (td < 0l)
				throw new IllegalArgumentException("illegal duration: " + td);
			l.add(td);
		}
		return l;
	}
	
	private static ArrayList<Long> getPlacementOptimizationStepExecutionTimeBreakdown(Trace[] traces) {

		// Pools the step durations of all traces into one list, in trace order.
		ArrayList<Long> l = new ArrayList<Long>();
		for (Trace trace : traces) {
			l.addAll(getPlacementOptimizationStepTypeExecutionTimes(trace));
		}
		
		return l;
	}
	
	public static String getPlacementOptimizationStepExecutionTimeBreakdownCSV(Trace[] traces) {
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ArrayList<Long> l = getPlacementOptimizationStepExecutionTimeBreakdown(traces);
		// Every value is followed by a comma, so the single line ends with a trailing comma, e.g.
		// "750,820,".
		for (long td : l) {
			pw.print(td + ",");
		}
		pw.println();
		pw.flush();
		return sw.toString();
	}
	

	/**
	 * Mirrors the migration summary with a single pooled list in place of per-type lists, so its
	 * rows have one value column.
	 */
	public static String getPlacementOptimizationStepExecutionTimeSummaryCSV(Trace[] traces) {
		
		// get breakdown
		
		ArrayList<Long> lUnfiltered = getPlacementOptimizationStepExecutionTimeBreakdown(traces);
		
		// filter outliers
		
		int nrValues = 0;
		int nrOutliers = 0;
		ArrayList<Long> l = new ArrayList<Long>();
		ArrayList<Long> values = lUnfiltered;
		// The same outlier filter and size check as the migration summary, applied once to the
		// pooled list.
		ArrayList<Long> lFiltered = Util.filterOutliers(values);
		if (lFiltered.size() > values.size())
			throw new IllegalStateException();
		l.addAll(lFiltered);
		nrValues += values.size();
		nrOutliers += values.size() - lFiltered.size();

		// generate summary
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		int[] nrSteps = new int[traces.length];
		for (int i=0; i<traces.length; i++)
			nrSteps[i] = traces[i].getOptimizationPlans().length;
		pw.print("#steps total");
		pw.print("," + Util.getMin(nrSteps));
		pw.print("," + Util.getMax(nrSteps));
		pw.print(String.format(Locale.ROOT, ",%.1f", (Util.getMean(nrSteps))));
		pw.print("," + Util.getMedian(nrSteps));
		pw.println();

		long[] amountTime = new long[traces.length];
		for (int i=0; i<traces.length; i++)
			amountTime[i] = traces[i].getDuration();
		pw.print("#time total");
		pw.print(String.format(Locale.ROOT, ",%.1f", ((double) Util.getMin(amountTime)) / 1000.0));
		pw.print(String.format(Locale.ROOT, ",%.1f", ((double) Util.getMax(amountTime)) / 1000.0));
		pw.print(String.format(Locale.ROOT, ",%.1f", Util.getMean(amountTime) / 1000.0));
		pw.print(String.format(Locale.ROOT, ",%.1f", ((double) Util.getMedian(amountTime)) / 1000.0));
		pw.println();
		
		pw.print("average #steps");
		
		{
			// Filtered step count averaged over the number of traces.
			double d = ((double) l.size()) / ((double) traces.length);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();
		
		int nrStepsTotal = 0;
		
		// With one group the total equals the list size, so the %steps row is 100.0, or NaN if
		// filtering left no values.
		nrStepsTotal += l.size();

		pw.print("%steps");
		
		{
			double d = ((double) l.size()) * 100.0 / ((double) nrStepsTotal);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		long amountTimeTotal = 0;
		// The total is this list's own sum, so the %time row is 100.0 unless the sum is zero.
		amountTimeTotal += Util.getSum(l);
		
		pw.print("average #time");
		
		{
			double d = ((double) Util.getSum(l)) / (traces.length * 1000.0);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();
		
		pw.print("median #time");
		
		{
			double d = ((double) Util.getMedian(l)) / 1000.0;
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		pw.print("average %time");
		
		{
			double d = ((double) Util.getSum(l)) * 100.0 / ((double) amountTimeTotal);
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		pw.print("median %time");
		
		double dm = 0;
		// Likewise the median share is 100.0 unless the median is zero.
		dm += (double) Util.getMedian(l);
		
		{
			long m = Util.getMedian(l);
			double d = ((double) m) * 100.0 / dm;
			pw.print(String.format(Locale.ROOT, ",%.1f", d));
		}
		pw.println();

		// With no label, the row starts with a comma, leaving the first column empty; it then
		// gives count, min, max and mean of the filtered durations.
		pw.print("," + l.size());
		pw.print("," + Util.getMin(l));
		pw.print("," + Util.getMax(l));
		pw.print(String.format(Locale.ROOT, ",%.1f", Util.getMean(l)));
		pw.println();

		pw.print("#values");
		pw.print("," + nrValues);
		pw.print("," + nrOutliers);
		pw.println();

		pw.flush();
		return sw.toString();
	}

	
	// Data center configuration visualization
	
	public static String getConfigurationVisualizationCSV(DataCenter datacenter, DataCenter.Configuration config) {
		
		// Writes three rows with one column per physical machine in array order: VM count, CPU
		// core utilization ratio and RAM utilization ratio under the given configuration.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		for (int i=0; i<pms.length; i++) {
			PhysicalMachine pm = pms[i];
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, config);
			// The comma goes before each value except the first, so no row has a trailing comma.
			String delimiter = (i > 0) ? "," : "";
			// The count row is formatted with the default locale, while the ratio rows use
			// Locale.ROOT so that the decimal point is always a dot.
			pw.print(String.format("%s%d", delimiter, vms.length));
		}
		pw.println();
		for (int i=0; i<pms.length; i++) {
			PhysicalMachine pm = pms[i];
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, config);
			String delimiter = (i > 0) ? "," : "";
			// Ratios print with two decimals, e.g. 0.75; the VM list is fetched again for each
			// row.
			pw.print(String.format(Locale.ROOT, "%s%.2f", delimiter, pm.getCPUCoreUtilizationRatio(vms)));
		}
		pw.println();
		for (int i=0; i<pms.length; i++) {
			PhysicalMachine pm = pms[i];
			VirtualMachine[] vms = datacenter.getVirtualMachines(pm, config);
			String delimiter = (i > 0) ? "," : "";
			pw.print(String.format(Locale.ROOT, "%s%.2f", delimiter, pm.getRAMUtilizationRatio(vms)));
		}
		pw.println();
		pw.flush();
		return sw.toString();
	}
	
	public static String getConfigurationVisualizationCSV(Trace trace) {
		// Shows the state after the trace's last configuration.
		return getConfigurationVisualizationCSV(trace.getDataCenter(), trace.getLastConfiguration());
	}
	
	
	// Utilities
	
	
	public static void writeCSV(String csv, String filename) throws IOException {
		FileOutputStream os = null;
		PrintWriter pw = null;
		try {
			// ".csv" is appended here, so callers pass names without an extension; an existing
			// file is overwritten.
			os = new FileOutputStream(filename + ".csv");
			pw = new PrintWriter(os);
			pw.print(csv);
		} catch(IOException e) {
			throw e;
		} catch(Exception e) {
			// Any non-IO failure is rethrown as an IOException with no message and no cause.
			throw new IOException();
		} finally {
			try {
				// Closing the PrintWriter flushes the text; failures on either close are ignored
				// so that both closes are attempted.
				if (pw != null)
					pw.close();
			} catch(Exception e) {}
			try {
				if (os != null)
					os.close();
			} catch(Exception e) {}
		}
	}

	
	// Archive assembly and analysis
	
	
	public static void assembleTraceArchive(int experiment, int algorithm, int nrIterations, int nrPlacementPerStep, int nrExperiments) throws IOException {
		// E.g. experiment 2, algorithm 71, 1000 iterations and 5 placements per step give
		// "data/2_71_1000_5.tra"; the path is relative to the working directory.
		String filename = "data/" + experiment + "_" + algorithm + "_" + nrIterations + "_" + nrPlacementPerStep + ".tra";
		Trace[] traces = Trace.Accessor.readTraces(experiment, algorithm, nrIterations, nrPlacementPerStep, nrExperiments);
		Trace.Accessor.writeTraces(traces, new File(filename));
		System.out.println("assembled trace archive '" + filename + "'");
	}
	
	public static void assembleTraceArchive(int experiment, int algorithm, int nrIterations, int nrExperiments) throws IOException {
		// E.g. experiment 2, algorithm 71 and 1000 iterations give "data/2_71_1000.tra".
		String filename = "data/" + experiment + "_" + algorithm + "_" + nrIterations + ".tra";
		Trace[] traces = Trace.Accessor.readTraces(experiment, algorithm, nrIterations, nrExperiments);
		Trace.Accessor.writeTraces(traces, new File(filename));
		System.out.println("assembled trace archive '" + filename + "'");
	}
	
	public static void assembleSingleTraceArchive(int experiment, int algorithm, int nrIterations) throws IOException {
		// Reads one ".trc" file and rewrites it as a one-trace ".tra" archive under the same base
		// name; the log line shows the base name without an extension.
		String filename = "data/" + experiment + "_" + algorithm + "_" + nrIterations;
		String filenameTrace = filename + ".trc";
		String filenameTraceArchive = filename + ".tra";
		Trace[] traces = new Trace[] { Trace.Accessor.readTrace(new File(filenameTrace)) };
		Trace.Accessor.writeTraces(traces, new File(filenameTraceArchive));
		System.out.println("assembled trace archive '" + filename + "'");
	}
	
	public static void assembleBenchmarkArchive(int experiment, int action, int nrBenchmarks) throws IOException {
		// Each benchmark file holds one number, surrounding whitespace allowed; a non-numeric file
		// throws NumberFormatException.
		long[] t = new long[nrBenchmarks];
		for (int i=0; i<t.length; i++) {
			File file = BenchmarkRunner.getFile(experiment, action, i);
			String s = FileAccessor.readFile(file);
			s = s.trim();
			t[i] = Long.parseLong(s);
		}
		StringWriter sw = new StringWriter();
		// Reading t[0] requires nrBenchmarks of at least 1, otherwise
		// ArrayIndexOutOfBoundsException; e.g. values 512 and 498 are written as "512,498".
		sw.write(Long.toString(t[0]));
		for (int i=1; i<t.length; i++) {
			sw.write("," + t[i]);
		}
		String filename = BenchmarkRunner.getArchiveFilename(experiment, action);
		File file = new File(filename);
		FileAccessor.writeString(file, sw.toString());
		System.out.println("assembled benchmark archive '" + filename + "'");
	}
	
	private static long[] parseLongs(String s) {
		// StringTokenizer skips empty tokens, so "1,,2" gives [1, 2] and an empty string gives an
		// empty array; a token with spaces inside fails in parseLong.
		StringTokenizer st = new StringTokenizer(s, ",");
		long[] t = new long[st.countTokens()];
		for (int i=0; i<t.length; i++) {
			String token = st.nextToken();
			t[i] = Long.parseLong(token);
		}
		return t;
	}
	
	public static long[] readBenchmarkArchive(int experiment, int action, int nrBenchmarks) throws IOException {
		// Reads the archive written by assembleBenchmarkArchive; the result has one entry per
		// comma-separated value in the file.
		String filename = BenchmarkRunner.getArchiveFilename(experiment, action);
		File file = new File(filename);
		String s = FileAccessor.readFile(file);
		return parseLongs(s.trim());
	}

	public static void analyze(String filename) throws IOException {
		
		System.out.println("analyzing trace(s) '" + filename + "'");
		Trace[] traces = Trace.Accessor.readTraces(new File(filename));
		// The time axis is sized to the longest trace, so every by-time report shares the same
		// steps.
		long maxDuration = Trace.getLongestDuration(traces);
		int nrTimesteps = 100;
		// E.g. a longest duration of 12345 gives a step of 123, and a duration under 100 gives 0,
		// which is raised to 1 so the step is never zero.
		long timestep = Math.max((maxDuration / nrTimesteps), 1l);
		PowerModel powerModel = CoarseGrainedPowerModel.SINGLETON;
		
		// All reports are built before any file is written, so a failure while building leaves no
		// output files for this input.
		String pmBreakdownCSV = getPMCPUCoreRAMBreakdownCSV(traces);
		String vmBreakdownCSV = getVMCPUCoreRAMBreakdownCSV(traces);
		String relativeTimestampCSV = Trace.getRelativeTimestampCSV(traces);
		String cpuCoreUtilizationEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON);
		String ramUtilizationEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON);
		String powerUtilizationEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, PowerUtilizationGlobalEvaluationFunction.getInstance(powerModel));
		String cpuCoreUtilizationEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String ramUtilizationEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String powerUtilizationEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, PowerUtilizationGlobalEvaluationFunction.getInstance(powerModel), nrTimesteps, timestep);
		String cpuCoreUtilizationBalanceEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
		String cpuCoreUtilizationBalanceEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String ramUtilizationBalanceEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
		String ramUtilizationBalanceEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String emptyPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		String emptyPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String fullPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfFullPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		String fullPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfFullPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String CPUBoundedPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		String CPUBoundedPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		String RAMBoundedPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		String RAMBoundedPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		
		
		// Output files sit next to the input, named from its full path plus a suffix and ".csv",
		// e.g. "data/2_71_1000.tra_pmbreakdown.csv".
		writeCSV(pmBreakdownCSV, filename + "_pmbreakdown");
		writeCSV(vmBreakdownCSV, filename + "_vmbreakdown");
		writeCSV(relativeTimestampCSV, filename + "_relativetimestamps");
		writeCSV(cpuCoreUtilizationEvaluationScoreByStepCSV, filename + "_cpucoreutilizationbystep");
		writeCSV(ramUtilizationEvaluationScoreByStepCSV, filename + "_ramutilizationbystep");
		writeCSV(powerUtilizationEvaluationScoreByStepCSV, filename + "_powerutilizationbystep");
		writeCSV(cpuCoreUtilizationEvaluationScoreByTimeCSV, filename + "_cpucoreutilizationbytime");
		writeCSV(ramUtilizationEvaluationScoreByTimeCSV, filename + "_ramutilizationbytime");
		writeCSV(powerUtilizationEvaluationScoreByTimeCSV, filename + "_powerutilizationbytime");
		writeCSV(cpuCoreUtilizationBalanceEvaluationScoreByStepCSV, filename + "_cpuutilizationbalancebystep");
		writeCSV(cpuCoreUtilizationBalanceEvaluationScoreByTimeCSV, filename + "_cpuutilizationbalancebytime");
		writeCSV(ramUtilizationBalanceEvaluationScoreByStepCSV, filename + "_ramutilizationbalancebystep");
		writeCSV(ramUtilizationBalanceEvaluationScoreByTimeCSV, filename + "_ramutilizationbalancebytime");
		writeCSV(emptyPhysicalMachinesEvaluationScoreByStepCSV, filename + "_emptymachinesbystep");
		writeCSV(emptyPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_emptymachinesbytime");
		writeCSV(fullPhysicalMachinesEvaluationScoreByStepCSV, filename + "_fullmachinesbystep");
		writeCSV(fullPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_fullmachinesbytime");
		writeCSV(CPUBoundedPhysicalMachinesEvaluationScoreByStepCSV, filename + "_cpuboundedmachinesbystep");
		writeCSV(CPUBoundedPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_cpuboundedmachinesbytime");
		writeCSV(RAMBoundedPhysicalMachinesEvaluationScoreByStepCSV, filename + "_ramboundedmachinesbystep");
		writeCSV(RAMBoundedPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_ramboundedmachinesbytime");

		// Migration traces get per-type reports, others get one pooled list; both write to the
		// same two file names.
		if (isMigrationExperiment(traces)) {			
			String executionTimeByOptimizationStepTypeBreakdownCSV = getMigrationOptimizationStepTypeExecutionTimeBreakdownCSV(traces);
			String executionTimeByOptimizationStepTypeSummaryCSV = getMigrationOptimizationStepTypeExecutionTimeSummaryCSV(traces);
			writeCSV(executionTimeByOptimizationStepTypeBreakdownCSV, filename + "_executiontimebreakdown");
			writeCSV(executionTimeByOptimizationStepTypeSummaryCSV, filename + "_executiontimesummary");
		} else {
			String executionTimeByOptimizationStepTypeBreakdownCSV = getPlacementOptimizationStepExecutionTimeBreakdownCSV(traces);
			String executionTimeByOptimizationStepTypeSummaryCSV = getPlacementOptimizationStepExecutionTimeSummaryCSV(traces);
			writeCSV(executionTimeByOptimizationStepTypeBreakdownCSV, filename + "_executiontimebreakdown");
			writeCSV(executionTimeByOptimizationStepTypeSummaryCSV, filename + "_executiontimesummary");
		}
		
		// One visualization file per trace, numbered by its index in the archive, starting at 0.
		for (int i=0; i<traces.length; i++) {
			Trace trace = traces[i];
			String vis = getConfigurationVisualizationCSV(trace);
			writeCSV(vis, filename + "_configurationvisualization_" + i);
		}
	}
	

	public static void main(String[] args) {
		try {
			// mode-based execution
			if (args.length > 0) {
				// The first argument is checked for a mode name first; any other first argument is
				// taken as a trace path.
				String mode = args[0];
				if (mode.equals("asstrace")) {
					// "asstrace" with 5 arguments builds the four-part archive name and with 6 the
					// five-part one; any other count falls back to the built-in experiment and
					// algorithm lists.
					if ((args.length != 5) && (args.length != 6)) {
						// no explicit parameters: assemble the default set of trace archives
						int[] experiments = new int[]{2,4,6};
						int[] algorithms = new int[]{71};
						int nrIterations = 1000;
						int nrExperiments = 100;
						for (int experiment : experiments) {
							for (int algorithm : algorithms) {
								assembleTraceArchive(experiment, algorithm, nrIterations, nrExperiments);
							}
						}
						return;
					}
					int experiment = Integer.parseInt(args[1]);
					int algorithm = Integer.parseInt(args[2]);
					int nrIterations = Integer.parseInt(args[3]);
					if (args.length == 5) {
						int nrExperiments = Integer.parseInt(args[4]);
						assembleTraceArchive(experiment, algorithm, nrIterations, nrExperiments);
					} else if (args.length == 6) {
						int nrPlacementPerStep = Integer.parseInt(args[4]);
						int nrExperiments = Integer.parseInt(args[5]);
						assembleTraceArchive(experiment, algorithm, nrIterations, nrPlacementPerStep, nrExperiments);
					}
					return;
				} else if (mode.equals("asssingletrace")) {
					// Assembles single-trace archives for each combination of the listed
					// experiments, algorithms and iteration counts.
					int[] experiments = new int[]{6};
					int[] algorithms = new int[]{52,55,57,59,72,75,77,79};
					int[] nrIterationsValues = new int[]{1000};
					for (int experiment : experiments) {
						for (int algoritm : algorithms) {
							for (int nrIterations : nrIterationsValues) {
								assembleSingleTraceArchive(experiment, algoritm, nrIterations);
							}
						}
					}
					return;
				} else if (mode.equals("assbench")) {
					// Assembles benchmark archives for the listed experiments and actions, each
					// from nrBenchmarks result files.
					int[] experiments = new int[]{2};
					int[] actions = new int[]{0};
					int nrBenchmarks = 2;
					for (int experiment : experiments) {
						for (int action : actions) {
							assembleBenchmarkArchive(experiment, action, nrBenchmarks);
						}
					}
					return;
				}
			}

			// traditional execution with trace/trace archive argument or 'data/' directory as source for traces
			String filename = (args.length > 0) ? args[0] : "";
			// An empty first argument is handled like no argument and scans "data/" instead.
			if (! filename.isEmpty()) {
				analyze(filename);
			} else {
				File dir = new File("data/");
				if (! dir.isDirectory()) {
					System.out.println("unable to locate directory 'data/'");
					return;
				}
				// Each ".tra" file is analyzed on its own; an error is printed and the scan goes
				// on with the next file.
				for (File file : dir.listFiles()) {
					String f = file.getAbsolutePath();
					if (f.endsWith(".tra")) {
						try {
							analyze(f);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch(Exception e) {
			// Any failure in mode handling or single-file analysis is printed and main returns
			// normally, so the process exits without an error status.
			e.printStackTrace();
			return;
		}
	}
}
