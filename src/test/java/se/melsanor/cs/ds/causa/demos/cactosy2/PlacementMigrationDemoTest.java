package se.melsanor.cs.ds.causa.demos.cactosy2;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;

public class PlacementMigrationDemoTest {

	@Test
	public void demoRunsItsFourPhasesAndWritesOneFilePerStep() {
		File first = Fixtures.data("demo2_0000.csv");
		first.delete();
		System.setProperty(PlacementMigrationDemo.PROPERTY_DEMOSENSORACTUATORFACTORY, CausaSensorActuator.Factory.class.getName());
		String output = Fixtures.captureOutput(() -> PlacementMigrationDemo.main(new String[] { "2" }));
		assertTrue(output, output.contains("PHASE 4 - CONSOLIDATION"));
		assertTrue(output, output.contains("ACTION: POWER UP") && output.contains("ACTION: POWER DOWN"));
		assertTrue(output, output.contains("done, configuration files stored in data/demo2_XX.csv"));
		assertTrue(first.exists());
	}
}
