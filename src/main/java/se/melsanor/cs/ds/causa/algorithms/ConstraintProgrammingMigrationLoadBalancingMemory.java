package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jacop.constraints.Constraint;
import org.jacop.constraints.binpacking.Binpacking;
import org.jacop.core.Domain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.search.CreditCalculator;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainMin;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * This class implements a variation of the CP migration algorithm with a focus on RAM load balancing.
 * It works by first attempting to pinpoint which PMs are underutilized, and which PMs that are overutilized based on RAM.
 * It then performs CP (with bin packing) to see if it is possible to migrate VMs
 * away from overutilized PMs to underutilized ones, to improve the RAM pack.
 */
public class ConstraintProgrammingMigrationLoadBalancingMemory extends AbstractIterativeOptimizationAlgorithm {

    private Store store;

    public ConstraintProgrammingMigrationLoadBalancingMemory(GlobalCostFunction configurationCostFunction){
        super(configurationCostFunction, new IterationLimitTerminator.Factory(1));
    }

    public ConstraintProgrammingMigrationLoadBalancingMemory(GlobalCostFunction configurationCostFunction,
                                                             Terminator.Factory terminatorFactory){
        super(configurationCostFunction, terminatorFactory);
    }

    @SuppressWarnings("unchecked")
    public OptimizationPlan[] getMigrationPermutationsLB(
            DataCenter datacenter,
            DataCenter.Configuration configuration,
            int maxNoMigrations,
            Integer timeout){

        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

        int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
        int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);
        int assignedRAM = VirtualMachine.getRAM(vms);
        int totalRAM = PhysicalMachine.getRAM(pms);
        int no_pms = pms.length;
        int no_vms = vms.length;
        // Both averages divide by a total over all PMs, so an empty datacenter or zero total RAM
        // gives NaN here and every threshold below becomes NaN, leaving no PM over- or
        // underutilized.
        double avgCPUCoresAllocation = ((double)assignedCPUCores/(double)totalCPUCores);
        double avgRAMAllocation = ((double)assignedRAM/(double)totalRAM);
        System.out.println("avgCPUCoresAllocation = "+avgCPUCoresAllocation);
        System.out.println("avgRAMAllocation = "+avgRAMAllocation);


        double stDevRAMUtil = 0;

        for(int i=0;i<no_pms;i++) {
            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
            int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
            int pmTotalRAM = pms[i].getRAM();
            double ramUtil = (double)pmRAMUtilization/(double)pmTotalRAM;
            // Each PM's RAM ratio is compared with the datacenter-wide ratio, not with the mean of
            // per-PM ratios; e.g. ratios 0.2 and 0.8 with average 0.5 add 0.09 each.
            stDevRAMUtil += Math.pow(ramUtil-avgRAMAllocation,2); //Added up to calculate standard deviation later
        }
        // Population standard deviation over all PMs; with the example above, sqrt(0.18/2) = 0.3.
        stDevRAMUtil = Math.sqrt(stDevRAMUtil/pms.length);
        System.out.println("stDevRAMUtil = "+stDevRAMUtil);

        // With average 0.5 and deviation 0.3 the bands are above 0.8 and below 0.2.
        double overutilizedThreshold = avgRAMAllocation + stDevRAMUtil;
        double underutilizedThreshold = avgRAMAllocation - stDevRAMUtil;

