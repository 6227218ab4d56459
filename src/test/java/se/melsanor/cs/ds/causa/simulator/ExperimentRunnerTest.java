/*
 * Runs ExperimentRunner from its command line and checks the trace file it writes and the scores
 * it prints. trace(name) deletes the expected file first, so a file read afterwards comes from
 * this run and an absent file shows nothing was written. score reads the number printed after a
 * label such as "first eval".
 */
package se.melsanor.cs.ds.causa.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;

public class ExperimentRunnerTest {

	private static File trace(String name) {
		File file = Fixtures.data(name);
		file.delete();
		return file;
	}

	private static double score(String output, String label) {
		Matcher matcher = Pattern.compile(label + ": (\\S+)").matcher(output);
		assertTrue(output, matcher.find());
		return Double.parseDouble(matcher.group(1));
	}

	@Test
	public void migrationRunWritesItsTraceAndPrintsTheFirstAndLastScore() throws Exception {
		// The arguments 2, 52, 3, 1, 7 produce 2_52_3_7_1.trc, with the fifth argument placed
		// before the fourth in the name.
		File file = trace("2_52_3_7_1.trc");
		String output = Fixtures.captureOutput(() -> ExperimentRunner.main(new String[] { "2", "52", "3", "1", "7" }));
		Trace trace = Trace.Accessor.readTrace(file);
		assertTrue(Trace.getNrMigrations(trace) >= 1);
		assertTrue(trace.getDataCenter().validate(trace.getLastConfiguration()));
		// The run must lower the printed score from the first evaluation to the last.
		assertTrue(score(output, "last eval") < score(output, "first eval"));
	}

	@Test
	public void placementRunWithTheFourArgumentsOfTheUsageTextPlacesVMs() throws Exception {
		// Only four arguments are given, yet the name still ends in _1, as a five-argument run
		// with 1 would.
		File file = trace("1_12_5_7_1.trc");
		Fixtures.captureOutput(() -> ExperimentRunner.main(new String[] { "1", "12", "5", "7" }));
		Trace trace = Trace.Accessor.readTrace(file);
		// The third argument is 5, and the trace must record five placements.
		assertEquals(5, Trace.getNrPlacements(trace));
		assertTrue(trace.getDataCenter().validate(trace.getLastConfiguration()));
	}

	@Test
	public void unknownIndicesPrintTheirErrorAndWriteNothing() {
		File algorithm = trace("2_99_3_7_1.trc");
		File experiment = trace("5_52_3_7_1.trc");
		String output = Fixtures.captureOutput(() -> {
			// Both runs share one capture; the second message appears only if the first run
			// reports its error instead of throwing it out of main.
			ExperimentRunner.main(new String[] { "2", "99", "3", "1", "7" });
			ExperimentRunner.main(new String[] { "5", "52", "3", "1", "7" });
		});
		assertTrue(output, output.contains("IllegalArgumentException: unknown algorithm 99"));
		assertTrue(output, output.contains("IllegalArgumentException: unknown experiment 5"));
		assertFalse(algorithm.exists());
		assertFalse(experiment.exists());
	}
}
