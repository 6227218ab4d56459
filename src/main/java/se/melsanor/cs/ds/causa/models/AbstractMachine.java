/*
 * Base for machine models. It holds the hardware figures (CPUs with their cores, RAM, storage and
 * network capacity and performance) as values fixed at construction. Identity is the subclass's
 * getIdAsString: equals, hashCode and compareTo all use only that string. _Comparator breaks ties
 * on the full hardware description. Nested size metrics turn a machine into a number, and
 * selectors pick one machine from an array: the first, a random one, or one chosen with a metric.
 * The Id and label wrappers reject empty strings.
 */
package se.melsanor.cs.ds.causa.models;

import java.io.Serializable;
import java.util.Comparator;

import se.melsanor.cs.ds.causa.util.Util;

public abstract class AbstractMachine implements Machine, Serializable {

    private static final long serialVersionUID=1L;

    public static final int MIN_STORAGECAPACITY = 0;
    public static final int MAX_STORAGECAPACITY = 64;

    private final CPU[] cpus;
    private final int ram;
    private final int storageCapacity;
    private final int storagePerformance;
    private final int networkCapacity;
    private final int networkPerformance;
    private final int maxCPUFrequency;

    public AbstractMachine(final CPU[] cpus,
            final int ram,
            final int storageCapacity,
            final int storagePerformance,
            final int networkCapacity,
            final int networkPerformance) {
        // The array is cloned here and again in getCPUs, so no caller can replace entries in this
        // machine's array. The CPU objects themselves are shared.
        this.cpus = cpus.clone();
        this.ram = ram;

        this.storageCapacity = storageCapacity;
        this.storagePerformance = storagePerformance;

        this.networkCapacity = networkCapacity;
        this.networkPerformance = networkPerformance;

        // Computed once because the CPUs never change. It reads cpus[0] first, so an empty array
        // throws ArrayIndexOutOfBoundsException here.
        int maxCPUFrequency = cpus[0].getMaxFrequency();
        for (int i = 1; i < cpus.length; i++) {
            if (maxCPUFrequency < cpus[i].getMaxFrequency()) {
                maxCPUFrequency = cpus[i].getMaxFrequency();
            }
        }
        this.maxCPUFrequency = maxCPUFrequency;
    }


    @Override
    public abstract String getIdAsString();

    @Override
    public CPU[] getCPUs() {
        return cpus.clone();
    }

    @Override
    public int getRAM() {
        return ram;
    }

    @Override
    public int getStorageCapacity() {
        return storageCapacity;
    }

    @Override
    public int getStoragePerformance() {
        return storagePerformance;
    }

    @Override
    public int getNetworkCapacity() {
        return networkCapacity;
    }

    @Override
    public int getNetworkPerformance() {
        return networkPerformance;
    }

    @Override
    public int getNrCPUCores() {
        // Sums cores across all CPUs: two 4-core CPUs give 8.
        int sum=0;
        for (CPU cpu : cpus) {
            sum += cpu.getNrCores();
        }
        return sum;
    }

    @Override
    public int getMaxCPUFrequency() {
        return maxCPUFrequency;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id string counts, so two machines of different AbstractMachine subclasses with
        // the same id string are equal.
        if (!(o instanceof AbstractMachine)) {
            return false;
        }
        return getIdAsString().equals(((AbstractMachine) o).getIdAsString());
    }

    @Override
    public int hashCode() {
        return getIdAsString().hashCode();
    }

    @Override
    public int compareTo(final Machine rhs) {
        // Plain string order of ids, consistent with equals. For example, "pm10" sorts before
        // "pm2".
        return getIdAsString().compareTo(rhs.getIdAsString());
    }


    /**
     * Totals over an array of machines; an empty array gives 0.
     */
    public static int getNrCPUCores(final Machine[] machines) {
        int sum = 0;
        for (Machine machine : machines) {
            sum += machine.getNrCPUCores();
        }
        return sum;
    }

    public static int getRAM(final Machine[] machines) {
        int sum = 0;
        for (Machine machine : machines) {
            sum += machine.getRAM();
        }
        return sum;
    }


    public static abstract class AbstractId implements Serializable, Comparable<AbstractId>  {

        private static final long serialVersionUID=1L;

        private final String value;

