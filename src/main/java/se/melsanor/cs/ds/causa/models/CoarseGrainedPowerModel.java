/*
 * Estimates a physical machine's power figure from its RAM and CPU cores. The figure is a fixed
 * active offset, plus a charge per unit of RAM, plus a charge per core that grows with the square
 * of the fastest core's frequency in GHz. A machine with no virtual machines costs only the idle
 * offset. The ratio divides the current figure by the full-load figure.
 */
package se.melsanor.cs.ds.causa.models;

public class CoarseGrainedPowerModel implements PowerModel {

    public static final CoarseGrainedPowerModel SINGLETON = new CoarseGrainedPowerModel();

    public static final int POWEROFFSET_IDLE = 20;
    public static final int POWEROFFSET_ACTIVE = 350;
    public static final int POWER_PER_GBRAM = 10;

    private CoarseGrainedPowerModel() {
        // singleton constructor;
    }

    private static int getMaxPowerPerCore(final int frequency) {
        // Squares the GHz value and truncates. 2500 MHz gives 6.25, cast to 6; 4000 gives 16; 1000
        // gives 1.
        double f = frequency / 1000.d;
        return (int) (f * f);
    }



    @Override
    public int getMinPowerUtilization(final PhysicalMachine physicalMachine) {
        return POWEROFFSET_IDLE;
    }

    @Override
    public int getMaxPowerUtilization(final PhysicalMachine physicalMachine) {
        // Full load: 16 RAM and 8 cores at 2500 MHz give 350 + 160 + 48 = 558.
        return POWEROFFSET_ACTIVE
                + physicalMachine.getRAM() * POWER_PER_GBRAM
                + physicalMachine.getNrCPUCores() * getMaxPowerPerCore(physicalMachine.getMaxCPUFrequency());
    }

    @Override
    public int getPowerUtilization(final PhysicalMachine physicalMachine, final VirtualMachine[] virtualMachines) {
        if (virtualMachines.length < 1) {
            return POWEROFFSET_IDLE;
        }
        int vmRAM = PhysicalMachine.getRAMUtilization(virtualMachines);
        int pmRAM = physicalMachine.getRAM();
        // RAM and core demand above the machine's capacity is capped at the capacity, so a loaded
        // machine never exceeds getMaxPowerUtilization.
        int valueRAM = vmRAM < pmRAM
                ? vmRAM
                        : pmRAM;
        int ramWatts = valueRAM * POWER_PER_GBRAM;

        int vmCPUCores = PhysicalMachine.getCPUCoreUtilization(virtualMachines);
        int pmCPUCores = physicalMachine.getNrCPUCores();
        int valueCPUCores = vmCPUCores < pmCPUCores
                ? vmCPUCores
                        : pmCPUCores;
        int cpuWatts = valueCPUCores * getMaxPowerPerCore(physicalMachine.getMaxCPUFrequency());

        return POWEROFFSET_ACTIVE + ramWatts + cpuWatts;
    }

    @Override
    public double getPowerUtilizationRatio(final PhysicalMachine physicalMachine, final VirtualMachine[] virtualMachines) {
        // For example, VMs using 4 RAM and 2 cores on the machine above give 350 + 40 + 12 = 402,
        // for a ratio of about 0.72. With no VMs the ratio is 20/558.
        return (double)getPowerUtilization(physicalMachine, virtualMachines) / (double)getMaxPowerUtilization(physicalMachine);
    }



}
