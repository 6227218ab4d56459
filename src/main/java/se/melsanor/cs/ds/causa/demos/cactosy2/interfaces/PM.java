/*
 * Immutable value that holds a reported machine's id, its RAM amount and whether it is powered up.
 * All three are set once in the constructor.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * A physical machine as the sensor reports it.
 */
public class PM {
	private final String id;
	private final int ram;
	private final boolean poweredUp;

	public PM(String id, int ram, boolean poweredUp) {
		this.id = id;
		this.ram = ram;
		this.poweredUp = poweredUp;
	}

	public String getId() {
		return this.id;
	}

	public int getRAM() {
		return this.ram;
	}

	public boolean getPoweredUp() {
		return this.poweredUp;
	}
}
