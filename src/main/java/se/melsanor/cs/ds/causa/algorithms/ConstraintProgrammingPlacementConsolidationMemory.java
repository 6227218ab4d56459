/*
 * Places unplaced virtual machines onto physical machines by solving a constraint bin-packing
 * model with JaCoP over CPU cores and RAM. The VMs are placed in batches. getOptimizationPlan
 * splits them into chunks and calls getPartialOptimizationPlan for each chunk. It enacts each
 * partial plan into the configuration before the next chunk, so later batches see earlier
 * placements as hosted load. Each partial call builds a fresh store, collects every solution the
 * search records, and selectPlan keeps the one with the lowest global cost.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jacop.constraints.Constraint;
import org.jacop.constraints.binpacking.Binpacking;
import org.jacop.core.Domain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.core.Var;
import org.jacop.search.CreditCalculator;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainRandom;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ConstraintProgrammingPlacementConsolidationMemory implements OptimizationAlgorithm {

    private final Machine.Selector selector;
    private final LocalCostFunction costFunction;
    private final GlobalCostFunction configurationCostFunction;

    /**
     * Replaced by a new Store on every getPartialOptimizationPlan call, so it only holds the model
     * of the latest batch.
     */
    private Store store ;

    /**
     * Batch size used to slice the unplaced VMs; it must be positive for the batch arithmetic
     * below.
     */
    private final int NUMBER_OF_PLACEMENTS_IN_ITERATION;



    public ConstraintProgrammingPlacementConsolidationMemory(Machine.Selector selector,
                                                       LocalCostFunction costFunction,
                                                       GlobalCostFunction configurationCostFunction,
                                                       int nrPlacementPerStep
    ) {
        this.selector = selector;
        this.costFunction = costFunction;
        this.configurationCostFunction = configurationCostFunction;
        this.NUMBER_OF_PLACEMENTS_IN_ITERATION = nrPlacementPerStep;
    }

    @Override
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration){
        VirtualMachine[] all_vms_to_place =datacenter.getUnplacedVirtualMachines(configuration);
        OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
        // Ceiling division: for example, 10 VMs with a batch size of 4 gives ceil(2.5) = 3
        // batches, covering ranges [0,4), [4,8) and [8,10).
        int noIterations = (int) Math.ceil((double) all_vms_to_place.length/NUMBER_OF_PLACEMENTS_IN_ITERATION);
        for (int i = 0; i< noIterations; i++){
            int firstVM = i *NUMBER_OF_PLACEMENTS_IN_ITERATION;
            int lastVM;
            // A full batch is taken while more than one batch remains; otherwise the batch runs to
            // the end of the array.
            if (all_vms_to_place.length - firstVM> NUMBER_OF_PLACEMENTS_IN_ITERATION)
                lastVM = firstVM + NUMBER_OF_PLACEMENTS_IN_ITERATION;
            else
                lastVM = all_vms_to_place.length;
            VirtualMachine[] vms_to_place = Arrays.copyOfRange(all_vms_to_place, firstVM, lastVM);
            OptimizationPlan partialPlan = getPartialOptimizationPlan(datacenter, configuration, vms_to_place);
            builder.addAll(partialPlan.getActions());
            // The configuration is advanced so the next batch treats these VMs as hosted and
            // fixed, with their capacity already used.
            configuration = DataCenter.Configuration.enact(configuration, partialPlan);
        }
        OptimizationPlan plan = builder.constructOptimizationPlan();
        return plan;
    }


    public OptimizationPlan getPartialOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration, VirtualMachine[] vms_to_place) {


        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        // Placed, non-migrating VMs become fixed items in the model, so their load counts against
        // their current hosts.
        VirtualMachine[] hosted_vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

        // An empty batch returns before any store or search work is done.
        if (vms_to_place.length < 1) {
            return OptimizationPlan.EMPTY;
        }
        int assignedCPUCores = VirtualMachine.getNrCPUCores(hosted_vms);
        int neededCPUCores = VirtualMachine.getNrCPUCores(vms_to_place);
        int assignedRAM = VirtualMachine.getRAM(hosted_vms);
        int neededRAM = VirtualMachine.getRAM(vms_to_place);
        int no_pms = pms.length;
        int no_vms = hosted_vms.length + vms_to_place.length;


        Set<PhysicalMachine.Id> overutilizedPMs = new HashSet();
        Set<PhysicalMachine.Id> targetPMs = new HashSet();
        Set<PhysicalMachine.Id> emptyPMs = new HashSet();
        int memoryCapacityOnTargetPMs = 0;
        int cpuCoresOnTargetPMs = 0;
        for (int i = 0; i < no_pms; i++) {
            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
            double cpuUtil = pms[i].getCPUCoreUtilizationRatio(vmsOnPm);
            double ramUtil = pms[i].getRAMUtilizationRatio(vmsOnPm);
            // A machine above 99% on either CPU or RAM counts as full, and its load is frozen
            // below.
            if (ramUtil > 0.99 || cpuUtil > 0.99)
                overutilizedPMs.add(pms[i].getId());
            else {
                // Non-full machines that host VMs are consolidation targets and their capacity is
                // summed. Non-full machines with no VMs are the empty ones.
                if (vmsOnPm.length > 0) {
                    targetPMs.add(pms[i].getId());
                    memoryCapacityOnTargetPMs += pms[i].getRAM();
                    cpuCoresOnTargetPMs += pms[i].getNrCPUCores();
                }
                else
                    emptyPMs.add(pms[i].getId());
            }

        }

        // Diagnostic output goes to standard output.
        System.out.println("Full PMs: " + overutilizedPMs.toString());
        System.out.println("Target PMs: " + targetPMs.toString());
        System.out.println("Empty PMs: " + emptyPMs.toString());
        System.out.println("Memory on target PMs: " + memoryCapacityOnTargetPMs);
        System.out.println("Memory needed: " + (assignedRAM + neededRAM));
        System.out.println("CPU on target PMs: " + cpuCoresOnTargetPMs);
        System.out.println("CPU needed: " + (assignedCPUCores + neededCPUCores));
        // Empty PMs are only opened when the already used PMs have less than twice the needed capacity
        boolean placeOnEmpty;
        // Example: target RAM 100 against hosted plus needed RAM of 40 gives 100 > 80. If the
        // cores also pass, empty machines stay closed. With a demand of 60, 100 <= 120 fails, so
        // empty machines are opened. Both resources must pass to keep them closed.
        if (memoryCapacityOnTargetPMs > 2 * (assignedRAM + neededRAM) &&
                cpuCoresOnTargetPMs > 2 * (assignedCPUCores + neededCPUCores))
            placeOnEmpty = false;
        else
            placeOnEmpty = true;
        System.out.println("placeOnEmpty: " + placeOnEmpty);

        store = new Store();


        // Per-machine load variables for Binpacking. Each domain bounds the total size of the VMs
        // that may be assigned to that machine.
        IntVar[] pms_cpu = new IntVar[no_pms];
        IntVar[] pms_mem = new IntVar[no_pms];
        HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id, Integer>();

        PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

        // Created with empty domains and used only as sets of machine indices. Later they are
        // copied into the allocation domains.
        IntVar targetPMsDomain = new IntVar(store, "targetPMsDomain");
        IntVar emptyPMsDomain = new IntVar(store, "emptyPMsDomain");

        for (int i = 0; i < no_pms; i++) {
            int noCPUCores = pms[i].getNrCPUCores();
            int totalMemory = pms[i].getRAM();

            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
            int allocatedMemory = PhysicalMachine.getRAMUtilization(vmsOnPm);
            int allocatedCPU = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
            pmIds[i] = pms[i].getId();
            pmsMap.put(pms[i].getId(), i);

            if (targetPMs.contains(pmIds[i])) {
                // The load is bounded below by the current allocation because the frozen hosted
                // VMs already sit there, and bounded above by capacity.
                pms_cpu[i] = new IntVar(store, "pms_cpu" + i, allocatedCPU, noCPUCores);
                pms_mem[i] = new IntVar(store, "pm_mem" + i, allocatedMemory, totalMemory);
                targetPMsDomain.addDom(i,i);
            }
            else {
                if (overutilizedPMs.contains(pmIds[i])) {
                    // The load is pinned to its current value, so no extra VM can be packed here.
                    // These indices are also left out of the new VMs' domains.
                    pms_cpu[i] = new IntVar(store, "pms_cpu" + i, allocatedCPU, allocatedCPU);
                    pms_mem[i] = new IntVar(store, "pm_mem" + i, allocatedMemory, allocatedMemory);
                } else {
                    if (emptyPMs.contains(pmIds[i])) {
                        emptyPMsDomain.addDom(i, i);
                        // With placeOnEmpty off, an empty machine's load is fixed at 0, which
                        // rules it out as a host.
                        if (placeOnEmpty) {
                            pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0, noCPUCores);
                            pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, totalMemory);
                        } else {
                            pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0, 0);
                            pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, 0);
                        }
                    }
                }
            }
        }

        // Item sizes list hosted VMs first and batch VMs after them, matching the index order of
        // vmIds and allocation.
        int[] vms_cpu = new int[no_vms];
        int[] vms_mem = new int[no_vms];
        VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
        for (int i = 0; i < hosted_vms.length; i++) {
            vms_cpu[i] = hosted_vms[i].getNrCPUCores();
            vms_mem[i] = hosted_vms[i].getRAM();
            vmIds[i] = hosted_vms[i].getId();
        }

        for (int i = 0; i < vms_to_place.length; i++) {
            vms_cpu[hosted_vms.length+i] = vms_to_place[i].getNrCPUCores();
            vms_mem[hosted_vms.length+i] = vms_to_place[i].getRAM();
            vmIds[hosted_vms.length+i] = vms_to_place[i].getId();
        }

        // Already hosted VMs are fixed to their current host
        int freezed = 0;
        IntVar[] allocation = new IntVar[no_vms];
        for (int i = 0; i < hosted_vms.length; i++) {
            // The first host reported for the VM is used. pmsMap turns its id into the bin index.
            PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(hosted_vms[i], configuration);
            PhysicalMachine host = null;
            host = potentialHosts[0];

            int hostNumber = pmsMap.get(host.getId());
            // A singleton domain freezes the VM on its current host.
            allocation[i] = new IntVar(store, "vm" + i, hostNumber, hostNumber);
            freezed++;
        }
        System.out.println(freezed + " vms freezed");

        // Example: targets {0,2} and empty {3} with placeOnEmpty set give each new VM the domain
        // {0,2,3}. Without placeOnEmpty the domain is {0,2}.
        for (int i = hosted_vms.length; i< no_vms; i++){
            allocation[i] = new IntVar(store, "vm" + i);
            allocation[i].addDom(targetPMsDomain.domain);
            if (placeOnEmpty)
                allocation[i].addDom(emptyPMsDomain.domain);
        }


        // Both constraints share the same allocation array, so one assignment must satisfy both
        // CPU and memory capacity.
        Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu);
        Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem);
        store.impose(binPackingCpu);
        store.impose(binPackingMem);
        // A null comparator leaves the variable order as given. IndomainRandom picks values at
        // random, so recorded solutions can differ between runs.
        SelectChoicePoint<IntVar> select = new SimpleSelect(allocation,
                null,
                new IndomainRandom());

        int credits = 2048;
        int backtracks = 1000;
        int maxDepth = 1000;
        // Credit search bounds the exploration by a budget of credits, a number of backtracks, and
        // a maximum depth. This keeps the all-solutions search finite in practice.
        CreditCalculator<IntVar> credit = new CreditCalculator<>(credits, backtracks, maxDepth);


        Search<IntVar> label = new DepthFirstSearch();
        label.setConsistencyListener(credit);
        label.setExitChildListener(credit);
        label.setTimeOutListener(credit);
        // Every solution found within the credit limits is kept so that selectPlan can compare
        // them.
        label.getSolutionListener().searchAll(true);
        label.getSolutionListener().recordSolutions(true);

        boolean result = label.labeling(store, select);
        // With no feasible placement the batch yields no actions. The caller enacts the empty plan
        // and moves on to the next batch.
        if (result == false)
            return OptimizationPlan.EMPTY;

        ArrayList<OptimizationPlan> list = new ArrayList<>();
        // Recorded solutions are indexed from 1. Each one is an array of allocation domains in
        // allocation order, so index j lines up with vmIds. Only the batch VMs are turned into
        // placements.
        for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
            OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
            for (int j = hosted_vms.length; j < no_vms; j++) {
                Domain domain = label.getSolution(i)[j];
                // After labeling, each domain holds a single value, which is the bin index of the
                // chosen machine.
                int pmNo = domain.valueEnumeration().nextElement();
                PhysicalMachine.Id destination = pmIds[pmNo];
                VirtualMachine.Id vm = vmIds[j];
                OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm, destination);
                builder.add(placement);
            }
            OptimizationPlan plan = builder.constructOptimizationPlan();
            list.add(plan);

        }

        return selectPlan(datacenter, configuration, list.toArray(new OptimizationPlan[list.size()]));
    }

    /**
     * Enacts each candidate plan on the given configuration and scores the result with the global
     * cost function. Only a strictly lower score replaces the current pick, so the earliest of
     * equally scored plans wins. It returns null if no plan scores below Double.MAX_VALUE.
     */
    private OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration, OptimizationPlan[] plans){
        OptimizationPlan candidatePlan = null;
        double minScore = Double.MAX_VALUE;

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
}
