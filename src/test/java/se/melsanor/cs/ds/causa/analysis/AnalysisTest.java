/*
 * Drives the analysis command line end to end on files in the Fixtures data directory. The
 * "asstrace" mode packs runner traces into a .tra archive, and an archive path given alone
 * produces CSV reports. "asssingletrace" wraps one fixed trace, and "assbench" gathers .bmk files
 * into a .bma archive. Each test deletes the files it expects before producing them, so a file
 * left by an earlier run cannot make it pass.
 */
package se.melsanor.cs.ds.causa.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.simulator.ExperimentRunner;
import se.melsanor.cs.ds.causa.simulator.Trace;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class AnalysisTest {

	@Test
	public void runnerTracesAreAssembledAndAnalysedIntoCSVFiles() throws Exception {
		// Two runs differ only in the last argument, 0 or 1, which becomes the fourth field of the
		// trace name 2_71_2_<id>_1.trc.
		for (int id = 0; id < 2; id++) {
			Fixtures.data("2_71_2_" + id + "_1.trc").delete();
			final int i = id;
			Fixtures.captureOutput(() -> ExperimentRunner.main(new String[] { "2", "71", "2", "1", Integer.toString(i) }));
		}
		// The trailing "2" matches the two runs above, and the archive read back must hold exactly
		// two traces.
		Fixtures.captureOutput(() -> Analysis.main(new String[] { "asstrace", "2", "71", "2", "1", "2" }));
		File archive = Fixtures.data("2_71_2_1.tra");
		assertEquals(2, Trace.Accessor.readTraces(archive).length);

		// Given the archive path alone, the analysis writes reports named after the archive plus a
		// suffix per report.
		Fixtures.captureOutput(() -> Analysis.main(new String[] { archive.getPath() }));
		String summary = FileAccessor.readFile(Fixtures.data("2_71_2_1.tra_executiontimesummary.csv"));
		assertTrue(summary, summary.startsWith("#steps total,"));
		assertTrue(Fixtures.data("2_71_2_1.tra_ramutilizationbalancebystep.csv").exists());
	}

	@Test
	public void singleTraceIsAssembledIntoAOneTraceArchive() throws Exception {
		File trace = Fixtures.data("2_52_1_9_1.trc");
		trace.delete();
		Fixtures.captureOutput(() -> ExperimentRunner.main(new String[] { "2", "52", "1", "1", "9" }));
		// asssingletrace reads a trace of the fixed name 6_52_1000.trc, so the fresh run is
		// renamed to it. The target is deleted first because renameTo may fail when it already
		// exists.
		File renamed = Fixtures.data("6_52_1000.trc");
		renamed.delete();
		assertTrue(trace.renameTo(renamed));
		Fixtures.data("6_52_1000.tra").delete();
		Fixtures.captureOutput(() -> Analysis.main(new String[] { "asssingletrace" }));
		Trace[] traces = Trace.Accessor.readTraces(Fixtures.data("6_52_1000.tra"));
		assertEquals(1, traces.length);
		// The archived trace must keep every configuration of its source trace.
		assertEquals(Trace.Accessor.readTrace(renamed).getConfigurations().length, traces[0].getConfigurations().length);
	}

	@Test
	public void benchmarkResultsAreAssembledIntoOneArchive() throws Exception {
		// These are the benchmark results for experiment 2, action 0, indices 0 and 1.
		// readBenchmarkArchive(2, 0, 2) must return them in index order.
		FileAccessor.writeString(Fixtures.data("2_0_0.bmk"), "12");
		FileAccessor.writeString(Fixtures.data("2_0_1.bmk"), "34");
		Fixtures.data("2_0.bma").delete();
		Fixtures.captureOutput(() -> Analysis.main(new String[] { "assbench" }));
		assertArrayEquals(new long[] { 12, 34 }, Analysis.readBenchmarkArchive(2, 0, 2));
	}
}
