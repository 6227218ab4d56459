package se.melsanor.cs.ds.causa.demos.cactosy2;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

/**
 * System model and default constraints.
 */
public class ExperimentSetup {

  /**
   * Not instantiable; all members are static.
   */
  private ExperimentSetup() {
  }

  /**
   * Create physical machine.
   *
   * @param index indentifier
   * @param nrCPUs number of CPUs
   * @param nrCoresPerCPU number of cores per CPU
   * @param cpuFrequency frequency in MHz of CPUs (each core has this frequency)
   * @param ram amount of RAM in GB
   * @return a physical machine
   *
   */
  public static PhysicalMachine createPM(int index, int nrCPUs, int nrCoresPerCPU,
      int cpuFrequency, int ram) {
    // Fully qualified because the simple name ExperimentSetup refers to this class, so the call
    // goes to the simulator class of the same name.
    return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.createPM(index, nrCPUs,
        nrCoresPerCPU, cpuFrequency, ram);
  }

  /**
   * Create virtual machine.
   *
   * @param index indentifier
   * @param nrCPUs number of CPUs
   * @param nrCoresPerCPU number of cores per CPU
   * @param ram amount of RAM in GB
   * @return a virtual machine
   *
   */
  public static VirtualMachine createVM(int index, int nrCPUs, int nrCoresPerCPU, int ram) {
    return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.createVM(index, nrCPUs, nrCoresPerCPU, ram);
  }

  /**
   * Get a homogeneous physical infrastructure used by demo experiments.
   *
   * @param nrPMs number of physical machines
   * @return the physical machines
   */
  public static PhysicalMachine[] getHomogeneousDemoPhysicalInfrastructure(int nrPMs) {
    final int nrCPUs = 2;
    final int nrCoresPerCPU = 8;
    final int cpuFrequency = 2600;
    final int ram = 64;
    // A zero count yields an empty array, and a negative count throws NegativeArraySizeException.
    PhysicalMachine[] pms = new PhysicalMachine[nrPMs];
    for (int i = 0; i < pms.length; i++) {
      // Every PM is identical: 2 CPUs x 8 cores = 16 cores at 2600 MHz, with 64 GB of RAM.
      pms[i] = ExperimentSetup.createPM(i, nrCPUs, nrCoresPerCPU, cpuFrequency, ram);
    }
    return pms;
  }

  /**
   * Get heterogeneous physical infrastructure used by demo experiments.
   *
   * @param nrPMs number of physical machines
   * @return the physical machines
   */
  public static PhysicalMachine[] getHeterogeneousDemoPhysicalInfrastructure(int nrPMs) {
    return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getHeterogeneousPhysicalInfrastructure(
        nrPMs);
  }

  /**
   * Get homogeneous virtual infrastructure used by demo experiments.
   *
   * @param ram ram used by each virtual machine
   * @param nrVMs number of virtual machines
   * @return the virtual machines
   */
  public static VirtualMachine[] getHomogeneousVirtualInfrastructure(int ram, int nrVMs) {
    // Both the RAM per VM and the VM count must be at least 1; zero or negative values are
    // rejected.
    if (ram < 1) {
      throw new IllegalArgumentException();
    }
    if (nrVMs < 1) {
      throw new IllegalArgumentException();
    }
    final int nrCPUs = 1;
    final int nrCoresPerCPU = 1;
    VirtualMachine[] vms = new VirtualMachine[nrVMs];
    for (int i = 0; i < vms.length; i++) {
      // Each VM gets 1 CPU with 1 core and the same amount of RAM.
      vms[i] = ExperimentSetup.createVM(i, nrCPUs, nrCoresPerCPU, ram);
    }
    for (int i = 0; i < vms.length; i++) {
      if (vms[i] == null) {
        throw new IllegalStateException();
      }
      // createVM must turn a 0-based index into a 1-based id, so index 0 must give "VM1". Any
      // other id fails fast here rather than producing a mismatched experiment later.
      if (!vms[i].getIdAsString().equals("VM" + (i + 1))) {
        throw new IllegalStateException(
            "bad VM id: '" + vms[i].getIdAsString() + "' (should be 'VM" + (i + 1) + "')");
      }
    }
    return vms;
  }

  /**
   * Get heterogeneous virtual infrastructure used by demo experiments.
   *
   * @param nrVMs number of virtual machines
   * @return the virtual machines
   */
  public static VirtualMachine[] getHeterogeneousVirtualInfrastructure(int nrVMs) {
    return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getHeterogeneousVirtualInfrastructure(nrVMs);
  }

