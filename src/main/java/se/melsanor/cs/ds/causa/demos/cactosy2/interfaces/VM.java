package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * A virtual machine as the sensor reports it; the PM id is "" for an unplaced VM.
 */
public class VM {
	private final String id;
	private final int ram;
	/**
	 * Holds the host PM id, or the unplaced value given in the class note.
	 */
	private final String pm;

	public VM(String id, int ram, String pm) {
		this.id = id;
		this.ram = ram;
		this.pm = pm;
	}

	public String getId() {
		return this.id;
	}

	public int getRAM() {
		return this.ram;
	}

	public String getPM() {
		return this.pm;
	}
}