        public AbstractId(final String value) {
            // Rejects an empty string. A null value throws NullPointerException from isEmpty.
            if (value.isEmpty()) {
                throw new IllegalArgumentException();
            }
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object rhs) {
            if (rhs instanceof AbstractId) {
                return value.equals(((AbstractId) rhs).value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value.toString();
        }

        @Override
        public int compareTo(final AbstractId rhs) {
            return value.compareTo(rhs.getValue());
        }
    }

    /**
     * Same wrapper as AbstractId, but it does not implement Comparable, so its compareTo is an
     * ordinary method.
     */
    public static abstract class AbstractLabel implements Serializable {

        private static final long serialVersionUID=1L;

        private final String value;

        public AbstractLabel(final String value) {
            if (value.isEmpty()) {
                throw new IllegalArgumentException();
            }
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object rhs) {
            if (rhs instanceof AbstractLabel) {
                return value.equals(((AbstractLabel) rhs).value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value.toString();
        }

        public int compareTo(final AbstractLabel rhs) {
            return value.compareTo(rhs.getValue());
        }

    }

    public static class CPU implements Machine.CPU, Serializable {

        private static final long serialVersionUID=1L;

        public static final int MIN_NRCORES = 1;
        public static final int MAX_NRCORES = 64;

        // CORE (inner class)
        private final Core[] cores;
        private final int maxFrequency;

        public CPU(final Core[] cores) {
            // A CPU must have 1 to 64 cores. The lower bound also guarantees that cores[0] exists
            // for the scan below.
            if (cores.length < MIN_NRCORES) {
                throw new IllegalArgumentException();
            }
            if (cores.length > MAX_NRCORES) {
                throw new IllegalArgumentException();
            }
            this.cores = cores.clone();

            // The maximum is the fastest core: cores at 2000 and 3200 give 3200.
            int maxFrequency = cores[0].frequency;
            for (int i = 1; i < cores.length; i++) {
                if (maxFrequency < cores[i].frequency) {
                    maxFrequency = cores[i].frequency;
                }
            }
            this.maxFrequency = maxFrequency;
        }

        @Override
        public Core[] getCores() {
            return cores.clone();
        }

        public int getNrCores() {
            return cores.length;
        }

        @Override
        public int getMaxFrequency() {
            return maxFrequency;
        }

        public static class Core implements Machine.CPU.Core, Serializable {

            private static final long serialVersionUID=1L;

            /**
             * Core clock bounds, inclusive; values outside 1000 to 4000 throw.
             */
            public static final int MIN_FREQUENCY = 1000; // Mhz
            public static final int MAX_FREQUENCY = 4000;

            private final int frequency;

            public Core(final int frequency) {
                if (frequency < MIN_FREQUENCY) {
                    throw new IllegalArgumentException();
                }
                if (frequency > MAX_FREQUENCY) {
                    throw new IllegalArgumentException();
                }
                this.frequency = frequency;
            }

            @Override
            public int getFrequency() {
                return frequency;
            }
        }

    }


    public static class _Comparator implements Comparator<Machine> {

        public static _Comparator SINGLETON = new _Comparator();

        private _Comparator() {

        }

        /**
         * Returns at the first difference, in this order: id, then CPU count, then each CPU's core
         * count and each core's frequency by position, then RAM, storage capacity, storage
         * performance, network capacity and network performance. For example, take two machines
         * with the same id and one CPU each, with cores 2000,2000 and 2000,2400. They differ at
         * the second core, so the first sorts lower. The comparator returns 0 only when every
         * field matches.
         */
        @Override
        public int compare(final Machine lhs, final Machine rhs) {
            String lhsId = lhs.getIdAsString();
            String rhsId = rhs.getIdAsString();
            if (!lhsId.equals(rhsId)) {
                return lhsId.compareTo(rhsId);
            }
            Machine.CPU[] lhsCPUs = lhs.getCPUs();
            Machine.CPU[] rhsCPUs = rhs.getCPUs();
            if (lhsCPUs.length != rhsCPUs.length) {
                // Returns -1 or 1 from a comparison rather than a subtraction, so large values
                // cannot overflow and flip the sign.
                return lhsCPUs.length < rhsCPUs.length ? -1 : 1;
            }
            for (int i = 0; i < lhsCPUs.length; i++) {
                Machine.CPU.Core[] lhsCores = lhsCPUs[i].getCores();
                Machine.CPU.Core[] rhsCores = rhsCPUs[i].getCores();
                if (lhsCores.length != rhsCores.length) {
                    return lhsCores.length < rhsCores.length ? -1 : 1;
                }
                for (int j = 0; j < lhsCores.length; j++) {
                    int lhsFrequency = lhsCores[j].getFrequency();
                    int rhsFrequency = rhsCores[j].getFrequency();
                    if (lhsFrequency != rhsFrequency) {
                        return lhsFrequency < rhsFrequency ? -1 : 1;
                    }
                }
            }
            int lhsRAM = lhs.getRAM();
            int rhsRAM = rhs.getRAM();
            if (lhsRAM != rhsRAM) {
                return lhsRAM < rhsRAM ? -1 : 1;
            }
            int lhsStorageCapacity = lhs.getStorageCapacity();
            int rhsStorageCapacity = rhs.getStorageCapacity();
            if (lhsStorageCapacity != rhsStorageCapacity) {
                return lhsStorageCapacity < rhsStorageCapacity ? -1 : 1;
            }
            int lhsStoragePerformance = lhs.getStoragePerformance();
            int rhsStoragePerformance = rhs.getStoragePerformance();
            if (lhsStoragePerformance != rhsStoragePerformance) {
                return lhsStoragePerformance < rhsStoragePerformance ? -1 : 1;
            }
            int lhsNetworkCapacity = lhs.getNetworkCapacity();
            int rhsNetworkCapacity = rhs.getNetworkCapacity();
            if (lhsNetworkCapacity != rhsNetworkCapacity) {
                return lhsNetworkCapacity < rhsNetworkCapacity ? -1 : 1;
            }
            int lhsNetworkPerformance = lhs.getNetworkPerformance();
            int rhsNetworkPerformance = rhs.getNetworkPerformance();
            if (lhsNetworkPerformance != rhsNetworkPerformance) {
                return lhsNetworkPerformance < rhsNetworkPerformance ? -1 : 1;
            }
            return 0;
        }
    }


    // METRICS AND SELECTORS

    public static class CPUCoreSizeMetric implements Machine.SizeMetric {
        public static SizeMetric SINGLETON = new CPUCoreSizeMetric();

        private CPUCoreSizeMetric() {

        }

        @Override
        public double getSize(final Machine machine) {
            // Size is the total core count across all the machine's CPUs.
            return machine.getNrCPUCores();
        }
    }

    public static class RAMSizeMetric implements Machine.SizeMetric {
        public static SizeMetric SINGLETON = new RAMSizeMetric();

        private RAMSizeMetric() {

        }

        @Override
        public double getSize(final Machine machine) {
            return machine.getRAM();
        }
    }

    public static class WeightedSizeMetric implements Machine.SizeMetric {
        public static final double MIN_WEIGHT = 0.0;
        public static final double MAX_WEIGHT = 1.0;
        private final Machine.SizeMetric metric1;
        private final Machine.SizeMetric metric2;
        private final double weight;

        private WeightedSizeMetric(final Machine.SizeMetric metric1,
                final Machine.SizeMetric metric2,
                final double weight) {
            // The weight must lie in [0, 1]. A weight of 1 uses only metric1, and 0 uses only
            // metric2.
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

        @Override
        public double getSize(final Machine machine) {
            double value1 = metric1.getSize(machine);
            double value2 = metric2.getSize(machine);
            // Linear blend with the weight on metric1. In the core/RAM subclass, weight 0.25 with
            // 8 cores and 32 RAM gives 0.25*8 + 0.75*32 = 26. The two units are mixed as they are,
            // without scaling.
            return weight * value1 + (1-weight) * value2;
        }

        public static SizeMetric getInstance(final Machine.SizeMetric metric1,
                final Machine.SizeMetric metric2,
                final double weight) {
            return new WeightedSizeMetric(metric1, metric2, weight);
        }
    }

    public static class WeightedCPUCoreRAMSizeMetric extends WeightedSizeMetric {
        private WeightedCPUCoreRAMSizeMetric(final double weight) {
            // metric1 is the core count and metric2 is RAM, so the weight is the share given to
            // cores.
            super(CPUCoreSizeMetric.SINGLETON, RAMSizeMetric.SINGLETON, weight);
        }

        public static SizeMetric getInstance(final double weight) {
            return new WeightedCPUCoreRAMSizeMetric(weight);
        }
    }

    public static class FirstComeFirstServeSelector implements Machine.Selector {
        public static final FirstComeFirstServeSelector SINGLETON = new FirstComeFirstServeSelector();

        private FirstComeFirstServeSelector() {

        }

        @Override
        public Machine select(final Machine[] machines) {
            // Needs a non-empty array and returns index 0 without looking at any machine.
            if (machines.length < 1) {
                throw new IllegalArgumentException();
            }
            return machines[0];
        }
    }

    public static class RandomSelector implements Machine.Selector {
        public static final RandomSelector SINGLETON = new RandomSelector();

        private RandomSelector() {

        }

        @Override
        public Machine select(final Machine[] machines) {
            return Util.getRandom(machines);
        }
    }

    public static class SizeSelector implements Machine.Selector {
        private final Machine.SizeMetric sizeMetric;

        public SizeSelector(final Machine.SizeMetric sizeMetric) {
            this.sizeMetric = sizeMetric;
        }

        @Override
        public Machine select(final Machine[] machines) {
            // Hands the array and the metric fixed at construction to Util.getLargest.
            return Util.getLargest(machines, sizeMetric);
        }
    }

}