  /**
   * Get heterogeneous virtual infrastructure used by demo experiments.
   *
   * @return the virtual machines
   */
  public static VirtualMachine[] getDemoHeterogeneousVirtualInfrastructure() {
    final int nrCPUs = 1;
    final int nrCoresPerCPUS = 1;
    final int nrCoresPerCPUM = 2;
    final int nrCoresPerCPUL = 4;
    final int ramS = 4;
    final int ramM = 8;
    final int ramL = 16;
    final int nrSmallVMs = 32;
    final int nrMediumVMs = 16;
    final int nrLargeVMs = 10;
    // 32 + 16 + 10 = 58 VMs in total. That is 32*1 + 16*2 + 10*4 = 104 cores and 32*4 + 16*8 +
    // 10*16 = 416 GB of RAM.
    VirtualMachine[] vms = new VirtualMachine[nrSmallVMs + nrMediumVMs + nrLargeVMs];
    // One shared offset runs through all three loops, so indices stay contiguous with no gaps. It
    // also serves as both the array slot and the VM index.
    int offset = 0;
    for (int i = 0; i < nrSmallVMs; i++) {
      VirtualMachine vm = ExperimentSetup.createVM(offset, nrCPUs, nrCoresPerCPUS, ramS);
      vms[offset++] = vm;
    }
    for (int i = 0; i < nrMediumVMs; i++) {
      VirtualMachine vm = ExperimentSetup.createVM(offset, nrCPUs, nrCoresPerCPUM, ramM);
      vms[offset++] = vm;
    }
    for (int i = 0; i < nrLargeVMs; i++) {
      VirtualMachine vm = ExperimentSetup.createVM(offset, nrCPUs, nrCoresPerCPUL, ramL);
      vms[offset++] = vm;
    }
    // Every slot must have been filled, which holds only while the loop counts add up to the array
    // length.
    for (int i = 0; i < vms.length; i++) {
      if (vms[i] == null) {
        throw new IllegalStateException();
      }
      // Same id rule as the homogeneous case. Because the three loops share one offset, small VMs
      // hold ids VM1..VM32, medium VM33..VM48 and large VM49..VM58.
      if (!vms[i].getIdAsString().equals("VM" + (i + 1))) {
        throw new IllegalStateException(
            "bad VM id: '" + vms[i].getIdAsString() + "' (should be 'VM" + (i + 1) + "')");
      }
    }
    return vms;
  }

  /**
   * Default constraints for experiments.
   *
   * @return the constraints
   */
  public static Constraint[] getConstraints() {
    // A new array is built on each call, so one caller changing it does not affect another.
    return new Constraint[] {
        NoRAMOverCommitGlobalConstraint.SINGLETON
    };
  }

  /**
   * Demo experiment 1.
   *
   * @return the experiment
   */
  public static Experiment getDemoExperiment1() {
    PhysicalMachine[] pms = ExperimentSetup.getHomogeneousDemoPhysicalInfrastructure(2);
    // Requests 32 VMs per PM, so 2 PMs give 64 VMs.
    VirtualMachine[] vms = ExperimentSetup.getHeterogeneousVirtualInfrastructure(pms.length * 32);
    Constraint[] constraints = ExperimentSetup.getConstraints();
    DataCenter datacenter = new DataCenter(pms, vms, constraints);
    DataCenter.Configuration configuration = new DataCenter.Configuration();
    return new Experiment(datacenter, configuration);
  }

  /**
   * Demo experiment 2.
   *
   * @return the experiment
   */
  public static Experiment getDemoExperiment2() {
    PhysicalMachine[] pms = ExperimentSetup.getHomogeneousDemoPhysicalInfrastructure(4);
    VirtualMachine[] vms = ExperimentSetup.getHeterogeneousVirtualInfrastructure(pms.length * 32);
    Constraint[] constraints = ExperimentSetup.getConstraints();
    DataCenter datacenter = new DataCenter(pms, vms, constraints);
    DataCenter.Configuration configuration = new DataCenter.Configuration();
    return new Experiment(datacenter, configuration);
  }

  /**
   * Demo experiment 3.
   *
   * @return the experiment
   */
  public static Experiment getDemoExperiment3() {
    PhysicalMachine[] pms = ExperimentSetup.getHeterogeneousDemoPhysicalInfrastructure(4);
    VirtualMachine[] vms = ExperimentSetup.getHeterogeneousVirtualInfrastructure(pms.length * 32);
    Constraint[] constraints = ExperimentSetup.getConstraints();
    DataCenter datacenter = new DataCenter(pms, vms, constraints);
    DataCenter.Configuration configuration = new DataCenter.Configuration();
    return new Experiment(datacenter, configuration);
  }

  /**
   * Demo experiment 4.
   *
   * @return the experiment
   */
  public static Experiment getDemoExperiment4() {
    PhysicalMachine[] pms = ExperimentSetup.getHeterogeneousDemoPhysicalInfrastructure(8);
    VirtualMachine[] vms = ExperimentSetup.getHeterogeneousVirtualInfrastructure(pms.length * 32);
    Constraint[] constraints = ExperimentSetup.getConstraints();
    DataCenter datacenter = new DataCenter(pms, vms, constraints);
    DataCenter.Configuration configuration = new DataCenter.Configuration();
    return new Experiment(datacenter, configuration);
  }

  /**
   * Demo experiment 5.
   *
   * @return the experiment
   */
  public static Experiment getDemoExperiment5() {
    PhysicalMachine[] pms =
        se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getUlmPhysicalInfrastructure();
    VirtualMachine[] vms = ExperimentSetup.getHeterogeneousVirtualInfrastructure(pms.length * 32);
    Constraint[] constraints = ExperimentSetup.getConstraints();
    DataCenter datacenter = new DataCenter(pms, vms, constraints);
    DataCenter.Configuration configuration = new DataCenter.Configuration();
    return new Experiment(datacenter, configuration);
  }

  /**
   * Demo experiment 6.
   *
   * @return the experiment
   */
  public static Experiment getDemoExperiment6() {
    PhysicalMachine[] pms =
        se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getMiniatureUlmPhysicalInfrastructure();
    // Uses the fixed 58-VM set, whose size does not depend on the number of PMs.
    VirtualMachine[] vms = ExperimentSetup.getDemoHeterogeneousVirtualInfrastructure();
    Constraint[] constraints = ExperimentSetup.getConstraints();
    DataCenter datacenter = new DataCenter(pms, vms, constraints);
    DataCenter.Configuration configuration = new DataCenter.Configuration();
    return new Experiment(datacenter, configuration);
  }

}
