/*
 * Loads an experiment from a CDO repository served locally from a stub model file. It checks the
 * data center and configuration built from it, plus two failure reports. Each test calls serve()
 * first, which publishes the server address through the CdoRepositoryAddress property. stop() runs
 * after every test, closing the server and clearing the property so no address carries into the
 * next test.
 */
package se.melsanor.cs.ds.causa.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.emf.cdo.server.RepositoryServer;
import org.junit.After;
import org.junit.Test;

import eu.cactosfp7.cdosession.CactosCdoSession;
import eu.cactosfp7.cdosession.settings.CactosUser;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class CdoExperimentTest {

	private RepositoryServer server;

	private void serve() throws Exception {
		server = RepositoryServer.start(new File(System.getProperty("basedir", "."), "stubs/uulm-testbed.model"), 0);
		// The address uses the port the running server reports, not the 0 it was started with.
		System.setProperty("CdoRepositoryAddress", "localhost:" + server.getPort());
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.close();
		}
		System.clearProperty("CdoRepositoryAddress");
	}

	@Test
	public void testbedIsLoadedFromTheRepository() throws Exception {
		serve();
		Experiment experiment = Experiment.getCdoMigrationExperiment();
		DataCenter datacenter = experiment.getDataCenter();
		DataCenter.Configuration configuration = experiment.getConfiguration();
		// The stub testbed yields six PMs and twelve VMs.
		assertEquals(6, datacenter.getPhysicalMachines().length);
		assertEquals(12, datacenter.getVirtualMachines().length);
		PhysicalMachine node03 = datacenter.getPhysicalMachine(new PhysicalMachine.Id("computenode03"));
		assertEquals(16, node03.getNrCPUCores());
		assertEquals(2400, node03.getMaxCPUFrequency());
		assertEquals(64, node03.getRAM());
		assertEquals(128, datacenter.getPhysicalMachine(new PhysicalMachine.Id("computenode02")).getRAM());
		// vm-12 has no virtual PU and still counts one core.
		assertEquals(1, datacenter.getVirtualMachine(new VirtualMachine.Id("vm-12")).getNrCPUCores());
		assertEquals(64, datacenter.getVirtualMachine(new VirtualMachine.Id("vm-09")).getRAM());
		// The initial configuration keeps the repository's placements: vm-09 runs on
		// computenode04, and computenode06 hosts nothing.
		assertTrue(configuration.isCurrentPlacement(new VirtualMachine.Id("vm-09"), new PhysicalMachine.Id("computenode04")));
		assertEquals(0, configuration.getNrVirtualMachines(new PhysicalMachine.Id("computenode06")));
		// The loaded placement must satisfy the data center's own constraints.
		assertTrue(datacenter.validate(configuration));
	}

	@Test
	public void unknownResourceIsReportedWithItsPath() throws Exception {
		serve();
		CactosCdoSession session = Experiment.createCactosCdoSession(CactosUser.CACTOOPT);
		// A missing resource path must surface as an IllegalStateException naming that path.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> Experiment.loadLogicalDc(session.createView(), "/uulm-testbed/missing"));
		assertEquals("unable to load /uulm-testbed/missing", e.getMessage());
		session.closeConnection(null);
	}

	@Test
	public void unreachableRepositoryIsReportedByTheExperiment() throws Exception {
		serve();
		// Closing the server before the experiment connects makes the connection fail, and the
		// error must name the address it tried.
		server.close();
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> Experiment.getCdoMigrationExperiment());
		assertTrue(e.getMessage(), e.getMessage().startsWith("unable to connect to localhost:"));
	}
}
