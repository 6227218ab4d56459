/*
 * Builds the small data centers used by the tests. Machines come from pm and vm, mappings from
 * configuration, and NO_OVERCOMMIT supplies the CPU core and RAM capacity constraints.
 * captureOutput swaps the process-wide output streams while its task runs, so other code that
 * prints at the same time is captured as well.
 */
package se.melsanor.cs.ds.causa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoCPUCoreOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.AbstractMachine.CPU;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Small data centers for the tests, and a way to run a program with its output captured.
 */
public final class Fixtures {

	public static final Constraint[] NO_OVERCOMMIT = { NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON };

	private Fixtures() { }

	/**
	 * Every core gets the same value 2000; machines differ only in their core count.
	 */
	private static CPU[] cpus(int cores) {
		CPU.Core[] c = new CPU.Core[cores];
		for (int i = 0; i < cores; i++) {
			c[i] = new CPU.Core(2000);
		}
		return new CPU[] { new CPU(c) };
	}

	public static PhysicalMachine pm(String id, int cores, int ram) {
		// The four trailing zeros go to the constructor unchanged; these fixtures set only id,
		// cores and RAM.
		return new PhysicalMachine(new PhysicalMachine.Id(id), cpus(cores), ram, 0, 0, 0, 0);
	}

	public static VirtualMachine vm(String id, int cores, int ram) {
		return new VirtualMachine(new VirtualMachine.Id(id), cpus(cores), ram, 0, 0, 0, 0);
	}

	/**
	 * Mappings written "VM@PM".
	 */
	public static DataCenter.Configuration configuration(String... mappings) {
		DataCenter.Configuration.Mapping[] m = new DataCenter.Configuration.Mapping[mappings.length];
		for (int i = 0; i < mappings.length; i++) {
			// Expects exactly one "@". A string without it throws ArrayIndexOutOfBoundsException
			// at parts[1].
			String[] parts = mappings[i].split("@");
			m[i] = new DataCenter.Configuration.Mapping(new VirtualMachine.Id(parts[0]), new PhysicalMachine.Id(parts[1]));
		}
		return new DataCenter.Configuration(m);
	}

	public static File data(String name) {
		// mkdirs returns false when the directory already exists, and that result is ignored. The
		// file itself is not created here.
		new File("data").mkdirs();
		return new File("data", name);
	}

	/**
	 * Runs the task and returns what it printed on standard output and standard error.
	 */
	public static String captureOutput(Runnable task) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush is on, so println output reaches the buffer without an explicit flush.
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			task.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Decodes the bytes with the platform default charset.
		return buffer.toString();
	}
}
