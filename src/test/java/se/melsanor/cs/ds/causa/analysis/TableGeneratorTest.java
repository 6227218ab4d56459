/*
 * Checks the LaTeX table text that TableGenerator prints from files the analysis leaves behind.
 * Profile tables come from execution-time summary CSVs, benchmark tables from .bma files, outlier
 * counts from the "#values" row, and the PM breakdown from a pmbreakdown CSV. Some inputs are
 * written by hand so the expected numbers are exact. Others are produced by ExperimentRunner and
 * Analysis, so the format Analysis writes and the format TableGenerator parses are tested
 * together.
 */
package se.melsanor.cs.ds.causa.analysis;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.ExperimentRunner;
import se.melsanor.cs.ds.causa.simulator.Trace;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class TableGeneratorTest {

	/**
	 * A hand-made execution-time summary. The first two rows begin with min, max and mean of the
	 * steps and the time, and the per-type rows follow. The last row, "#values", holds the sample
	 * count and then the outlier count.
	 */
	private static final String SUMMARY = "#steps total,3,5,4.0,4\n#time total,0.2,0.3,0.3,0.3\n"
			+ "average #steps per type,4.0,0.0,0.0,0.0,0.0\n%steps per type,100.0,0.0,0.0,0.0,0.0\n"
			+ "average #time per type,0.3,0.0,0.0,0.0,0.0\nmedian #time per type,0.0,0.0,0.0,0.0,0.0\n"
			+ "average %time per type,100.0,0.0,0.0,0.0,0.0\nmedian %time per type,100.0,0.0,0.0,0.0,0.0\n"
			+ "Single Move,8,32,75,52.1\nDouble Move,0,-1,-1,-1.0\nSplit,0,-1,-1,-1.0\nShift,0,-1,-1,-1.0\n"
			+ "Complex Migration,0,-1,-1,-1.0\n#values,8,1\n";

	@Test
	public void profileAndBenchmarkTablesAreBuiltFromTheirFiles() throws Exception {
		// The profile table needs one summary per algorithm index 52, 57, 55 and 59 for experiment
		// 3; all four get the same content.
		for (int algorithm : new int[] { 52, 57, 55, 59 }) {
			FileAccessor.writeString(Fixtures.data("3_" + algorithm + "_1000.tra_executiontimesummary.csv"), SUMMARY);
		}
		// Archives 3_1.bma to 3_4.bma each hold the durations 5, 7 and 9, so every benchmark row
		// reads 5 - 9 with mean 7.0.
		for (int action = 1; action <= 4; action++) {
			FileAccessor.writeString(Fixtures.data("3_" + action + ".bma"), "5,7,9");
		}
		String profile = Fixtures.captureOutput(() -> TableGenerator.main(new String[] { "3" }));
		// The LB row takes "min - max (mean)" from the steps and time rows, then the average step
		// count with its share, where LaTeX needs the escaped percent sign.
		assertTrue(profile, profile.contains("LB & 3 - 5 (4.0) & 0.2 - 0.3 (0.3) & 4.0 (100.0\\%)"));
		String bench = Fixtures.captureOutput(() -> TableGenerator.main(new String[] { "bench", "3" }));
		// Each table row ends with a LaTeX line break, written here as two escaped backslashes.
		assertTrue(bench, bench.contains("Split & 5 - 9 (7.0) \\\\"));
	}

	@Test
	public void outliersAreCountedFromTheValuesRowThatAnalysisWrites() throws Exception {
		File run = Fixtures.data("2_52_20_8_1.trc");
		run.delete();
		Fixtures.captureOutput(() -> ExperimentRunner.main(new String[] { "2", "52", "20", "1", "8" }));
		Trace[] traces = { Trace.Accessor.readTrace(run) };
		// Outlier mode reads summaries for experiments 2, 4 and 6 crossed with the four
		// algorithms, twelve files in all. Each file gets an archive holding the same single
		// trace, analysed on its own.
		for (int experiment : new int[] { 2, 4, 6 }) {
			for (int algorithm : new int[] { 52, 57, 55, 59 }) {
				File archive = Fixtures.data(experiment + "_" + algorithm + "_1000.tra");
				Trace.Accessor.writeTraces(traces, archive);
				Fixtures.captureOutput(() -> Analysis.main(new String[] { archive.getPath() }));
			}
		}
		String summary = FileAccessor.readFile(Fixtures.data("2_52_1000.tra_executiontimesummary.csv"));
		Matcher values = Pattern.compile("#values,(\\d+),(\\d+)").matcher(summary);
		assertTrue(summary, values.find());
		String output = Fixtures.captureOutput(() -> TableGenerator.main(new String[] { "outliers" }));
		// The expected per-file counts are read back from the #values row that Analysis wrote for
		// experiment 2, algorithm 52.
		assertTrue(output, output.contains("#samples(2,52)  = " + values.group(1)) && output.contains("#outliers(2,52) = " + values.group(2)));
		// All twelve summaries come from the same trace, so the total must be twelve times one
		// file's sample count.
		assertTrue(output, output.contains("total #samples  = " + 12 * Integer.parseInt(values.group(1))));
	}

	@Test
	public void pmBreakdownTableListsTheTypesOfTheAnalysedPMs() throws Exception {
		// PM i gets i + 1 cores and 64 RAM, so each core count from 1 to 32 occurs exactly once.
		PhysicalMachine[] pms = new PhysicalMachine[32];
		for (int i = 0; i < pms.length; i++) {
			pms[i] = Fixtures.pm("PM" + i, i + 1, 64);
		}
		DataCenter datacenter = new DataCenter(pms, new VirtualMachine[0], Fixtures.NO_OVERCOMMIT);
		Trace trace = new Trace.Builder(datacenter, new DataCenter.Configuration()).getTrace();
		// The same trace is passed twice, so the breakdown covers two analysed traces.
		String csv = Analysis.getPMCPUCoreRAMBreakdownCSV(new Trace[] { trace, trace });
		FileAccessor.writeString(Fixtures.data("4_52_1000.tra_pmbreakdown.csv"), csv);
		String output = Fixtures.captureOutput(() -> TableGenerator.main(new String[] { "pmbreakdown", "4" }));
		// The expected rows pair Type 1 with 1 core and Type 32 with 32 cores, each with 64 RAM.
		assertTrue(output, output.contains("Type 1 & 1 & 2000 & 64 & 0.02\\\\"));
		assertTrue(output, output.contains("Type 32 & 32 & 2000 & 64 & 0.02\\\\"));
		// Sum row: 1 + 2 + … + 32 = 528 cores and 32 * 64 = 2048 RAM.
		assertTrue(output, output.contains("Sum & 528 &  & 2048 & 0"));
	}
}
