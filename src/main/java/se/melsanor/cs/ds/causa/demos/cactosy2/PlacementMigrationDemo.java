/*
 * Drives a data center through a fixed run of phases against an external sensor and actuator:
 * bootstrap, power up, bulk placement, load-balancing migrations mixed with random terminations,
 * and consolidation migrations. After each successful actuator call, update rebuilds the
 * DataCenter and Configuration snapshot from the sensor. The next algorithm call therefore sees
 * the state the actuator just produced, and the Log records that snapshot. run returns the
 * recorded Trace, and main writes it out as one CSV file per logged step. The sensor/actuator
 * object comes from a factory class named by a system property.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import se.melsanor.cs.ds.causa.algorithms.BestFitPlacement;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.SingleMigrationLinKernighanMigration;
import se.melsanor.cs.ds.causa.algorithms.ThresholdPowerControl;
import se.melsanor.cs.ds.causa.analysis.Analysis;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.Actuator;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.Sensor;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.SensorActuator;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Simulator;

public class PlacementMigrationDemo{

  /**
   * System property holding the fully qualified class name of the SensorActuator.Factory that main
   * creates reflectively.
   */
  public final static String PROPERTY_DEMOSENSORACTUATORFACTORY = "DemoSensorActuatorFactory";

  /**
   * The phase indicator for bootstrapping a data center.
   */
  private final static String PHASE0 = "PHASE 0 - BOOTSTRAP";

  /**
   * The phase indicator for powering up data center nodes.
   */
  private final static String PHASE1 = "PHASE 1 - POWER UP";

  /**
   * The phase indicator for placing a workload on the data center.
   */
  private final static String PHASE2 = "PHASE 2 - LOAD";

  /**
   * The phase indicator for re-balancing a data center.
   */
  private final static String PHASE3 = "PHASE 3 - LOAD BALANCING";

  /**
   * The phase indicator for consolidating a data center. 
   */
  private final static String PHASE4 = "PHASE 4 - CONSOLIDATION";

  /**
   * Shared by all instances and created without a seed, so the choice of which VM selectVMToKill
   * picks differs from run to run.
   */
  private static final Random random = new Random();

  /**
   * The actuator.
   */
  private final Actuator actuator; 
  
  /**
   * The sensor.
   */
  private final Sensor sensor;
  
  /**
   * The autoscaler.
   */
  private final ThresholdPowerControl autoscaler;
  
  /**
   * The data center.
   */
  private DataCenter datacenter;
  
  /**
   * The data center configuration.
   */
  private DataCenter.Configuration configuration;
  
  /**
   * The run log.
   */
  private Log log;
  
  /**
   * Creates a new instance of this class.
   */
  public PlacementMigrationDemo(Actuator actuator, Sensor sensor){
    this.actuator = actuator;
    this.sensor = sensor;
    // The autoscaler gets the ids of every PM the sensor reports, powered up or not, while
    // datacenter holds only powered-up ones; this lets it propose powering up a machine that is
    // currently absent.
    this.autoscaler = new ThresholdPowerControl(getIds(sensor.getPhysicalMachines()));

    this.datacenter = null;
    this.configuration = null;
    this.log = new Log();

    // Must run here because run reads datacenter and configuration right away and would otherwise
    // find them null.
    update();
  }

  /**
   * Gets the runtime state of the managed system to update
   * the physical data used in this optimization algorithm. 
   */
  private void update(){
    
    // Constraints are fetched anew on every refresh and handed to each new DataCenter.
    Constraint[] constraints = ExperimentSetup.getConstraints();

    // One CPU array instance is shared by every PM and VM built below, so machines differ only in
    // RAM, which is the resource all cost functions in run measure.
    AbstractMachine.CPU cpus[] = new AbstractMachine.CPU[]{
      new AbstractMachine.CPU(new AbstractMachine.CPU.Core[]{
        new AbstractMachine.CPU.Core(1000)
      })
    };

    ArrayList<PhysicalMachine> pmList = new ArrayList();
    for(PM pm: sensor.getPhysicalMachines()) {
      // Powered-down PMs are left out entirely, so datacenter.getPhysicalMachines().length counts
      // powered-up PMs; phase 4's loop condition depends on this.
      if(!pm.getPoweredUp()){
        continue;
      }
      PhysicalMachine.Id id = new PhysicalMachine.Id(pm.getId());
      pmList.add(new PhysicalMachine(id, cpus, pm.getRAM(), 0, 0, 0, 0));
    }
    PhysicalMachine[] pms = pmList.toArray(new PhysicalMachine[pmList.size()]);  

    ArrayList<VirtualMachine> vmList = new ArrayList();
    // Every VM is included whether placed or not, so unplaced VMs stay visible through
    // getUnplacedVirtualMachines.
    for(VM vm: sensor.getVirtualMachines()) {
      
      VirtualMachine.Id id = new VirtualMachine.Id(vm.getId());
      vmList.add(new VirtualMachine(id, cpus, vm.getRAM(), 0, 0, 0, 0));
    }
    VirtualMachine[] vms = vmList.toArray(new VirtualMachine[vmList.size()]);

    // Fresh DataCenter and Configuration objects are built on each refresh, so references already
    // stored in the Log keep showing their own step.
    this.datacenter = new DataCenter(pms, vms, constraints);
    
    ArrayList<DataCenter.Configuration.Mapping> mappingList = new ArrayList();
    for(VM vm: sensor.getVirtualMachines()) {
      
      String pm = vm.getPM(); 
      // An empty PM string marks an unplaced VM, which gets no mapping.
      if(pm.isEmpty()) 
        continue;
      
      VirtualMachine.Id vmId = new VirtualMachine.Id(vm.getId());
      PhysicalMachine.Id pmId = new PhysicalMachine.Id(pm);
      
      mappingList.add(new DataCenter.Configuration.Mapping(vmId, pmId));  
    }
    DataCenter.Configuration.Mapping[] mappings = mappingList.toArray(new DataCenter.Configuration.Mapping[mappingList.size()]);
    this.configuration = new DataCenter.Configuration(mappings);
  }

  /**
   * Selects a VM to terminate. 
   * @param datacenter     the data center
   * @param configuration  the configuration
   * @return the VM to terminate
   * @throws IllegalStateException  if no VM is available
   */
  private static VirtualMachine selectVMToKill(DataCenter datacenter, DataCenter.Configuration configuration){
    
    // Copies the PM array into a list so picked PMs can be removed. A random PM is drawn, and if
    // it hosts no VM it is removed, so the loop makes at most one draw per PM. With three PMs
    // where only one hosts VMs, each draw either returns from that PM or removes an empty one.
    ArrayList<PhysicalMachine> pmList = new ArrayList();
    pmList.addAll(Arrays.asList(datacenter.getPhysicalMachines()));
    while(pmList.size() > 0){
      int index = random.nextInt(pmList.size());
      PhysicalMachine pm = pmList.get(index);
      VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
      if(vms.length > 0){
        // Which VM on the chosen PM is returned depends on the order getVirtualMachines yields.
        return vms[0];  
      }
      pmList.remove(index);
    }
    throw new IllegalStateException("unable to find a VM to kill");
  }

  /**
   * Enacts an optimization plan on the infrastructure.
   * @param plan   the plan
   * @param phase  the phase
   * @throws IllegalArgumentException    if the plan is empty
   */
  private void enact(OptimizationPlan plan, String phase){
    
    // Callers must not pass an empty plan.
    if(plan.isEmpty()){
      throw new IllegalArgumentException("optimization plan empty");
    }

    // Actions are applied in plan order, with a refresh and a log entry after each one. If the
    // actuator refuses an action, the exception leaves the earlier actions of the plan already
    // applied.
    OptimizationPlan.Action[] actions = plan.getActions();
    for(OptimizationPlan.Action action: actions){
      
      if(action instanceof OptimizationPlan.Placement){ 
        OptimizationPlan.Placement placement = (OptimizationPlan.Placement)action;
        VirtualMachine.Id vmId = placement.getVirtualMachine();
        PhysicalMachine.Id pmId = placement.getPhysicalMachine();
        if(!actuator.placeVirtualMachine(vmId.toString(), pmId.toString())){
          throw new IllegalArgumentException("unable to place VM "+vmId+" @ "+pmId);
        }
        update();
        log.add(action.toString(), phase, datacenter, configuration);
      }
      
      // The two checks are independent, and an action of any other type, such as a power change,
      // is passed over without effect.
      if(action instanceof OptimizationPlan.Migration){
        OptimizationPlan.Migration migration = (OptimizationPlan.Migration)action;
        VirtualMachine.Id vmId = migration.getVirtualMachine();
        PhysicalMachine.Id srcPMId = migration.getSourcePhysicalMachine();
        PhysicalMachine.Id dstPMId = migration.getDestinationPhysicalMachine();
        if(!actuator.migrateVirtualMachine(vmId.toString(), srcPMId.toString(), dstPMId.toString())){
          throw new IllegalArgumentException("unable to migate VM "+vmId+" @ "+srcPMId+" -> "+dstPMId);
        }
        update();
        log.add(action.toString(), phase, datacenter, configuration);
      }
    }
  }

  /**
   * Kills a random VM.
   * @param phase  the phase
   */
  private void killVM(String phase) {
    VirtualMachine vm = selectVMToKill(datacenter, configuration);
    // selectVMToKill only returns a VM found on some PM under this configuration, so at least one
    // hosting PM exists here.
    PhysicalMachine pm = datacenter.getPhysicalMachines(vm, configuration)[0];
    if(actuator.terminateVirtualMachine(vm.getIdAsString(), pm.getIdAsString())){
      update();
      log.add("TERMINATE "+vm.getId()+" @ " + pm.getId(), phase, datacenter, configuration);
    } else {
      throw new IllegalStateException("unable to terminate VM " + vm.getId() + " @ " + pm.getId());
    }
  }

  /**
   * Invokes the autoscaler. At most
   * one machine can be powered up or down.
   * @param phase  the phase
   * @throws IllegalStateException   if the autoscaler fails
   */
  private void autoscale(String phase){
      
    OptimizationPlan plan = autoscaler.getOptimizationPlan(datacenter, configuration);
    if(plan.isEmpty()){
      return;
    }
    
    // Only the first action of the autoscaler's plan is carried out, so each call changes the
    // power state of at most one PM; the following update adds or removes that PM in datacenter.
    OptimizationPlan.Action action = plan.getActions()[0];
    
    if(action instanceof OptimizationPlan.PowerUp){
      PhysicalMachine.Id pmId = ((OptimizationPlan.PowerUp)action).getPhysicalMachine();
      if(!actuator.powerUpPhysicalMachine(pmId.toString())){
        throw new IllegalStateException("unable to power up PM");
      }
      update();
      log.add(action.toString(), phase, datacenter, configuration);
      return;
    }
    if(action instanceof OptimizationPlan.PowerDown){
      PhysicalMachine.Id pmId = ((OptimizationPlan.PowerDown)action).getPhysicalMachine();
      if(!actuator.powerDownPhysicalMachine(pmId.toString())){
        throw new IllegalStateException("unable to power down PM");
      }
      update();
      log.add(action.toString(), phase, datacenter, configuration);
      return;
    }

    // Reached for a first action that is neither PowerUp nor PowerDown.
    throw new IllegalStateException("unknown autoscaler action "+action);
  }

  /**
   * Runs the simulator.
   * @return the trace of the run
   * @throws IllegalStateException  if the simulator fails
   */
  public Trace run(){

    // Machines are chosen by RAM size, matching the RAM-based local cost functions below.
    Machine.Selector selector = new AbstractMachine.SizeSelector(AbstractMachine.RAMSizeMetric.SINGLETON);

    LocalCostFunction lbRAMLocalCostFunction = LoadBalancingRAMLocalCostFunction.SINGLETON;
    LocalCostFunction scRAMLocalCostFunction = ServerConsolidationRAMLocalCostFunction.SINGLETON;

    // Best-fit placement and both migration algorithms share the RAM local cost functions; the
    // load-balancing and consolidation global costs differ only in which local function they wrap.
    OptimizationAlgorithm lbRAMPlacement = new BestFitPlacement(selector, lbRAMLocalCostFunction);
    OptimizationAlgorithm lbRAMMigration = new SingleMigrationLinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(lbRAMLocalCostFunction));
    OptimizationAlgorithm scRAMMigration = new SingleMigrationLinKernighanMigration(ServerConsolidationGlobalCostFunction.getInstance(scRAMLocalCostFunction));

    // Baseline count of powered-up PMs at start. Phase 4 keeps going until the count falls back to
    // it: starting with 2, and grown to 5 during phases 1 to 3, it runs until the autoscaler has
    // powered 3 down.
    int initialNrPMs = datacenter.getPhysicalMachines().length;
    
    // Each phase 3 and phase 4 iteration terminates one VM and then applies up to ten migration
    // plans.
    int nrKillsPerIteration = 1;
    int maxNrOptimizationsPerIteration = 10;

    System.out.println();
    System.out.println(PHASE0);
    System.out.println("--------------------------------------");
    System.out.println();
    log.add("simulation initialization", PHASE0, datacenter, configuration);

    //
    // This phase is dedicated to power up only enough machines to place the workload.
    // Here, we use the autoscaler to take care of powering up machines. 
    //
    System.out.println();
    System.out.println(PHASE1);
    System.out.println("--------------------------------------");
    System.out.println();

    // Placement continues while the least loaded powered PM stays under 0.4, with the load
    // measured by ThresholdPowerControl. The plan is checked for emptiness before enact, which
    // throws on an empty plan.
    while(ThresholdPowerControl.getLoadOfLeastLoadedPM(datacenter, configuration) < 0.4){
      
      OptimizationPlan plan = lbRAMPlacement.getOptimizationPlan(datacenter, configuration);
      // An empty plan here ends phase 1 early; any unplaced VMs are left for phase 2.
      if(plan.isEmpty()){
        break;
      }
      
      enact(plan, PHASE1);

      autoscale(PHASE1);
    }

    //
    // This phase is dedicated to the initial bulk placement of the workload 
    // until no more virtual machines can be placed.
    //
    System.out.println();
    System.out.println(PHASE2);
    System.out.println("--------------------------------------");
    System.out.println();

    // Same placement loop with the threshold raised to 0.8.
    while(ThresholdPowerControl.getLoadOfLeastLoadedPM(datacenter, configuration) < 0.8){
      
      OptimizationPlan plan = lbRAMPlacement.getOptimizationPlan(datacenter, configuration);
      if(!plan.isEmpty()){
        enact(plan, PHASE2);
        autoscale(PHASE2);
      } else {
        // An empty plan while VMs remain unplaced is an error; with none left the phase simply
        // ends.
        if(datacenter.getUnplacedVirtualMachines(configuration).length >= 1){
          throw new IllegalStateException("unable to place VM");
        }
        break;
      }
    }

    //
    // This phase is dedicated to re-balancing the workload by migrating VMs.
    // In every iteration a randomly selected VM is terminated first.
    // Here, we use the autoscaler to take care of powering machines up and down. 
    //
    System.out.println();
    System.out.println(PHASE3);
    System.out.println("--------------------------------------");
    System.out.println();
    
    // Runs while the most loaded PM exceeds 0.6. Each iteration first removes a VM, which lowers
    // load even when no migration helps. If every VM has been terminated, selectVMToKill throws
    // IllegalStateException.
    while(ThresholdPowerControl.getLoadOfMostLoadedPM(datacenter, configuration) > 0.6){
      
      for(int i = 0; i < nrKillsPerIteration; i++){
        killVM(PHASE3);
        autoscale(PHASE3);
      }
    
      // Caps migration plans at ten per iteration and stops early on an empty plan, which also
      // keeps enact's empty-plan exception from firing.
      for(int i = 0; i < maxNrOptimizationsPerIteration; i++){
        OptimizationPlan plan = lbRAMMigration.getOptimizationPlan(datacenter, configuration);
        if(plan.isEmpty()){
          break;
        }
        enact(plan, PHASE3);
        autoscale(PHASE3);
      }
    }

    //
    // This phase is dedicated to re-consolidating the workload by migrating VMs.
    // In every iteration a randomly selected VM is terminated first.
    // Here, we use the autoscaler to take care of powering machines up and down. 
    //
    System.out.println();
    System.out.println(PHASE4);
    System.out.println("--------------------------------------");
    System.out.println();

    // The loop ends only once the autoscaler has powered down enough PMs to return to the starting
    // count; terminations and consolidating migrations empty machines so it can do so.
    while(datacenter.getPhysicalMachines().length > initialNrPMs){
      
      for(int i = 0; i < nrKillsPerIteration; i++){
        killVM(PHASE4);
        autoscale(PHASE4);
      }
    
      for(int i = 0; i < maxNrOptimizationsPerIteration; i++){
        OptimizationPlan plan = scRAMMigration.getOptimizationPlan(datacenter, configuration);
        if(plan.isEmpty()){
          break;
        }
        enact(plan, PHASE4);
        autoscale(PHASE4);
      }
    }  
    
    // The trace holds one entry per log call: the bootstrap entry plus one per enacted action,
    // termination and power change.
    return log.getTrace();
  }
  
  /**
   * A log implementation.
   */
  public static class Log {

    /**
     * Parallel lists: index i in each list belongs to the same step.
     */
    private final ArrayList<String> descriptionList;
    private final ArrayList<DataCenter> datacenterList;
    private final ArrayList<DataCenter.Configuration> configurationList;

    /**
     * Step counter, incremented on each add.
     */
    private int counter;
    
    public Log(){
      this.descriptionList = new ArrayList();
      this.datacenterList = new ArrayList();
      this.configurationList = new ArrayList();
      this.counter = 0;
    }
    
    /**
     * Adds an entry to this log.
     * @param description    the description
     * @param phase          the phase 
     * @param datacenter     the data center
     * @param configuration  the configuration
     */
    public void add(String description, String phase, DataCenter datacenter, DataCenter.Configuration configuration){
      // Post-increment numbers steps from 0, so the first entry reads "step 0: simulation
      // initialization (PHASE 0 - BOOTSTRAP)".
      String step = "step "+(counter++);
      String annotation = step+": "+description+" ("+phase+")";
      descriptionList.add(annotation);
      // Stores the references as given; this keeps each step distinct only because update replaces
      // rather than mutates these objects.
      datacenterList.add(datacenter);
      configurationList.add(configuration);
      // Each entry is also printed immediately through Simulator, labelled with the step text.
      Simulator.print(datacenter, configuration, step);
    }
    
    public String[] getDescriptions(){
      return descriptionList.toArray(new String[descriptionList.size()]);
    }
    
    public DataCenter[] getDataCenters(){
      return datacenterList.toArray(new DataCenter[datacenterList.size()]);
    }

    public DataCenter.Configuration[] getConfigurations(){
      return configurationList.toArray(new DataCenter.Configuration[configurationList.size()]);
    }
    
    public Trace getTrace(){
      return new Trace(getDescriptions(), getDataCenters(), getConfigurations());
    }
    
  } //Log
  
  private static class Trace {
    
    private final String[] descriptions;
    private final DataCenter[] datacenters;
    private final DataCenter.Configuration[] configurations;
    
    /**
     * The three arrays must have equal length, since index i in each describes the same step.
     */
    public Trace(String[] descriptions, DataCenter[] datacenters, DataCenter.Configuration[] configurations){
      if(descriptions.length != datacenters.length){
        throw new IllegalArgumentException(descriptions.length+ " != " + datacenters.length);
      }
      if(datacenters.length != configurations.length){
        throw new IllegalArgumentException(datacenters.length+ " != " + configurations.length);
      }
      // Array clones are shallow: the arrays are copied, but the DataCenter and Configuration
      // objects are shared.
      this.descriptions = descriptions.clone();
      this.datacenters = datacenters.clone();
      this.configurations = configurations.clone(); 
    }
  
    /**
     * Collects the union of PM ids across every snapshot, since a PM powered down at some step is
     * absent from that step's DataCenter. Sorting gives every CSV the same column order.
     */
    private static PhysicalMachine.Id[] getAllPMIds(DataCenter[] datacenters){
      HashSet<PhysicalMachine.Id> set = new HashSet();
      for(DataCenter datacenter: datacenters){
        for(PhysicalMachine pm: datacenter.getPhysicalMachines()){
          set.add(pm.getId());
        }
      }
      PhysicalMachine.Id[] ids = set.toArray(new PhysicalMachine.Id[set.size()]);
      Arrays.sort(ids, IdComparator.SINGLETON);
      return ids; 
    }

    /**
     * Writes the description line followed by five comma-separated rows, one column per id: the
     * ids, VM count, RAM utilization ratio, absolute RAM utilization and RAM capacity.
     */
    public static String getConfigurationVisualizationCSV(PhysicalMachine.Id[] pmIds, String description, DataCenter datacenter, DataCenter.Configuration configuration){
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      pw.println(description);
      //
      for(int i = 0; i < pmIds.length; i++){
        String delimiter = (i > 0) ? "," : "";
        pw.print(String.format("%s%s", delimiter, pmIds[i]));
      }
      pw.println();
      //
      for(int i = 0; i < pmIds.length; i++){
        PhysicalMachine.Id pmId = pmIds[i];
        int nrVMs;
        if(datacenter.hasPhysicalMachine(pmId)){
          PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
          nrVMs = datacenter.getVirtualMachines(pm.getId(), configuration).length;
        } else {
          // -1 separates a PM absent at this step from a present PM hosting no VMs, which gives 0.
          nrVMs = -1;
        }
        String delimiter = (i > 0) ? "," : "";
        pw.print(String.format("%s%d", delimiter, nrVMs));         
      }
      pw.println();
      //
      for(int i = 0; i < pmIds.length; i++){
        PhysicalMachine.Id pmId = pmIds[i];
        double ramUtil;
        if(datacenter.hasPhysicalMachine(pmId)){
          PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
          VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
          ramUtil = pm.getRAMUtilizationRatio(vms);
        } else {
          // Absent PMs report 0 in this row and in the two rows below.
          ramUtil = 0;
        }
        String delimiter = (i > 0) ? "," : "";
        // Locale.ROOT keeps a dot as the decimal separator, so a locale comma cannot split the
        // value into two fields.
        pw.print(String.format(Locale.ROOT, "%s%.2f", delimiter, ramUtil));         
      }
      pw.println();
      //
      for(int i = 0; i < pmIds.length; i++){
        PhysicalMachine.Id pmId = pmIds[i];
        int ramUtil;
        if(datacenter.hasPhysicalMachine(pmId)){
          PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
          VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
          ramUtil= PhysicalMachine.getRAMUtilization(vms);
        } else {
          ramUtil= 0;
        }
        String delimiter = (i > 0) ? "," : "";
        pw.print(String.format("%s%d", delimiter, ramUtil));         
      }
      pw.println();
      //
      for(int i = 0; i < pmIds.length; i++){
        PhysicalMachine.Id pmId = pmIds[i];
        int ram;
        if(datacenter.hasPhysicalMachine(pmId)){
          PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
          ram = pm.getRAM();
        } else {
          ram = 0;
        }
        String delimiter = (i > 0) ? "," : "";
        pw.print(String.format("%s%d", delimiter, ram));         
      }
      pw.println();
      //
      pw.flush();
      return sw.toString();
    }
  
    public void dumpCSV(String demoId) throws IOException {
      // Ids are gathered once over the whole trace, so every step's file has identical columns.
      PhysicalMachine.Id[] pmIds = getAllPMIds(datacenters);
      for(int i = 0; i < configurations.length; i++){
        String description = descriptions[i];
        DataCenter datacenter = datacenters[i];
        DataCenter.Configuration configuration = configurations[i];
        String csv = getConfigurationVisualizationCSV(pmIds, description, datacenter, configuration);
        // The step index is zero-padded to four digits, so step 7 of demo1 is written under
        // "data/demo1_0007".
        Analysis.writeCSV(csv, String.format("data/%s_%04d", demoId, i));
      }
    }

    private static class IdComparator implements Comparator<PhysicalMachine.Id> {
      public final static IdComparator SINGLETON = new IdComparator();
      /**
       * Expects ids of the form "PM" followed by a decimal integer and compares the numbers, so
       * PM10 sorts after PM9 rather than between PM1 and PM2. Any other form makes parseInt throw
       * NumberFormatException.
       */
      public int compare(PhysicalMachine.Id lhs, PhysicalMachine.Id rhs){
        int offset = "PM".length();
        int l = Integer.parseInt(lhs.toString().substring(offset));
        int r = Integer.parseInt(rhs.toString().substring(offset));
        if(l != r){
          return (l < r) ? -1 : 1;
        }
        return 0;
      }
    }
  }       

  private static PhysicalMachine.Id[] getIds(PM[] pms){
    // One id per sensor-reported PM, in the sensor's order.
    PhysicalMachine.Id[] ids = new PhysicalMachine.Id[pms.length];
    for(int i = 0; i < ids.length; i++){
      ids[i] = new PhysicalMachine.Id(pms[i].getId());
    }
    return ids;
  }
  
  private static SensorActuator.Factory getSensorActuatorFactory(){
    // A missing property ends the JVM with status -1.
    String value = System.getProperty(PROPERTY_DEMOSENSORACTUATORFACTORY);
    if(value == null) {
      System.err.println("ERROR: property '" + PROPERTY_DEMOSENSORACTUATORFACTORY +"' not set");
      System.exit(-1);
    }
    try {
      // Needs a public no-argument constructor. Any failure, including a class that does not
      // implement the factory interface, is caught and ends the JVM.
      return (SensorActuator.Factory)Class.forName(value).newInstance();
    } catch (Exception e) {
      System.err.println("ERROR: unable to instantiate factory '"+value+"'");
      e.printStackTrace();
      System.exit(-1);
    }
    // Not reached after System.exit, but it satisfies the compiler's demand for a return or throw.
    throw new IllegalStateException();
  }
  
  /**
   * The main method.
   */
  public static void main(String[] args) {
    try {
      // The first argument, when given, must parse as an integer, and is used only in output file
      // names; the full argument array also goes to the factory.
      int demoIndex = (args.length > 0)  ? Integer.parseInt(args[0]) : 1; 
      SensorActuator.Factory factory = getSensorActuatorFactory();
      SensorActuator dsa = factory.getInstance(args);
      // The one SensorActuator object serves as both actuator and sensor.
      PlacementMigrationDemo demo = new PlacementMigrationDemo(dsa, dsa);
      Trace trace = demo.run();
      trace.dumpCSV("demo"+demoIndex);
      System.out.println("done, configuration files stored in data/demo"+demoIndex+"_XX.csv");
    } catch (Exception e){ 
      e.printStackTrace();
    }
  }
}
