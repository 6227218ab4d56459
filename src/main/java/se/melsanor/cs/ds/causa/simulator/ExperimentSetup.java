/*
 * Builds simulated data-center experiments and stores them in archive files. It can build four
 * kinds of physical-machine sets: a fixed sixteen-node layout, a four-node miniature, and
 * homogeneous or heterogeneous sets of a requested size. Each experiment gets four VMs per PM in
 * three sizes, plus a random starting placement for a chosen share of those VMs that must satisfy
 * the CPU-core and RAM over-commit constraints. The generators go from the get*Experiments loops
 * through getRandomExperiment, which tries random first-fit placements and repairs them with
 * RandomValidationReconfiguration. generateExperimentArchive writes the result to a file named
 * after its parameters, loadExperimentArchive reads it back, and main drives both.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import se.melsanor.cs.ds.causa.algorithms.RandomValidationReconfiguration;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoCPUCoreOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

@SuppressWarnings("unused")
public class ExperimentSetup {

 // Identifiers for different classes of experiments:
 public static String ID_ULM = "ulm";
 public static String ID_HOM = "hom";
 public static String ID_HET = "het";
 /**
  * isValidExperimentClass accepts only the strings in this array, and the genall loop in main
  * visits them in this order; a new class also needs a branch in generateExperimentArchive, or its
  * experiments array stays null.
  */
 public static String[] IDS = { ID_ULM, ID_HOM, ID_HET };
 
 // All experiments assume the following configuration parameters for the VMs:
 @SuppressWarnings("unused")
 private static final int STORAGECAPACITY = 0; // Irrelevant.
 private static final int STORAGEPERFORMANCE = 0; // Irrelevant.
 private static final int NETWORKCAPACITY = 0; // Irrelevant.
 private static final int NETWORKPERFORMANCE = 0; // Irrelevant.
  
 // The number of VMs per PM is constant across all experiments.
 private static final int NRVMSPERPMS = 4;
    
 // Do not allow instantiation:
 private ExperimentSetup() {}
 
 /**
  * Sorts the caller's array in place with the Experiment comparator, so that equal experiments end
  * up next to each other and one pass over neighbours finds any duplicate. The first neighbouring
  * pair that compares as 0 raises IllegalStateException. Arrays of length 0 or 1 always pass, and
  * the caller sees its array reordered either way.
  */
 public static void assertUniqueness(Experiment[] experiments) {
  Comparator<Experiment> comparator = Experiment._Comparator.SINGLETON;
  Arrays.sort(experiments, comparator);
  for (int i = 1; i < experiments.length; i++) {
   if (comparator.compare(experiments[i - 1], experiments[i]) == 0) throw new IllegalStateException();
  }
 }
 
 /**
  * Checks the CPU count against PhysicalMachine's bounds and the core count against CPU's bounds,
  * and does so for VMs too. Every core gets the same frequency, so (2, 8, 2600) yields two CPUs
  * with eight 2600 cores each, sixteen cores in all.
  */
 private static AbstractMachine.CPU[] createCPUs(final int nrCPUs, final int nrCores, final int frequency) {
  if (nrCPUs < PhysicalMachine.MIN_NRCPUS) throw new IllegalArgumentException();
  if (nrCPUs > PhysicalMachine.MAX_NRCPUS) throw new IllegalArgumentException();
  if (nrCores < AbstractMachine.CPU.MIN_NRCORES) throw new IllegalArgumentException();
  if (nrCores > AbstractMachine.CPU.MAX_NRCORES) throw new IllegalArgumentException();
  AbstractMachine.CPU[] cpus = new AbstractMachine.CPU[nrCPUs];
  for (int i = 0; i < cpus.length; i++) {
   AbstractMachine.CPU.Core[] cores = new AbstractMachine.CPU.Core[nrCores];
   for (int j = 0; j < cores.length; j++) cores[j] = new AbstractMachine.CPU.Core(frequency);
   cpus[i] = new AbstractMachine.CPU(cores);
  }
  return cpus;
 }
 
 /**
  * Ids are 1-based, so index 0 gives "PM1"; the storage and network arguments are the zero
  * constants above.
  */
 public static PhysicalMachine createPM(int index, int nrCPUs, int nrCoresPerCPU, int cpuFrequency, int ram) {
  PhysicalMachine.Id id = new PhysicalMachine.Id("PM" + (index + 1));
  AbstractMachine.CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, cpuFrequency);
  return new PhysicalMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
 }
 
 /**
  * Four identical 2x8-core 2600 nodes, except that PM4 has 64 of RAM against 128 for the rest; the
  * value in the storage-capacity position is 2048 for each node.
  */
 public static PhysicalMachine[] getMiniatureUlmPhysicalInfrastructure() {
  PhysicalMachine computeNode1 = new PhysicalMachine(
    new PhysicalMachine.Id("PM1"),
    createCPUs(2, 8, 2600),
    128,
    2048,
    0, 0, 0);

  PhysicalMachine computeNode2 = new PhysicalMachine(
    new PhysicalMachine.Id("PM2"),
    createCPUs(2, 8, 2600),
    128,
    2048,
    0, 0, 0);

  PhysicalMachine computeNode3 = new PhysicalMachine(
    new PhysicalMachine.Id("PM3"),
    createCPUs(2, 8, 2600),
    128,
    2048,
    0, 0, 0);

  PhysicalMachine computeNode4 = new PhysicalMachine(
    new PhysicalMachine.Id("PM4"),
    createCPUs(2, 8, 2600),
    64,
    2048,
    0, 0, 0);

  return new PhysicalMachine[] { computeNode1, computeNode2, computeNode3, computeNode4 };
 }
 
 /**
  * Sixteen fixed nodes, all 2x8 cores: PM1 to PM12 run at 2600 and PM13 to PM16 at 2400, RAM is 64
  * or 128, and the storage-capacity position holds 2048, 480 or 0. getUlmExperiment always uses
  * this set, so a ulm experiment has 64 VMs whatever nrPMs is.
  */
 public static PhysicalMachine[] getUlmPhysicalInfrastructure() {
  
  PhysicalMachine computeNode1 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM1"),
    createCPUs(2, 8, 2600),
    64,
    2048,
    0, 0, 0);
  
  PhysicalMachine computeNode2 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM2"),
    createCPUs(2, 8, 2600),
    64,
    2048,
    0, 0, 0);
  
  PhysicalMachine computeNode3 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM3"),
    createCPUs(2, 8, 2600),
    128,
    2048,
    0, 0, 0);
  
  PhysicalMachine computeNode4 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM4"),
    createCPUs(2, 8, 2600),
    128,
    2048,
    0, 0, 0);
  
  PhysicalMachine computeNode5 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM5"),
    createCPUs(2, 8, 2600),
    64,
    480,
    0, 0, 0);
  
  PhysicalMachine computeNode6 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM6"),
    createCPUs(2, 8, 2600),
    128,
    480,
    0, 0, 0);
  
  PhysicalMachine computeNode7 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM7"),
    createCPUs(2, 8, 2600),
    64,
    0,
    0, 0, 0);
  
  PhysicalMachine computeNode8 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM8"),
    createCPUs(2, 8, 2600),
    64,
    0,
    0, 0, 0);
  
  PhysicalMachine computeNode9 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM9"),
    createCPUs(2, 8, 2600),
    64,
    0,
    0, 0, 0);

  PhysicalMachine computeNode10 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM10"),
    createCPUs(2, 8, 2600),
    128,
    0,
    0, 0, 0);
  
  PhysicalMachine computeNode11 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM11"),
    createCPUs(2, 8, 2600),
    128,
    0,
    0, 0, 0);
  
  PhysicalMachine computeNode12 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM12"),
    createCPUs(2, 8, 2600),
    128,
    0,
    0, 0, 0);
  
  PhysicalMachine computeNode13 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM13"),
    createCPUs(2, 8, 2400),
    64,
    2048,
    0, 0, 0);
  
  PhysicalMachine computeNode14 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM14"),
    createCPUs(2, 8, 2400),
    128,
    2048,
    0, 0, 0);
 
  PhysicalMachine computeNode15 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM15"),
    createCPUs(2, 8, 2400),
    64,
    480,
    0, 0, 0);
  
  PhysicalMachine computeNode16 =  new PhysicalMachine(
    new PhysicalMachine.Id("PM16"),
    createCPUs(2, 8, 2400),
    128,
    480,
    0, 0, 0);
    
  return new PhysicalMachine[] {
    computeNode1, computeNode2, computeNode3, computeNode4, computeNode5, computeNode6, computeNode7, computeNode8,
    computeNode9, computeNode10, computeNode11, computeNode12, computeNode13, computeNode14, computeNode15, computeNode16
  };
  
  
 }
 
 /**
  * One quarter of the PMs, rounded down, are large (2600, 128 RAM) and the rest are small (2400,
  * 64 RAM). Small ones take the low indices: nrPMs = 16 gives PM1 to PM12 small and PM13 to PM16
  * large, while nrPMs = 3 gives no large PMs at all.
  */
 public static PhysicalMachine[] getHomogeneousPhysicalInfrastructure(final int nrPMs) {
  if (nrPMs < 1) throw new IllegalArgumentException();

  final int nrCPUs = 2;
  final int nrCoresPerCPU = 8;
  final int cpuFrequencyS = 1000 * 2 + 400;
  final int cpuFrequencyL = 1000 * 2 + 600;
  final int ramS = 64;
  final int ramL = 128;
  
  final int nrLargePMs = nrPMs / 4;
  final int nrSmallPMs = nrPMs - nrLargePMs;
  
  PhysicalMachine[] pms = new PhysicalMachine[nrPMs];
  
  for (int i = 0; i < nrSmallPMs; i++) {
   pms[i] = createPM(i, nrCPUs, nrCoresPerCPU, cpuFrequencyS, ramS);
  }
  for (int i = nrSmallPMs; i < pms.length; i++) {
   pms[i] = createPM(i, nrCPUs, nrCoresPerCPU, cpuFrequencyL, ramL);
  }
  
  // Confirms that every slot was filled and that each id matches its position, PM(i+1), so a
  // change to the loop bounds cannot silently shift ids.
  for (int i = 0; i < pms.length; i++) {
   if (pms[i] == null || !pms[i].getIdAsString().equals("PM" + (i + 1))) throw new IllegalStateException();
  }
  
  return pms;
 }
 
 /**
  * The small, medium and large groups each get nrPMs / 4, and the remainder all goes to
  * extra-large. For example, 10 PMs split 2, 2, 2, 4, and 3 PMs are all extra-large at 4000 with
  * 256 RAM. offset carries across the four loops, so the index and id keep counting up through the
  * groups.
  */
 public static PhysicalMachine[] getHeterogeneousPhysicalInfrastructure(final int nrPMs) {
  if (nrPMs < 1) throw new IllegalArgumentException();
  
  final int nrCPUs = 2;
  final int nrCoresPerCPU = 8;
  final int cpuFrequencyS = 1000 * 1;
  final int cpuFrequencyM = 1000 * 2;
  final int cpuFrequencyL = 1000 * 3;
  final int cpuFrequencyXL = 1000 * 4;
  final int ramS = 64;
  final int ramM = 128;
  final int ramL = 192;
  final int ramXL = 256;
  
  final int nrSmallPMs = nrPMs / 4;
  final int nrMediumPMs = nrPMs / 4;
  final int nrLargePMs = nrPMs / 4;
  final int nrExtraLargePMs = nrPMs - (nrSmallPMs + nrMediumPMs + nrLargePMs);
   
  PhysicalMachine[] pms = new PhysicalMachine[nrPMs];
  int offset = 0;
  
  for (int i = 0; i < nrSmallPMs; i++) {
   PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyS, ramS);
   pms[offset++] = pm;
  }
  for (int i = 0; i < nrMediumPMs; i++) {
   PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyM, ramM);
   pms[offset++] = pm;
  }
  for (int i = 0; i < nrLargePMs; i++) {
   PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyL, ramL);
   pms[offset++] = pm;
  }
  for (int i = 0; i < nrExtraLargePMs; i++) {
   PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyXL, ramXL);
   pms[offset++] = pm;
  }
  
  for (int i = 0; i < pms.length; i++) {
   if (pms[i] == null || !pms[i].getIdAsString().equals("PM" + (i + 1))) throw new IllegalStateException();
  }
   
  return pms;
 }
 
 /**
  * Every VM core is set to 1000, whatever the PM frequencies are; ids follow the same 1-based
  * scheme, with index 0 giving "VM1".
  */
 public static VirtualMachine createVM(int index, int nrCPUs, int nrCoresPerCPU, int ram) {
  VirtualMachine.Id id = new VirtualMachine.Id("VM" + (index + 1));

  AbstractMachine.CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, 1000);
  return new VirtualMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
 }
 
 /**
  * Splits the VMs into thirds, with the remainder going to large. Small VMs have 1 core and RAM 1,
  * medium 1 core and RAM 2, large 2 cores and RAM 4. For 16 PMs, that is 64 VMs, the split is 21,
  * 21, 22, named VM1 to VM21, VM22 to VM42 and VM43 to VM64.
  */
 @SuppressWarnings("unused")
 public static VirtualMachine[] getHeterogeneousVirtualInfrastructure(final int nrVMs) {
  if (nrVMs < 1) throw new IllegalArgumentException();
  final int nrCPUs = 1;
  final int nrCoresPerCPUS = 1;
  final int nrCoresPerCPUM = 1;
  final int nrCoresPerCPUL = 2;
  final int ramS = 1;
  final int ramM = 2;
  final int ramL = 4;
   
  final int nrSmallVMs = nrVMs / 3;
  final int nrMediumVMs = nrVMs / 3;
  final int nrLargeVMs = nrVMs - (nrSmallVMs + nrMediumVMs);
   
  VirtualMachine[] vms = new VirtualMachine[nrVMs];
  int offset = 0;
  
  for (int i = 0; i < nrSmallVMs; i++) {
   VirtualMachine vm = createVM(offset,  nrCPUs, nrCoresPerCPUS, ramS);
   vms[offset++] = vm;
  }
  for (int i = 0; i < nrMediumVMs; i++) {
   VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUM, ramM);
   vms[offset++] = vm;
  }
  for (int i = 0; i < nrLargeVMs; i++) {
   VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUL, ramL);
   vms[offset++] = vm;
  }
  
  for (int i = 0; i < vms.length; i++) {
   if (vms[i] == null) throw new IllegalStateException();
   if (!vms[i].getIdAsString().equals("VM" + (i + 1))) {
    throw new IllegalStateException("bad VM id: '" + vms[i].getIdAsString()+ "' (should be 'VM" + (i + 1) + "')");
    }
  }
  
  return vms;
 }
 
 /**
  * Places the data center's VMs one at a time in a random order, trying PMs in a fresh random
  * order for each VM and taking the first one canHost accepts. A VM that no PM can host is left
  * out, so the result may be incomplete. When called from getRandomExperiment, the data center
  * holds only the preplaced VMs.
  */
 private static DataCenter.Configuration getRandomConfiguration(DataCenter datacenter) {
  PhysicalMachine[] pms = datacenter.getPhysicalMachines();
  VirtualMachine[] vms = datacenter.getVirtualMachines();
  
  VirtualMachine[] reorderedVMs = Util.<VirtualMachine>getRandomSubset(vms, vms.length);
  ArrayList<DataCenter.Configuration.Mapping> list = new ArrayList<DataCenter.Configuration.Mapping>();

  for (VirtualMachine vm : reorderedVMs) {
   // Rebuilt for every VM so that canHost sees the VMs already placed in this pass; without it,
   // capacity checks would ignore earlier placements.
   DataCenter.Configuration c = new DataCenter.Configuration(list.toArray(new DataCenter.Configuration.Mapping[list.size()]));
   PhysicalMachine[] reorderedPMs = Util.<PhysicalMachine>getRandomSubset(pms, pms.length);

   for (PhysicalMachine pm : reorderedPMs) {
    if (datacenter.canHost(pm.getId(), vm.getId(), c)) {
     list.add(new DataCenter.Configuration.Mapping(vm.getId(), pm.getId()));
     break;
    }
   }
  }
  
  return new DataCenter.Configuration(list.toArray(new DataCenter.Configuration.Mapping[list.size()]));
 }

 /**
  * Runs up to maxNrIterations fresh random placements. Each one is accepted only if it validates
  * and leaves no VM unplaced. Otherwise up to vms.length reconfiguration plans are enacted in
  * turn, and the result is checked after each step. With 100 iterations and 10 VMs, that is at
  * most 1100 checks before the method returns null.
  */
 private static DataCenter.Configuration getRandomValidConfiguration(DataCenter datacenter, int maxNrIterations) {
  VirtualMachine[] vms = datacenter.getVirtualMachines();
  
  for (int i = 0; i < maxNrIterations; i++) {
   DataCenter.Configuration configuration = getRandomConfiguration(datacenter);
   if (datacenter.validate(configuration) && datacenter.getUnplacedVirtualMachines(configuration).length < 1) {
    return configuration;
   }
   for (int j = 0; j < vms.length; j++) {
    OptimizationPlan plan = RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(datacenter, configuration);
    configuration = DataCenter.Configuration.enact(configuration, plan);
    
    if (datacenter.validate(configuration) && datacenter.getUnplacedVirtualMachines(configuration).length < 1) {
     return configuration;
    }
   }
  }

  return null;
 }
 
 /**
  * Each of up to 100 attempts draws a new random set of preplaced VMs and looks for a complete
  * valid placement of only those VMs. The returned experiment pairs a data center holding every VM
  * with that partial configuration, so the VMs not drawn start unplaced. If all attempts fail, it
  * throws IllegalStateException.
  */
 private static Experiment getRandomExperiment(PhysicalMachine[] pms, VirtualMachine[] vms, int nrPreplacedVMs) {
  Constraint[] constraints = {
    NoCPUCoreOverCommitGlobalConstraint.SINGLETON,
    NoRAMOverCommitGlobalConstraint.SINGLETON
  };
  
  final int maxNrConfigurationIterations = 100;
  // This bound is a separate literal from maxNrConfigurationIterations, even though the value is
  // the same.
  for (int i = 0; i < 100; i++) {
   VirtualMachine[] preplacedVMs = Util.<VirtualMachine>getRandomSubset(vms, nrPreplacedVMs);
   DataCenter dc = new DataCenter(pms, preplacedVMs, constraints);
   DataCenter.Configuration configuration = getRandomValidConfiguration(dc, maxNrConfigurationIterations);
   
   if (configuration != null) {
    // The experiment's data center holds all VMs, not only the preplaced ones.
    return new Experiment(new DataCenter(pms, vms, constraints), configuration);
   }
  }
  
  throw new IllegalStateException();
 }

 /**
  * The percentage must lie between 0 and 100. The VM count is always four times the PM count, so
  * 16 PMs give 64 VMs: 10 percent yields Math.round(6.4) = 6 preplaced VMs, 25 percent yields 16,
  * and 0 yields none.
  */
 private static Experiment getRandomExperiment(PhysicalMachine[] pms, int percentPreplacedVMs) {
  if (percentPreplacedVMs < 0) throw new IllegalArgumentException(Integer.toString(percentPreplacedVMs));
  if (percentPreplacedVMs > 100) throw new IllegalArgumentException(Integer.toString(percentPreplacedVMs));
  
  double p = percentPreplacedVMs / 100.0;
  VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * NRVMSPERPMS);
  // At 100 percent the full VM count is used directly rather than going through the floating-point
  // product and rounding.
  int nrPreplacedVMs = percentPreplacedVMs == 100 ? vms.length : (int) Math.round(p * vms.length);
  
  return getRandomExperiment(pms, vms, nrPreplacedVMs);
 }
 
 public static Experiment getUlmExperiment(int percentPreplacedVMs) {
  return getRandomExperiment(getUlmPhysicalInfrastructure(), percentPreplacedVMs);
 }

 public static Experiment getHomogeneousExperiment(int nrPMs, int percentPreplacedVMs) {
  return getRandomExperiment(getHomogeneousPhysicalInfrastructure(nrPMs), percentPreplacedVMs);
 }
 
 public static Experiment getHeterogeneousExperiment(int nrPMs, int percentPreplacedVMs) {
  return getRandomExperiment(getHeterogeneousPhysicalInfrastructure(nrPMs), percentPreplacedVMs);
 }
 
 /**
  * Each experiment is generated independently and may repeat another; no uniqueness check is made
  * here. nrExperiments = 0 gives an empty array, and a negative value throws
  * NegativeArraySizeException.
  */
 public static Experiment[] getUlmExperiments(int percentPreplacedVMs, int nrExperiments) {
  Experiment[] experiments = new Experiment[nrExperiments];
  for (int i = 0; i < experiments.length; i++) {
   experiments[i] = getUlmExperiment(percentPreplacedVMs);
  }
  return experiments;
 }

 /**
  * Each call builds a new PM set and VM set, so experiments share machine shapes but not objects
  * or placements.
  */
 public static Experiment[] getHomogeneousExperiments(int nrPMs, int percentPreplacedVMs, int nrExperiments) {
  Experiment[] experiments = new Experiment[nrExperiments];
  for (int i = 0; i < experiments.length; i++) {
   experiments[i] = getHomogeneousExperiment(nrPMs, percentPreplacedVMs);
  }
  return experiments;

 }

 /**
  * nrPMs below 1 makes getHeterogeneousPhysicalInfrastructure throw IllegalArgumentException
  * before any experiment is built.
  */
 public static Experiment[] getHeterogeneousExperiments(int nrPMs, int percentPreplacedVMs, int nrExperiments) {
  Experiment[] experiments = new Experiment[nrExperiments];
  for (int i = 0; i < experiments.length; i++) {
   experiments[i] = getHeterogeneousExperiment(nrPMs, percentPreplacedVMs);
  }
  return experiments;
 }
 
 /**
  * Exact, case-sensitive match against IDS; a null id returns false because String.equals(null) is
  * false.
  */
 private static final boolean isValidExperimentClass(String id) {
  for (String s : IDS) {
   if (s.equals(id)) return true;
  }
  return false;
 }

 /**
  * For example, ("hom", 32, 25, 100) gives "data/hom_32_25_100.exa", a path relative to the
  * working directory. For ulm, nrPMs still appears in the name even though it does not change the
  * generated machines.
  */
 public static String getExperimentArchiveFilename(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments) {
  if (!isValidExperimentClass(id)) throw new IllegalArgumentException(id);
  return "data/" + id + "_" + nrPMs + "_" + percentPreplacedVMs + "_" + nrExperiments + ".exa";
 }
 
 private static File getFile(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments) {
  return new File(getExperimentArchiveFilename(id, nrPMs, percentPreplacedVMs, nrExperiments));
 }
 
 /**
  * The id check above guarantees exactly one branch matches, so experiments is non-null before
  * writing. Generation can throw IllegalStateException when no valid placement is found, and then
  * nothing is written.
  */
 public static void generateExperimentArchive(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments)
   throws IOException {
  
  if (!isValidExperimentClass(id)) throw new IllegalArgumentException(id);
  File file = getFile(id, nrPMs, percentPreplacedVMs, nrExperiments);
  System.out.println("generating experiment '" + file + "'...");
  Experiment[] experiments = null;
  if (id.equals(ID_ULM)) experiments = getUlmExperiments(percentPreplacedVMs, nrExperiments);
  if (id.equals(ID_HOM)) experiments = getHomogeneousExperiments(nrPMs, percentPreplacedVMs, nrExperiments);
  if (id.equals(ID_HET)) experiments = getHeterogeneousExperiments(nrPMs, percentPreplacedVMs, nrExperiments);
  Experiment.Accessor.writeExperiments(experiments, file);
 }
 
 /**
  * Treats the argument as a file path as given and skips the id validation that the four-argument
  * overload performs.
  */
 public static Experiment[] loadExperimentArchive(String experimentArchiveId) throws IOException {
  return Experiment.Accessor.readExperiments(new File(experimentArchiveId));
 }
 
 /**
  * Rebuilds the same file name that generateExperimentArchive wrote, so the four parameters must
  * match the ones used at generation.
  */
 public static Experiment[] loadExperimentArchive(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments)
   throws IOException {
  if (!isValidExperimentClass(id)) throw new IllegalArgumentException(id);
  return Experiment.Accessor.readExperiments(getFile(id, nrPMs, percentPreplacedVMs, nrExperiments));
 }
 
 /**
  * With "genall", ulm produces 2 x 4 = 8 archives, always passing 16 as nrPMs, and hom and het
  * produce 2 x 4 x 4 = 32 archives each, 72 in all. Otherwise the first four arguments name a
  * single archive.
  */
 public static void main(String[] args) {
  try {
   if (args.length > 0 && args[0].equals("genall")) {

    // Generate all of our experiments...

    int[] nrPMs = {16, 32, 64, 128};
    int[] percentPreplacedVMs = {0, 10, 25, 100};
    int[] nrExperiments = {10, 100};

    for (String id : IDS) {
     if (id.equals(ID_ULM)) {
      // Fixed size so we ignore this parameter
      for (int e : nrExperiments) for (int p : percentPreplacedVMs) generateExperimentArchive(ID_ULM, 16, p, e);
     } else {
      for (int e : nrExperiments) for (int p : percentPreplacedVMs) for (int h : nrPMs) generateExperimentArchive(id, h, p, e);
     }
    }
    
    return;
   }

   // Or just generate a single archive...
    
   if (args.length < 4) {
    System.out.println("Usage:");
    System.out.println("  java ExperimentSetup <ulm | hom | het> <#hosts> <%preplaced> <#experiments>");
    System.out.println();
    return;
   }
   
   final String id = args[0];
   int nrPMs = Integer.parseInt(args[1]);
   int percentPreplacedVMs = Integer.parseInt(args[2]);
   int nrExperiments = Integer.parseInt(args[3]);
   
   // args[3] must parse as an integer, so "test" only takes effect as a fifth argument; with
   // exactly four arguments this branch is never taken.
   if (args[args.length - 1].equals("test")) {
    // Test (read-only)...
    Experiment[] experiments = loadExperimentArchive(id, nrPMs, percentPreplacedVMs, nrExperiments);
    System.out.println("loaded '" + getFile(id, nrPMs, percentPreplacedVMs, nrExperiments) + "'");
    System.out.println("#experiments: " + experiments.length);
   } else {
    // Generate...
    generateExperimentArchive(id, nrPMs, percentPreplacedVMs, nrExperiments);
   }
  } catch (Exception e) {
   // Every exception, including NumberFormatException from bad arguments and IllegalStateException
   // from failed generation, is printed here, and main then returns normally.
   e.printStackTrace();
  }
 }
 
}
