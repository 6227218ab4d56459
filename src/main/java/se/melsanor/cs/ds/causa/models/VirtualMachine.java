/*
 * A virtual machine with an id, labels and the resource sizes kept by AbstractMachine. Its core
 * and RAM figures are what PhysicalMachine adds up when it measures a host's load. Ids and labels
 * are typed apart from the physical ones, so the two cannot be mixed.
 */
package se.melsanor.cs.ds.causa.models;

public class VirtualMachine extends AbstractMachine {
	
	private static final long serialVersionUID = 1L;
	
	private final Id id;
	private Label[] labels;
	
	public VirtualMachine(Id id, AbstractMachine.CPU[] cpus, int ram,
			int storageCapacity, int storagePerformance, int networkCapacity,
			int networkPerformance) {
		// Delegates with an empty label array.
		this(id, new Label[0], cpus, ram, storageCapacity, storagePerformance, networkCapacity, networkPerformance);
	}
	
	public VirtualMachine(Id id, Label[] labels, AbstractMachine.CPU[] cpus, int ram,
			int storageCapacity, int storagePerformance, int networkCapacity,
			int networkPerformance) {
		super(cpus, ram, storageCapacity, storagePerformance, networkCapacity, networkPerformance);
		this.id = id;
		// Labels are copied, so later changes to the caller's array do not reach this machine; a
		// null array throws NullPointerException.
		this.labels = labels.clone();
	}
	
	public Id getId() {
		return id;
	}
	
	public String getIdAsString() {
		return id.toString();
	}
	
	public Label[] getLabels() {
		return labels.clone();
	}
	
	/**
	 * Linear scan by equals; false when the machine has no labels.
	 */
	public boolean hasLabel(Label label) {
		for (Label l : labels) {
			if (l.equals(label)) {
				return true;
			}
		}
		return false;
	}
	
	public String toString() {
		return id.toString();
	}

	public static class Id extends AbstractMachine.AbstractId {
		
		private static final long serialVersionUID = 1L;
		
		public Id(String value) {
			super(value);
		}
		
	}

	public static class Label extends AbstractMachine.AbstractLabel {
		
		private static final long serialVersionUID = 1L;
		
		public Label(String value) {
			super(value);
		}
		
	}
	
}
