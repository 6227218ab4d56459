package se.melsanor.cs.ds.causa.analysis;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import se.melsanor.cs.ds.causa.util.Util;

/**
 * A generator of various tables for papers. The output is printed as
 * LaTeX tables (with some LaTeX parts skipped).
 */
public class TableGenerator {
	
	/**
	 * Determines the full filename of a given summary file from a given
	 * testbed experiment and a given algorithm. The summary file contains
	 * one or more lines of execution time statistics.
	 * 
	 * @param experiment the experiment.
	 * @param algorithm the algorithm.
	 * @return the filename.
	 */
	private static String getSummaryFilename(int experiment, int algorithm) {
		return "data/" + experiment + "_" + algorithm + "_1000.tra_executiontimesummary.csv";
	}

	/**
	 * Determines the full filename of a given PM breakdown file from the
	 * testbed layout of a given experiment and a given algorithm. The PM
	 * breakdown file contains lines identifying PMs of the same type.
	 * 
	 * @param experiment the experiment.
	 * @param algorithm the algorithm.
	 * @return the filename.
	 */
	private static String getPMBreakdownFilename(int experiment, int algorithm) {
		return "data/" + experiment + "_" + algorithm + "_1000.tra_pmbreakdown.csv";
	}

	/**
	 * Generates a table of benchmark profiles for the paper to use.
	 * 
	 * @param experiment the experiment.
	 * @return the table in ASCII/LaTeX.
	 */
	private static String generatePaperBenchmarkSummaryTable(int experiment) throws IOException {
		// Action numbers 1 to 4 select the benchmark archives and map to the names in nameMap; 100
		// matches the "repeated 100 times" text in the caption.
		int[] actions = {1, 2, 3, 4};
		int nrBenchmarks = 100;

		HashMap<Integer, String> nameMap = new HashMap<Integer, String>();
		nameMap.put(1, "Single Move");
		nameMap.put(2, "Double Move");
		nameMap.put(3, "Split");
		nameMap.put(4, "Shift");
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		System.out.println("\\begin{table*}[t]");
		System.out.println("\\begin{tabular}{l|l}");
		System.out.println(" & Exeution time (s) \\\\");
		System.out.println(" & \\textit{min - max (avg)} \\\\");
		System.out.println("\\hline");

		for (int action : actions) {
			long[] values = Analysis.readBenchmarkArchive(experiment, action, nrBenchmarks);
			String name = nameMap.get(action);
			long min = Util.getMin(values);
			long max = Util.getMax(values);
			double mean = Util.getMean(values); 
			// The mean is printed with one decimal, e.g. 12.345 prints 12.3.
			System.out.println(name + " & " + min + " - " + max + " (" + String.format("%.1f", mean) + ") " + "\\\\");
		}

		System.out.println("\\end{tabular}");
		System.out.println("\\label{tab:XXXbenchmarks" + experiment + "}");
		System.out.println("\\caption{Benchmark profiles for the");
		System.out.println("Single Move,");
	    System.out.println("Double Move,");
	    System.out.println("Split, and");
	    System.out.println("Shift");
	    System.out.println("actions.");
	    System.out.println("All benchmarks repeated 100 times.}");
		System.out.println("\\end{table*}");
		
		pw.flush();
		return sw.toString();
	}

