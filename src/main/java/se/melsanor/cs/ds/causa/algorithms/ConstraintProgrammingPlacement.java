package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.HashMap;

import org.jacop.constraints.Constraint;
import org.jacop.constraints.binpacking.Binpacking;
import org.jacop.core.Domain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainRandom;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ConstraintProgrammingPlacement implements OptimizationAlgorithm {

    private final Machine.Selector selector;
    private final LocalCostFunction costFunction;

    //Introducing a cost function that spreads out CPU core load across PMs rather than packing them tightly
    final LocalCostFunction costLBCPUCores = LoadBalancingCPUCoreLocalCostFunction.SINGLETON;
    private GlobalCostFunction configurationCostFunction = LoadBalancingGlobalCostFunction.getInstance(costLBCPUCores);

    private Store store;
    private long startTime;
    private long stopTime;

    public ConstraintProgrammingPlacement(Machine.Selector selector,
                                         LocalCostFunction costFunction){
        this.selector = selector;
        this.costFunction = costFunction;
    }

    @Override
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration){

        // The search is limited to three seconds; only solutions found in that time are ranked.
        Integer timeout = 3;


        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        VirtualMachine[] new_vms = datacenter.getUnplacedVirtualMachines(configuration);
        int no_pms = pms.length;
        int no_new_vms = new_vms.length;

        //If there are no VMs to place, do nothing
        if(no_new_vms < 1){
            return OptimizationPlan.EMPTY;
        }

        //Defining constraint variables
        store = new Store();

        IntVar[] pms_cpu = new IntVar[no_pms];
        IntVar[] pms_mem = new IntVar[no_pms];
        int pms_cpu_int[] = new int[no_pms]; //Redundant in this version
        int pms_mem_int[] = new int[no_pms]; //Redundant in this version
        IntVar[] availableCpus = new IntVar[no_pms];
        IntVar[] availableMem = new IntVar[no_pms];
        HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id,Integer>();
        PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

        //Map the allocation value onto an integer, using the map pmsMap
        for(int i = 0; i < no_pms; i++){
            //Get the sizes and allocation of each physical machine in the DataCenter
            VirtualMachine.Id[] hostedVmsIds = configuration.getVirtualMachines(pms[i].getId());
            VirtualMachine[] hostedVms = new VirtualMachine[hostedVmsIds.length];
            for(int j = 0; j < hostedVmsIds.length; j++){
                hostedVms[j] = datacenter.getVirtualMachine(hostedVmsIds[j]);
            }
            // Capacities in the model are what remains free after hosted VMs, so new VMs are
            // packed only into spare cores and memory.
            int noCPUCores = pms[i].getNrCPUCores() - VirtualMachine.getNrCPUCores(hostedVms);
            int memory = pms[i].getRAM() - VirtualMachine.getRAM(hostedVms);

            pmsMap.put(pms[i].getId(),i);
            pmIds[i] = pms[i].getId();

            pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, noCPUCores); //set CPU max to the free core count of the PM
            pms_mem[i] = new IntVar(store, "pm_mem"+i, 0, memory); //set memory max to the free memory of the PM
            pms_cpu_int[i] = noCPUCores;
            pms_mem_int[i] = memory;
            availableCpus[i] = new IntVar(store, "cpu_available" + i, noCPUCores, noCPUCores);
            availableMem[i] = new IntVar(store, "mem_available" + i, memory, memory);
       }

        //Get the CPUCore and RAM requirement of each virtual machine in the DataCenter
        int[] vms_cpu = new int[no_new_vms];
        int[] vms_mem = new int[no_new_vms];
        VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_new_vms];
        for(int i = 0; i < no_new_vms; i++){
            vms_cpu[i] = new_vms[i].getNrCPUCores();
            vms_mem[i] = new_vms[i].getRAM();
            vmIds[i] = new_vms[i].getId();
        }

        //This is the basic problem.
        IntVar[] allocation = new IntVar[no_new_vms];
        for(int i = 0; i< no_new_vms; i++){
            // The domain runs from 0 to no_pms inclusive, one beyond the last PM index; a value in
            // that slot would index past pmIds when plans are built.
            allocation[i] = new IntVar(store, "vm"+i, 0, no_pms);
        }

        //Bin packing CPU and Mem
        Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu);
        Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem);

        store.impose(binPackingCpu);
        store.impose(binPackingMem);

        boolean Result = store.consistency();
        System.out.println(binPackingCpu);
        System.out.println(binPackingMem);
        System.out.println("\nIntVar store size: " + store.size() + "\nNumber of constraints: " + store.numberConstraints());

        //Label loop
        Search<IntVar> label = new DepthFirstSearch<IntVar>();
        //Set up the SelectChoicePoint
        SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null,
                new IndomainRandom<IntVar>());

        // With searchAll and recordSolutions each full assignment is kept and turned into a
        // placement plan below.
        label.setAssignSolution(true);
        label.setPrintInfo(true);

        // set timeout
        if (timeout != null) {
            label.setTimeOut(timeout.intValue());
        }

        label.getSolutionListener().searchAll(true);
        label.getSolutionListener().recordSolutions(true);

        Result = label.labeling(store, select);

        stopTime = System.currentTimeMillis();
        // startTime is never set in this class, so it stays 0 and this difference is the raw
        // current time.
        long resultTime = stopTime - startTime;

        //Transform each recorded solution into an OptimizationPlan of placements
        ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();

        for(int i=1;i<=label.getSolutionListener().solutionsNo();i++){
            OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
            for(int j=0; j<no_new_vms; j++){
                Domain domain = label.getSolution(i)[j];
                int pmNo = domain.valueEnumeration().nextElement();
                PhysicalMachine.Id destination = pmIds[pmNo];
                VirtualMachine.Id vm = vmIds[j];
                OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm, destination);
                builder.add(placement);
            }
            OptimizationPlan plan = builder.constructOptimizationPlan();
            planList.add(plan);
        }

        //Select the best solution out of all different solutions!
        OptimizationPlan plan = selectPlan(datacenter, configuration, planList.toArray(new OptimizationPlan[planList.size()]));

        return plan;
    }

    private OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration,
                                        OptimizationPlan[] plans) {

        // Every placement raises the cost, so the plans are compared with each other only; with no
        // solutions the plan is empty.
        OptimizationPlan candidatePlan = (plans.length > 0) ? plans[0] : OptimizationPlan.EMPTY;
        // Cost spreads CPU core load across PMs, so among feasible placements the most even one
        // wins.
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
