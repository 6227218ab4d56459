/*
 * Contract for every machine model: an id string, CPUs with cores, RAM, storage and network
 * figures, total core count and top frequency. It also holds the nested SizeMetric and Selector
 * interfaces used to rank machines and pick one.
 */
package se.melsanor.cs.ds.causa.models;

public interface Machine extends Comparable<Machine> {

    String getIdAsString();

    // CPU (inner interface)
    CPU[] getCPUs();

    int getRAM();

    int getStorageCapacity();

    int getStoragePerformance();

    int getNetworkCapacity();

    int getNetworkPerformance();

    int getMaxCPUFrequency();

    int getNrCPUCores();


    // METRICS and SELECTORS

    public interface SizeMetric {
        double getSize(final Machine machine);
    }

    public interface Selector {
        Machine select(Machine[] machines);
    }

    public interface CPU {

        Core[] getCores();

        int getMaxFrequency();

        public interface Core {
            int getFrequency();
        }
    }

}