	/**
	 * Generates a combined table from the summary files of all algorithms
	 * of a given experiment to use in the paper.
	 * 
	 * @param experiment the experiment.
	 * @return the table in ASCII/LaTeX.
	 */
	private static String generatePaperProfileSummaryTable(int experiment) throws IOException {
		// This order fixes the table row order as LB, RF, SC, EE, which matches the order in the
		// caption.
		int[] algorithms = {52, 57, 55, 59};
		
		HashMap<Integer, String> nameMap = new HashMap<Integer, String>();
		nameMap.put(52, "LB");
		nameMap.put(57, "RF");
		nameMap.put(55, "SC");
		nameMap.put(59, "EE");
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		System.out.println("\\begin{table*}[t]");
		System.out.println("\\begin{tabular}{l|l|l|llll|llll}");
		System.out.println(" & Number of steps & Execution time (s) & \\multicolumn{4}{l}{Average number of steps by optimization type} & \\multicolumn{4}{l}{Average execution time by optimization step type (s)}\\\\");
		System.out.println(" & \\textit{min - max (avg)} & \\textit{min - max (avg)} & Single & Double & Split & Shift & Single & Double & Split & Shift\\\\");
		System.out.println("\\hline");
		
		for (int algorithm : algorithms) {

			String name = nameMap.get(algorithm);
			// For experiment 2 and algorithm 52 this reads
			// data/2_52_1000.tra_executiontimesummary.csv.
			String filename = getSummaryFilename(experiment, algorithm);
			CSVParser parser = new CSVParser(filename);

			// row:offset ordering
			final int ROW_TOTALSTEPS = 0;
			final int ROW_TOTALTIME = 1;
			final int ROW_BREAKDOWNSTEPS = 2;
			final int ROW_BREAKDOWNPERCENTAGESTEPS = 3;
			final int ROW_BREAKDOWNAVERAGETIME = 4;
			final int ROW_BREAKDOWNAVERAGEPERCENTAGETIME = 6;

			String minTotalSteps = parser.parseField(ROW_TOTALSTEPS, 1);
			String maxTotalSteps = parser.parseField(ROW_TOTALSTEPS, 2);
			String avgTotalSteps = parser.parseField(ROW_TOTALSTEPS, 3);

			String minTotalTime = parser.parseField(ROW_TOTALTIME, 1);
			String maxTotalTime = parser.parseField(ROW_TOTALTIME, 2);
			String avgTotalTime = parser.parseField(ROW_TOTALTIME, 3);
			
			String nrStepsSingleMove = parser.parseField(ROW_BREAKDOWNSTEPS, 1);
			String nrStepsDoubleMove = parser.parseField(ROW_BREAKDOWNSTEPS, 2);
			String nrStepsSplit      = parser.parseField(ROW_BREAKDOWNSTEPS, 3);
			String nrStepsShift      = parser.parseField(ROW_BREAKDOWNSTEPS, 4);

			String pcStepsSingleMove = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 1);
			String pcStepsDoubleMove = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 2);
			String pcStepsSplit      = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 3);
			String pcStepsShift      = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 4);

			String averageTimeSingleMove = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 1);
			String averageTimeDoubleMove = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 2);
			String averageTimeSplit      = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 3);
			String averageTimeShift      = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 4);

			String pcAverageTimeSingleMove = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 1);
			String pcAverageTimeDoubleMove = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 2);
			String pcAverageTimeSplit      = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 3);
			String pcAverageTimeShift      = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 4);

			System.out.println(name + " & " +
					minTotalSteps + " - " + maxTotalSteps + " (" + avgTotalSteps + ") & " +
					minTotalTime + " - " + maxTotalTime + " (" + avgTotalTime + ") & " +
					nrStepsSingleMove + " (" + pcStepsSingleMove + "\\%) & " +
					nrStepsDoubleMove + " (" + pcStepsDoubleMove + "\\%) & " +
					nrStepsSplit + " (" + pcStepsSplit + "\\%) & " +
					nrStepsShift + " (" + pcStepsShift + "\\%) & " +
					averageTimeSingleMove + " (" + pcAverageTimeSingleMove + "\\%) & " +
					averageTimeDoubleMove + " (" + pcAverageTimeDoubleMove + "\\%) & " +
					averageTimeSplit + " (" + pcAverageTimeSplit + "\\%) & " +
					averageTimeShift + " (" + pcAverageTimeShift + "\\%)" +
					"\\\\");
		}

		System.out.println("\\end{tabular}");
		System.out.println("\\label{tab:XXXtestbedexperiments}");
		System.out.println("\\caption{Execution profiles for the");
		System.out.println("Load Balancing (LB),");
	    System.out.println("Resource Fragmentation (RF),");
	    System.out.println("Server Consolidation (SC), and");
	    System.out.println("Energy Efficiency (EE)");
	    System.out.println("algorithms.");
	    System.out.println("All experiments repeated 100 times.}");
		System.out.println("\\end{table*}");
		
		pw.flush();
		return sw.toString();
	}

	/**
	 * Generates a breakdown of the testbed layout by the PMs, incl. amounts.
	 * 
	 * @param experiment the experiment.
	 * @return the table in ASCII/LaTeX.
	 */
	private static String generatePaperPMBreakdownTable(int experiment) throws IOException {
		// Only the first 32 lines are read; each must have at least 4 integer columns (cores,
		// frequency, RAM, count), or parsing throws.
		final int NRROWS = 32;
		// The layout is taken from the algorithm 52 files only.
		final int algorithm = 52;
		final int nrExperiments = 100;
		
		String filename = getPMBreakdownFilename(experiment, algorithm);
		CSVParser parser = new CSVParser(filename);
		
		PMBreakdown[] data = new PMBreakdown[NRROWS];
		for (int i = 0; i < data.length; i++) {
			int cores     = Integer.parseInt(parser.parseField(i, 0));
			int frequency = Integer.parseInt(parser.parseField(i, 1));
			int ram       = Integer.parseInt(parser.parseField(i, 2));
			int nr        = Integer.parseInt(parser.parseField(i, 3));
			data[i] = new PMBreakdown(cores, frequency, ram, nr);
		}
		// Sorting by cores, then frequency, then RAM, then count decides which entry becomes "Type
		// 1", "Type 2" and so on.
		Arrays.sort(data);
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// begin boilerplate LaTeX
		System.out.println("\\begin{table}[t]");
		System.out.println("\\begin{tabular}{lllll}");
		System.out.println(" & Number of & Frequency of & Amount of & Amount of nodes\\\\");
		System.out.println(" & CPU cores & cores (MHz) & RAM (GB) & (average)\\\\");
		System.out.println("\\hline");
		// end boilerplate LaTeX

		for (int i = 0; i < data.length; i++) {
			PMBreakdown d = data[i];
			// Count is summed over all experiments, so dividing gives the average per experiment,
			// e.g. 250 nodes over 100 experiments prints 2.5.
			double av = ((double)d.nr)/nrExperiments;
			System.out.println("Type " + (i+1) + " & " + d.cores + " & " + d.frequency + " & " + d.ram + " & " + av + "\\\\");
		}

		// begin boilerplate LaTeX
		System.out.println("\\hline");
		// Core and RAM sums add each type once, regardless of its node count. The node sum is
		// divided as integers, e.g. 1250 / 100 prints 12.
		System.out.println("Sum & " + PMBreakdown.getCoreSum(data) + " &  & " + PMBreakdown.getRAMSum(data) + " & " +
		                   PMBreakdown.getNrSum(data)/nrExperiments);
		System.out.println("\\end{tabular}");
		System.out.println("\\label{tab:XXXtestbedlayout}");
		System.out.println("\\caption{Node layout of the XXX testbed.}");
		System.out.println("\\end{table}");
		// end boilerplate LaTeX
		
		pw.flush();
		return sw.toString();
	}

	/**
	 * Prints the number of samples and filtered out outliers collected
	 * from all experiments, along with the total percentage of outliers.
	 * 
	 * This assumes the 'standard' parameters for execution, otherwise the row
	 * lines may be off.
	 */
	private static void countFilteredOutliers() throws IOException {
		int[] algorithms = {52, 57, 55, 59};
		int[] experiments = {2, 4, 6}; // hardwired values
		
		// Row 13 of every summary file holds the sample count in column 1 and the outlier count in
		// column 2; all 12 experiment/algorithm files must exist.
		final int ROW = 13;
		
		int nrSamples = 0;
		int nrOutliers = 0;
		for (int experiment : experiments) {
			for (int algorithm : algorithms) {
				String filename = getSummaryFilename(experiment, algorithm);
				CSVParser parser = new CSVParser(filename);
				int s = Integer.parseInt(parser.parseField(ROW, 1));
				int o = Integer.parseInt(parser.parseField(ROW, 2));
				nrSamples += s;
				nrOutliers += o;
				System.out.println("#samples(" + experiment + "," + algorithm + ")  = " + s);
				System.out.println("#outliers(" + experiment + "," + algorithm + ") = " + o);
			}
		}
		System.out.println("total #samples  = " + nrSamples);
		System.out.println("total #outliers = " + nrOutliers);
		// This is a fraction between 0 and 1, not a percent, e.g. 50 outliers of 1000 samples
		// prints 0.05; zero samples prints NaN.
		System.out.println("%outliers       = " + ((double)nrOutliers)/nrSamples);
	}
	
	/**
	 * A physical machine breakdown bundle. Used by generatePaperPMBreakdownTable().
	 */
	private static class PMBreakdown implements Comparable<PMBreakdown> {
		private final int cores;
		private final int frequency;
		private final int ram;
		private final int nr;
		
		public PMBreakdown(int cores, int frequency, int ram, int nr) {
			this.cores = cores;
			this.frequency = frequency;
			this.ram = ram;
			this.nr = nr;
		}

		@Override
		public int compareTo(PMBreakdown rhs) {
			// sort by cores, then frequency, then RAM, then nr
			if (cores != rhs.cores) {
				return cores < rhs.cores ? -1 : 1;
			}
			if (frequency != rhs.frequency) {
				return frequency < rhs.frequency ? -1 : 1;
			}
			if (ram != rhs.ram) {
				return ram < rhs.ram ? -1 : 1;
			}
			return nr < rhs.nr ? -1 : 1;
		}
		
		/**
		 * The sum is over the array entries, one value per PM type.
		 */
		public static int getCoreSum(PMBreakdown[] data) {
			int sum = 0;
			for (PMBreakdown d : data) {
				sum += d.cores;
			}
			return sum;
		}

		public static int getRAMSum(PMBreakdown[] data) {
			int sum = 0;
			for (PMBreakdown d : data) {
				sum += d.ram;
			}
			return sum;
		}

		public static int getNrSum(PMBreakdown[] data) {
			int sum = 0;
			for (PMBreakdown d : data) {
				sum += d.nr;
			}
			return sum;
		}
	}

	/**
	 * A simple CSV parser.
	 */
	private static class CSVParser {
		private final String filename;
		
		public CSVParser(String filename) {
			this.filename = filename;
		}

		/**
		 * Returns the entry at a given column of a given line.
		 * 
		 * @param line the line to parse out a token.
		 * @param column the column of the token to extract.
		 * @return the token of the given line at the given column.
		 */
		private static String parseToken(String line, int column) {
			// StringTokenizer drops empty fields, so ",,5" holds one token and column counts only
			// non-empty entries, not raw comma positions.
			StringTokenizer tokenizer = new StringTokenizer(line, ",");
			// Column is zero-based; a line with 3 tokens accepts columns 0 to 2 and rejects column
			// 3 or more with an IllegalArgumentException.
			if (tokenizer.countTokens() <= column) {
				throw new IllegalArgumentException(tokenizer.countTokens() + " <= " + column);
			}
			for (int i = 0; i < column; i++) {
				tokenizer.nextToken();
			}
			return tokenizer.nextToken();
		}

		/**
		 * Returns the comma-separated field at a given row and at a given
		 * column of the file, reading lines until the target row is reached.
		 * 
		 * @param row the row.
		 * @param column the column.
		 * @return the field.
		 */
		private String parseField(int row, int column) throws IOException {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				// The file is reopened and read from the top on every call, so each field lookup
				// costs a pass over all rows up to the target row.
				fr = new FileReader(filename);
				br = new BufferedReader(fr);

				// skip to target line
				for (int i = 0; i < row; i++) {
					String line = br.readLine();
					if (line == null) {
						throw new IOException();
					}
				}

				// parse out the csv field
				String line = br.readLine();
				return parseToken(line, column);
				
			} finally {
				// The BufferedReader is closed first and the FileReader after it, and both are
				// closed whether or not the lookup succeeded.
				if (br != null) {
					br.close();
				}
				if (fr != null) {
					fr.close();
				}
			}
		}
	}

	/**
	 * The main method, which expects either (none), 'bench', 'pmbreakdown', or 'outliers', and an
	 * experiment number.
	 * 
	 * @param args the arguments.
	 */
	public static void main(String[] args) {
		try {
			int experiment = 2; // a default
			// "outliers" ignores any experiment number, and "bench" and "pmbreakdown" take it from
			// the second argument with a default of 2.
			if (args.length > 0) {
				String mode = args[0];
				if (mode.equals("outliers")) {
					countFilteredOutliers();
					return;
				} else if (mode.equals("bench")) {
					experiment = args.length > 1 ? Integer.parseInt(args[1]) : 2;
					System.out.println(generatePaperBenchmarkSummaryTable(experiment));
					return;
				} else if (mode.equals("pmbreakdown")) {
					experiment = args.length > 1 ? Integer.parseInt(args[1]) : 2;
					System.out.println(generatePaperPMBreakdownTable(experiment));
					return;
				}
			}
			// Any other first argument must be an integer experiment number; a non-numeric one
			// throws NumberFormatException, which is caught below and printed as a stack trace.
			experiment = args.length > 0 ? Integer.parseInt(args[0]) : 2;
			System.out.println(generatePaperProfileSummaryTable(experiment));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
