/*
 * Runs the placement and migration demo end to end and checks its console phases and its per-step
 * CSV output. The first test chooses the sensor/actuator factory through a system property and
 * runs main under a German locale. The second builds a CausaSensorActuator by reflection, so the
 * demo starts from a small homogeneous data center with a single active PM.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Locale;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class PlacementMigrationDemoTest {

	@Test
	public void demoRunsItsFourPhasesAndWritesOneFilePerStep() throws Exception {
		File first = Fixtures.data("demo2_0000.csv");
		first.delete();
		// The demo looks up its sensor/actuator factory by the class name stored under this
		// property.
		System.setProperty(PlacementMigrationDemo.PROPERTY_DEMOSENSORACTUATORFACTORY, CausaSensorActuator.Factory.class.getName());
		// The default locale is saved here and restored in the finally block, so later tests never
		// format numbers with a decimal comma.
		Locale locale = Locale.getDefault();
		// A locale with a decimal comma must not split the ratios into extra CSV fields.
		Locale.setDefault(Locale.GERMANY);
		String output;
		try {
			output = Fixtures.captureOutput(() -> PlacementMigrationDemo.main(new String[] { "2" }));
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(output, output.contains("PHASE 4 - CONSOLIDATION"));
		assertTrue(output, output.contains("ACTION: POWER UP") && output.contains("ACTION: POWER DOWN"));
		assertTrue(output, output.contains("done, configuration files stored in data/demo2_XX.csv"));
		// Rows 1 and 3 of the first step file must split into the same number of fields; a decimal
		// comma inside one ratio would add a field to that row.
		String[] rows = FileAccessor.readFile(first).split("\n");
		assertEquals(rows[1].split(",").length, rows[3].split(",").length);
	}

	@Test
	public void workloadThatIsPlacedBeforeThePMsAreLoadedEndsThePowerUpPhase() throws Exception {
		// Two VMs of 16 GB fill half of one 64 GB PM, so the second PM powered up stays empty.
		DataCenter full = new DataCenter(ExperimentSetup.getHomogeneousDemoPhysicalInfrastructure(2), ExperimentSetup.getHomogeneousVirtualInfrastructure(16, 2), ExperimentSetup.getConstraints());
		// active holds only the first PM of full, with all the VMs and constraints, so the demo
		// starts with one powered PM and PM2 is left to power up.
		DataCenter active = new DataCenter(new PhysicalMachine[] { full.getPhysicalMachines()[0] }, full.getVirtualMachines(), full.getConstraints());
		// The three-argument constructor is reached by reflection with setAccessible, so the test
		// works whatever its access level.
		Constructor<CausaSensorActuator> constructor = CausaSensorActuator.class.getDeclaredConstructor(DataCenter.class, DataCenter.class, DataCenter.Configuration.class);
		constructor.setAccessible(true);
		CausaSensorActuator small = constructor.newInstance(full, active, new DataCenter.Configuration());
		String output = Fixtures.captureOutput(() -> new PlacementMigrationDemo(small, small).run());
		// The empty PM2 powered up in the first phase must be powered down again, and the run must
		// still reach consolidation.
		assertTrue(output, output.contains("ACTION: POWER UP PM2") && output.contains("ACTION: POWER DOWN PM2"));
		assertTrue(output, output.contains("PHASE 4 - CONSOLIDATION"));
	}
}