        // The loop runs at most eleven times (attempts 0 through 10) and then gives up with null,
        // which the caller treats as "stop iterating".
        int attempts = 0;
        //Raise the underutilized threshold towards the average until more than one underutilized PM is found
        do {

            Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<PhysicalMachine.Id>();
            Set<PhysicalMachine.Id> underutilizedPMs = new HashSet<PhysicalMachine.Id>();

            for(int i=0; i<no_pms ; i++) {
                VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
                int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
                // CPU is only used to keep busy PMs out of the underutilized set; it never makes a
                // PM overutilized.
                double cpuUtil = pms[i].getCPUCoreUtilizationRatio(vmsOnPm);
                double ramUtil = (double) pmRAMUtilization / (double) pms[i].getRAM();
                if (ramUtil > overutilizedThreshold) {
                    overutilizedPMs.add(pms[i].getId());
                } else if (ramUtil < underutilizedThreshold) { //Only underutilized if CPU util is not above 0.9 as well
                    if(!(cpuUtil>0.9)) {
                        underutilizedPMs.add(pms[i].getId());
                    }
                }
            }
            // At least two underutilized PMs are required before a CP model is built; otherwise
            // the lower threshold is moved and the classification is redone.
            if(underutilizedPMs.size() > 1) {

                System.out.println("Overutilized PMs (>"+overutilizedThreshold+"): "+overutilizedPMs.toString());
                System.out.println("Underutilized PMs(<"+underutilizedThreshold+"): "+underutilizedPMs.toString());

                // A fresh store per attempt, so variables and constraints from an earlier model
                // never leak into this one.
                store = new Store();

                IntVar[] pms_cpu = new IntVar[no_pms];
                IntVar[] pms_mem = new IntVar[no_pms];

                HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id,Integer>();
                PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

                // Starts with an empty domain and receives one value per underutilized PM below;
                // VMs on overutilized hosts get this set as extra destinations.
                IntVar underutilizedPMsDomain = new IntVar(store,"underutilizedPMsDomain");

                //Get the sizes and allocation of each physical machine in the DataCenter

                //Map the allocation value onto an integer, using the map pmsMap
                for(int i = 0; i < no_pms; i++){
                    int noCPUCores = pms[i].getNrCPUCores();
                    int totalMemory = pms[i].getRAM();

                    VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
                    int allocatedMemory = PhysicalMachine.getRAMUtilization(vmsOnPm);

                    pmsMap.put(pms[i].getId(),i); //Introducing mapping between PM IDs and integers to re-map later
                    pmIds[i] = pms[i].getId();

                    // Each PM's RAM capacity in the model is capped at the overutilized band, e.g.
                    // 64 GB units at threshold 0.8 gives ceil(51.2) = 52, so no solution pushes a
                    // PM above the band.
                    int maxRAM = (int)Math.ceil(totalMemory*overutilizedThreshold);
                    int minRAM = (int)Math.floor(totalMemory*underutilizedThreshold);


                    //Initialize the arrays of IntVars for the constraint method
                    pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, noCPUCores); //set CPU max to physical core count
                    // The lower bound is kept at or below the current allocation, so a PM that
                    // already sits below minRAM can still hold what it has; otherwise its load
                    // could be forced up.
                    if(minRAM < allocatedMemory) {
                        pms_mem[i] = new IntVar(store, "pm_mem" + i, minRAM, maxRAM);
                    } else {
                        pms_mem[i] = new IntVar(store, "pm_mem" + i, allocatedMemory, maxRAM); //in case minRAM is not below allocated RAM, use allocated RAM as lower bound
                    }
                    int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
                    double ramUtil = (double)pmRAMUtilization/(double)pms[i].getRAM();
                    // Unlike the classification loop, this check ignores the CPU limit of 0.9, so
                    // a PM with high CPU but low RAM can still be a migration target.
                    if(ramUtil < underutilizedThreshold){
                        underutilizedPMsDomain.addDom(i,i);  //Make a domain containing the integer representation of
                        //the underutilized PMs.
                    }
                }


                //Get the CPUCore and RAM requirement of each virtual machine in the DataCenter
                int[] vms_cpu = new int[no_vms];
                int[] vms_mem = new int[no_vms];
                VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
                for(int i = 0; i < no_vms; i++){
                    vms_cpu[i] = vms[i].getNrCPUCores();
                    vms_mem[i] = vms[i].getRAM();
                    vmIds[i] = vms[i].getId();
                }

                int freezed = 0;
                IntVar[] allocation = new IntVar[no_vms];
                for(int i = 0; i< no_vms; i++){
                    PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
                    PhysicalMachine host = null;
                    // Only the first host is used; a VM with no host would fail here, and vms
                    // holds only placed VMs.
                    host = potentialHosts[0];

                    int hostNumber = pmsMap.get(host.getId());
                    // Each VM starts fixed to its current host; only VMs on overutilized PMs get
                    // other values added, so all other VMs stay where they are.
                    allocation[i] = new IntVar(store, "vm"+i, hostNumber, hostNumber);
                    //The variable will be allowed to take on a value from the underutilized PM domain (the list of all underutilized PMs), or the value hostNumber (the PM already hosting the VM).
                    if(overutilizedPMs.contains(host.getId())) {
                        allocation[i].addDom(underutilizedPMsDomain.domain); //Set the other placeable PMs domain so that it contains all underutilized PMs
                    } else if(underutilizedPMs.contains(host.getId())){
                        freezed++;
                        //The VM is already placed on an underutilized PM and stays where it is.
                    } else {
                        freezed++;
                    }
                }

                System.out.println(freezed+" vms freezed");
                //Bin packing CPU and Mem
                Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu);
                Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem);

                store.impose(binPackingCpu);
                store.impose(binPackingMem);

                //Defines which PM each VM is originally allocated to.
                IntVar[] vms_initmap = new IntVar[no_vms];
                for(int i = 0; i< no_vms; i++){
                    PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
                    PhysicalMachine host = null;
                    // Only VMs with exactly one host get an initial mapping; a VM left null here
                    // would throw when plans are built below.
                    if(potentialHosts.length == 1){
                        host = potentialHosts[0];
                        int hostNumber = pmsMap.get(host.getId());
                        vms_initmap[i] = new IntVar(store, "init_vm"+i, hostNumber, hostNumber);
                    }
                }

                //Select choice point
                SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null,
                        new IndomainMin<IntVar>());

                int credits = 2048;
                int backtracks = 1000;
                int maxDepth = 10000;
                // The credit calculator bounds the search so that exploring all solutions stays
                // tractable as the number of movable VMs grows.
                CreditCalculator<IntVar> credit = new CreditCalculator<IntVar>(credits, backtracks, maxDepth);

                // Depth-first search limited by the credit calculator
                Search<IntVar> label = new DepthFirstSearch<IntVar>();

                label.setConsistencyListener(credit);
                label.setExitChildListener(credit);
                label.setTimeOutListener(credit);

                // Every solution is recorded, each becoming a candidate plan; selectPlan later
                // picks among them by cost.
                label.getSolutionListener().searchAll(true);
                label.getSolutionListener().recordSolutions(true);

                // The time-out is one second, so large models may return only part of the solution
                // space.
                label.setTimeOut(1);
                label.labeling(store, select);

                ArrayList<OptimizationPlan> list = new ArrayList<OptimizationPlan>();
                //Constructing the OptimizationPlan from each recorded solution:
                for(int i=1;i<=label.getSolutionListener().solutionsNo();i++){
                    OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
                    for(int j=0; j<no_vms; j++){
                        PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
                        Domain domain = label.getSolution(i)[j];
                        // Each labeled variable is a singleton, so the first value of its domain
                        // is the chosen PM.
                        int pmNo = domain.valueEnumeration().nextElement();
                        PhysicalMachine.Id destination = pmIds[pmNo];
                        VirtualMachine.Id vm = vmIds[j];
                        // Only VMs whose destination differs from their source become migrations,
                        // so a solution that moves nothing yields an empty plan.
                        if(!source.getValue().equals(destination.getValue())) {
                            OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
                            builder.add(migration);
                        }
                    }
                    OptimizationPlan plan = builder.constructOptimizationPlan();
                    list.add(plan);
                }
                return list.toArray(new OptimizationPlan[list.size()]);
            }
            // Halves the gap to the average each attempt, e.g. 0.2 toward 0.5 gives 0.35, then
            // 0.425, admitting more PMs as underutilized.
            underutilizedThreshold = (underutilizedThreshold+ avgRAMAllocation)/2;
            attempts++;
        }while(attempts <= 10 );

        return null;
    }

    private OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration,
        OptimizationPlan[] plans) {

        OptimizationPlan candidatePlan = null;
        // The current configuration's cost is the baseline, so only plans that strictly lower it
        // are chosen; null means none improved.
        double minScore = configurationCostFunction.getCost(datacenter, configuration);

        for (OptimizationPlan plan : plans) {
            DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
            double candidateScore = configurationCostFunction.getCost(datacenter, planConfiguration);

            if (candidateScore < minScore) {
            candidatePlan = plan;
            minScore = candidateScore;
            }
        }
        return candidatePlan;
    }

    @Override
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {
        Terminator terminator = terminatorFactory.getInstance();
        ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();
        DataCenter.Configuration iterationConfiguration = configuration;

        // Each iteration enacts the chosen plan and re-plans from the result, so later plans build
        // on earlier moves before all are merged.
        while (!terminator.terminate()) {
            int maxNoMigrations = 1;
            Integer timeout = null;
            OptimizationPlan[] plans = getMigrationPermutationsLB(datacenter, iterationConfiguration, maxNoMigrations, timeout);
            if (plans == null) {
                break;
            }

            OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
            if (plan == null) {
                break;
            }
            planList.add(plan);

            DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(iterationConfiguration, plan);
            iterationConfiguration = planConfiguration;
        }

        OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
        return OptimizationPlan.merge(plans);
    }

}
