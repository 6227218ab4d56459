/*
 * Runs BenchmarkRunner from its command line and checks the .bmk file it writes. The file name
 * comes from the first, third and fourth arguments, so the algorithm index, 52 or 72, does not
 * appear in it. With algorithm 72 the run prints a ClassCastException and writes no file.
 */
package se.melsanor.cs.ds.causa.simulator;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class BenchmarkRunnerTest {

	@Test
	public void benchmarkWritesTheDurationOfTheAction() throws Exception {
		File file = Fixtures.data("2_1_7.bmk");
		file.delete();
		Fixtures.captureOutput(() -> BenchmarkRunner.main(new String[] { "2", "52", "1", "7" }));
		// The file holds a single non-negative duration as text.
		assertTrue(Long.parseLong(FileAccessor.readFile(file).trim()) >= 0);
	}

	@Test
	public void neighbourhoodActionsNeedALinKernighanAlgorithm() {
		File file = Fixtures.data("2_2_8.bmk");
		file.delete();
		String output = Fixtures.captureOutput(() -> BenchmarkRunner.main(new String[] { "2", "72", "2", "8" }));
		assertTrue(output, output.contains("ClassCastException"));
		assertTrue(!file.exists());
	}
}
