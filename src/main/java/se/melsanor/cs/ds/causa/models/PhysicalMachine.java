/*
 * A physical host, described by an id, a set of labels and the resources kept by AbstractMachine.
 * Static helpers total the CPU cores and RAM that a set of virtual machines asks for, and the
 * ratio methods divide those totals by this host's own capacity. UtilizationMetric lets callers
 * swap in the score to use: raw core count, raw RAM, or a weighted blend of two metrics.
 */
package se.melsanor.cs.ds.causa.models;

public class PhysicalMachine extends AbstractMachine {
	
	private static final long serialVersionUID = 1L;
	
	public static final int MIN_NRCPUS = 1;
	public static final int MAX_NRCPUS = 8;
	
	private final Id id;
	private final Label[] labels;
	
	public PhysicalMachine(Id id, AbstractMachine.CPU[] cpus, int ram,
			int storageCapacity, int storagePerformance, int networkCapacity,
			int networkPerformance) {
		// Delegates with an empty label array, so hasLabel is always false for such a machine.
		this(id, new Label[0], cpus, ram, storageCapacity, storagePerformance, networkCapacity, networkPerformance);
	}
	
	public PhysicalMachine(Id id, Label[] labels, AbstractMachine.CPU[] cpus, int ram,
			int storageCapacity, int storagePerformance, int networkCapacity,
			int networkPerformance) {
		super(cpus, ram, storageCapacity, storagePerformance, networkCapacity, networkPerformance);
		this.id = id;
		// Labels are copied; a null array throws NullPointerException.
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
	 * Linear scan comparing with equals; returns false on an empty label array.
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
	
	/**
	 * VMs with 2 and 4 cores give 6; an empty array gives 0.
	 */
	public static int getCPUCoreUtilization(VirtualMachine[] virtualMachines) {
		int sum = 0;
		for (VirtualMachine virtualMachine : virtualMachines) {
			sum += virtualMachine.getNrCPUCores();
		}
		return sum;
	}
	
	public static int getRAMUtilization(VirtualMachine[] virtualMachines) {
		int sum = 0;
		for (VirtualMachine virtualMachine : virtualMachines) {
			sum += virtualMachine.getRAM();
		}
		return sum;
	}
	
	public double getCPUCoreUtilizationRatio(VirtualMachine[] virtualMachines) {
		// Six cores requested on an eight-core host gives 0.75; the value exceeds 1 when the VMs
		// ask for more cores than the host has, and double division by zero cores yields Infinity,
		// or NaN if the sum is also 0.
		return ((double) getCPUCoreUtilization(virtualMachines) / (double) getNrCPUCores());
	}
	
	public double getRAMUtilizationRatio(VirtualMachine[] virtualMachines) {
		return ((double) getRAMUtilization(virtualMachines) / (double) getRAM());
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
	
	public static interface UtilizationMetric {

		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
		
	}
	
	public static class CPUCoreUtilizationMetric implements UtilizationMetric {
		
		public static UtilizationMetric SINGLETON = new CPUCoreUtilizationMetric();
		
		private CPUCoreUtilizationMetric() {
		}

		/**
		 * Returns the absolute core total rather than a ratio; the physicalMachine argument is not
		 * used.
		 */
		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
			return PhysicalMachine.getCPUCoreUtilization(virtualMachines);
		}
		
	}
	
	public static class RAMUtilizationMetric implements UtilizationMetric {
		
		public static UtilizationMetric SINGLETON = new RAMUtilizationMetric();
		
		private RAMUtilizationMetric() {
		}

		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
			return PhysicalMachine.getRAMUtilization(virtualMachines);
		}
		
	}
	
	public static class WeightedUtilizationMetric implements UtilizationMetric {
		
		public static final double MIN_WEIGHT = 0.0d;
		public static final double MAX_WEIGHT = 1.0d;
		
		private final UtilizationMetric metric1;
		private final UtilizationMetric metric2;
		private final double weight;
		
		/**
		 * Weights outside [0, 1] are rejected. The constructor is private, so instances come from
		 * getInstance or a subclass.
		 */
		private WeightedUtilizationMetric(UtilizationMetric metric1, UtilizationMetric metric2, double weight) {
			if (weight < MIN_WEIGHT) {
				throw new IllegalArgumentException();
			}
			if (weight > MAX_WEIGHT) {
				throw new IllegalArgumentException();
			}
			this.metric1 = metric1;
			this.metric2 = metric2;
			this.weight = weight;
		}

		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
			double value1 = metric1.getUtilization(physicalMachine, virtualMachines);
			double value2 = metric2.getUtilization(physicalMachine, virtualMachines);
			// metric1 gets weight and metric2 gets 1 - weight: with weight 0.25, value1 6 and
			// value2 4096, the result is 1.5 + 3072 = 3073.5. Both values are in their own raw
			// units.
			return ((weight * value1) + ((1.0d - weight) * value2));
		}

		public static UtilizationMetric getInstance(UtilizationMetric metric1, UtilizationMetric metric2, double weight) {
			return new WeightedUtilizationMetric(metric1, metric2, weight);
		}
		
	}
	
	/**
	 * Weight applies to the CPU core total and 1 - weight to the RAM total.
	 */
	public static class WeightedCPUCoreRAMUtilizationMetric extends WeightedUtilizationMetric {
		
		private WeightedCPUCoreRAMUtilizationMetric(double weight) {
			super(CPUCoreUtilizationMetric.SINGLETON, RAMUtilizationMetric.SINGLETON, weight);
		}
		
		public static UtilizationMetric getInstance(double weight) {
			return new WeightedCPUCoreRAMUtilizationMetric(weight);
		}
		
	}

}
