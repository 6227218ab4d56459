/*
 * Checks that ExperimentSetup writes an experiment archive and reads it back, and that an error
 * while writing reaches the caller. The first test generates the "het" archive, runs its test
 * mode, then loads each experiment. Every experiment must be valid, and its placed plus unplaced
 * VMs must add up to all its VMs. The second test writes to a stream whose flush fails.
 */
package se.melsanor.cs.ds.causa.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;

public class ExperimentSetupTest {

	@Test
	public void generatedArchiveIsReadBackWithValidFullyPlacedExperiments() throws Exception {
		// Deleting the archive makes the first call write it afresh; the trailing "test" argument
		// in the second call reads it back and prints the count.
		Fixtures.data("het_8_25_2.exa").delete();
		Fixtures.captureOutput(() -> ExperimentSetup.main(new String[] { "het", "8", "25", "2" }));
		String output = Fixtures.captureOutput(() -> ExperimentSetup.main(new String[] { "het", "8", "25", "2", "test" }));
		assertTrue(output, output.contains("#experiments: 2"));
		for (Experiment experiment : ExperimentSetup.loadExperimentArchive("het", 8, 25, 2)) {
			assertTrue(experiment.getDataCenter().validate(experiment.getConfiguration()));
			// Mapped VMs plus unplaced VMs must equal all the VMs of the data center.
			assertEquals(experiment.getConfiguration().getMappings().length + experiment.getDataCenter().getUnplacedVirtualMachines(experiment.getConfiguration()).length,
					experiment.getDataCenter().getVirtualMachines().length);
		}
	}

	@Test
	public void aFailedFlushOfTheArchiveIsReported() {
		// write drops every byte and flush throws, so any failure must come from the flush inside
		// writeExperiments.
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void flush() throws IOException {
				throw new IOException("disk full");
			}
		};
		Experiment[] experiments = { Experiment.getUlmMigrationExperiment() };
		IOException e = assertThrows(IOException.class, () -> Experiment.Accessor.writeExperiments(experiments, full));
		// The flush failure must reach the caller as an IOException carrying its original message.
		assertEquals("disk full", e.getMessage());
	}
}
