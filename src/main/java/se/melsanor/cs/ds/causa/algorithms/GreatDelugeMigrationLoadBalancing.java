/*
 * Balances load by repeatedly moving one virtual machine from the physical machine with the
 * highest RAM utilization to the one with the lowest, under a great-deluge acceptance rule.
 * getOptimizationPlan runs a fixed 100 steps. Each step calls greatDelugeStep, which proposes at
 * most one migration and accepts it if the score from getEvaluationFunctionLoadBalancingMin does
 * not rise, or stays under a threshold that shrinks every step. Accepted migrations pile up in one
 * builder and are enacted on the running configuration. The fields storedBestPlan and
 * builderBestPlan hold the best snapshot; they are reset at the start of each call and are shared
 * by all calls on one instance.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class GreatDelugeMigrationLoadBalancing extends AbstractIterativeOptimizationAlgorithm {
	
	// The value used to balance Mem and CPU utilization 
	// alpha = 1 -> Only memory
	// alpha = 0 -> Only CPU
	// alpha = 0.5 -> Equal balance
	double alpha = 1;
	
	// Best Plan Stored 
	OptimizationPlan storedBestPlan;
	
	// Best Plan Builder 
	OptimizationPlan.Builder builderBestPlan;


    /**
     * Passes the cost function to the base class together with an IterationLimitTerminator factory
     * built with 1.
     */
    public GreatDelugeMigrationLoadBalancing(final GlobalCostFunction configurationCostFunction) {
        super(configurationCostFunction, new IterationLimitTerminator.Factory(1));
    }

    public GreatDelugeMigrationLoadBalancing(final GlobalCostFunction configurationCostFunction, final Terminator.Factory terminatorFactory) {
        super(configurationCostFunction, terminatorFactory);
    }


    /**
     * Returns the best sequence of accepted migrations seen, judged by the load-balancing score.
     * The best is recorded after each accepted move, so the result is a leading part of the
     * accepted sequence, or empty when no move lowered the score. Progress is printed to standard
     * output.
     */
    @Override
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {
    	
    	OptimizationPlan workingPlan = null;
        // Collects every accepted migration across iterations, so each plan built from it holds
        // the whole sequence so far, in acceptance order.
        OptimizationPlan.Builder builderWorkingPlan = new OptimizationPlan.Builder();
        OptimizationPlan.Migration migrationSuggested = null;
    	
        // Get the current configuration physical machine set. 
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        
        // Number of iterations
        int its = 100;
        
        // Eval the current solution
        double currentEval = getEvaluationFunctionLoadBalancingMin(pms, alpha, datacenter,configuration);
        
        // Kept only for the improvement figure printed at the end.
        double initialEval = currentEval;
        
        System.out.println("Initial Eval: " + currentEval);
        
        // Lowest score seen so far; a new best is recorded only on a strict decrease.
        double bestEval = currentEval;
        
        // Clears the best-plan state left by a previous call; with builderBestPlan null, a run
        // that never improves returns an empty plan.
        storedBestPlan = workingPlan;
        builderBestPlan = null;
        
        // Arbitrary threshold set 10% above the current evaluation
        double threshold = currentEval * 1.1;

        // The threshold drops by the same amount every iteration, accepted or not, and reaches
        // zero after its iterations. Example: initial score 0.5 gives threshold 0.55 and decay
        // 0.0055, so after 50 iterations the threshold is 0.275.
        double decayRate = threshold / its;
        
           
        for(int i = 0;i < its;i++){
        	
        	// Scores the configuration as the previous iteration left it; greatDelugeStep compares
        	// its candidate against this value.
        	currentEval = getEvaluationFunctionLoadBalancingMin(pms, alpha, datacenter,configuration);
        	
        	// Null means no valid move was found, or the move failed both acceptance tests.
        	migrationSuggested = greatDelugeStep(pms, currentEval,threshold, datacenter,configuration);
        	
        	if(migrationSuggested != null){
        		builderWorkingPlan.add(migrationSuggested);
        		workingPlan = builderWorkingPlan.constructOptimizationPlan();
        		
        		// Decrease the threshold 
        		threshold = threshold-decayRate;
        		
        		// Enact the new migration on the current configuration
            	configuration = DataCenter.Configuration.enact(configuration, workingPlan);
            	
            	
            	
            	currentEval = getEvaluationFunctionLoadBalancingMin(pms, alpha, datacenter,configuration);
            	if(currentEval < bestEval){
            		bestEval = currentEval;
            		// The best plan is kept in its own builder, filled from the working plan's
            		// actions at this point.
            		builderBestPlan = new OptimizationPlan.Builder();
            		builderBestPlan.addAll(workingPlan.getActions());
            		
            		System.out.println("New best plan found!");
            	}
        	}else{
        		// Decrease the threshold 
        		threshold = threshold-decayRate;
        	}

        }
        
        OptimizationPlan finalPlan = null;
        currentEval = getEvaluationFunctionLoadBalancingMin(pms, alpha, datacenter,configuration);
        OptimizationPlan.Builder builderFinalPlan = new OptimizationPlan.Builder();
        if(currentEval < bestEval){
        	builderFinalPlan.addAll(workingPlan.getActions());
        }else{
        	// The reported final score is set to the best score, to match the plan returned below.
        	currentEval = bestEval;
        	// No improving plan found in this run -> empty final plan
        	if(builderBestPlan != null){
        		// Also kept in the field storedBestPlan after the call returns.
        		storedBestPlan = builderBestPlan.constructOptimizationPlan();
        		builderFinalPlan.addAll(storedBestPlan.getActions());
        	}
        }
        
        finalPlan = builderFinalPlan.constructOptimizationPlan();
        
        System.out.println("Initial Eval: " + initialEval);
        System.out.println("Final Eval: " + currentEval);
        // A positive value means the score dropped.
        System.out.println("Improvement: " + (initialEval-currentEval));
        

        
        return finalPlan;
    }
    
    
    
    
    /**
     * Proposes one migration, from the machine with the highest RAM utilization to the one with
     * the lowest. VMs on the source are tried in the order the datacenter returns them, and only
     * the first whose move passes validate is scored. The move is returned if that score is not
     * above eval, or not above threshold; otherwise null. pms must be non-empty, because pms[0]
     * seeds the scan.
     */
    private OptimizationPlan.Migration greatDelugeStep(final PhysicalMachine[] pms, 
    										final double eval, 
    										final double threshold, 
    										final DataCenter datacenter,
    										final DataCenter.Configuration configuration)
    {

    	OptimizationPlan.Migration migration = null;
    	
    	// Scan through the physical machines for the maximum and minimum mem utilization machines
        // Get the first physical machine
        final VirtualMachine[] vmsOnPm0 = datacenter.getVirtualMachines(pms[0].getId(), configuration);
        final double pm0MemoryUtil = pms[0].getRAMUtilizationRatio(vmsOnPm0);
        
        PhysicalMachine pmMemoryMin = pms[0];
        double pmMemoryMinUtil = pm0MemoryUtil;
        
        PhysicalMachine pmMemoryMax = pms[0];
        double pmMemoryMaxUtil = pm0MemoryUtil;
       
        // The scan visits pms[0] again. Strict comparisons keep the earliest machine on ties, and
        // because of the else-if a machine that sets a new maximum is not tested as a minimum. If
        // all utilizations are equal, source and destination are both pms[0].
        for(PhysicalMachine pm: pms){
        	VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pm.getId(), configuration);
        	if(pm.getRAMUtilizationRatio(vmsOnPm) > pmMemoryMaxUtil){
        		pmMemoryMax = pm;
        		pmMemoryMaxUtil = pm.getRAMUtilizationRatio(vmsOnPm);
        	}else if(pm.getRAMUtilizationRatio(vmsOnPm) < pmMemoryMinUtil){
        		pmMemoryMin = pm;
        		pmMemoryMinUtil = pm.getRAMUtilizationRatio(vmsOnPm);
        	}
        }
        
       
        
        // Placeholder; it is read only after a valid move has set it.
        double evaluationMemory = Double.MIN_VALUE;
        VirtualMachine[] vmsOnPmMemory = datacenter.getVirtualMachines(pmMemoryMax.getId(), configuration); 
        OptimizationPlan.Migration migrationMemory = null;
        VirtualMachine vmMemory = null;
        OptimizationPlan planMemory = null;
        boolean validConfFound = false;
        // Select the first vm whose migration gives a valid configuration
        for(VirtualMachine vm: vmsOnPmMemory){
        	// Migration and construct OptimizationPlan
        	migrationMemory = new OptimizationPlan.Migration(vm.getId(), pmMemoryMax.getId(), pmMemoryMin.getId());
    		OptimizationPlan.Builder builderMemory = new OptimizationPlan.Builder();
    		builderMemory.add(migrationMemory);
    		planMemory = builderMemory.constructOptimizationPlan();
            // Only this one migration is applied to the given configuration, so the move is tested
            // on its own.
            DataCenter.Configuration configMemory = DataCenter.Configuration.enact(configuration, planMemory);
            
            
            // Check the configuration validaty
            if(datacenter.validate(configMemory)){
            	// calc the new evaluation
            	evaluationMemory = getEvaluationFunctionLoadBalancingMin(pms,alpha,datacenter,configMemory);
            	vmMemory = vm;
            	validConfFound = true;
            	// Stops at the first valid VM, so later VMs on the source are never scored, even
            	// if they would score lower.
            	break;
            }
        }
        
        // If no VM on the source can move validly, null is returned and the caller only lowers the
        // threshold.
        if(validConfFound){
        	// If the migration to the PM with the least mem util results in a new global configuration 
        	// that gives an eval score not above the current eval score
        	if(evaluationMemory <= eval){
        		System.out.println("Migrate " + vmMemory.getId() + " from " + pmMemoryMax.getId() + " to " + pmMemoryMin.getId());
        		migration = migrationMemory;
        	}
        	// Else if the new configuration is below the current threshold then make the migration
        	else if(evaluationMemory <= threshold){
        		// Example: a current score of 0.60, a candidate of 0.62 and a threshold of 0.64
        		// accept the worse move; once the threshold falls below 0.62, the same move is
        		// rejected.
        		System.out.println("Migrate " + vmMemory.getId() + " from " + pmMemoryMax.getId() + " to " + pmMemoryMin.getId() + " [<THRESHOLD]");
        		migration = migrationMemory;
        	}
        }

	    return migration;
    }
    
    
    
    
    
    /**
     * Scores imbalance as the sum, over machines, of each utilization's absolute distance from the
     * mean, for CPU cores and RAM separately, mixed by alpha; lower means more even. Example with
     * alpha 1 and RAM ratios 0.8 and 0.2: the mean is 0.5, the deviations are 0.3 and 0.3, and the
     * score is 0.6.
     */
    public static double getEvaluationFunctionLoadBalancingMin(PhysicalMachine[] pms, double alpha, DataCenter datacenter, DataCenter.Configuration configuration){
    	// Get average cpu and memory load
        double totalCpuLoad = 0.0;
        double totalMemoryLoad = 0.0;
        for(PhysicalMachine pm: pms){
        	VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pm.getId(), configuration);
        	double cpuLoad = pm.getCPUCoreUtilizationRatio(vmsOnPm);
        	
        	totalCpuLoad = totalCpuLoad + cpuLoad;
        	
        	double memoryLoad = pm.getRAMUtilizationRatio(vmsOnPm);

            totalMemoryLoad = totalMemoryLoad + memoryLoad;
        }
        
        // With an empty pms both means are NaN, but the second loop then runs zero times and the
        // method returns 0.
        double meanCpuLoad = totalCpuLoad / pms.length;
        double meanMemoryLoad = totalMemoryLoad / pms.length;
        
        
        double totalCpuLoadDiff = 0.0;
        double totalMemoryLoadDiff = 0.0;
        
        // A second pass is needed because each deviation depends on the means from the first pass.
        for(PhysicalMachine pm: pms){
        	VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pm.getId(), configuration);
        	double cpuLoad = pm.getCPUCoreUtilizationRatio(vmsOnPm);
        	
        	totalCpuLoadDiff = totalCpuLoadDiff + Math.abs(cpuLoad-meanCpuLoad);
        	
        	double memoryLoad = pm.getRAMUtilizationRatio(vmsOnPm);

            totalMemoryLoadDiff = totalMemoryLoadDiff + Math.abs(memoryLoad-meanMemoryLoad);
        }
        
        // alpha 0 counts CPU only and alpha 1 counts RAM only; values in between blend the two
        // linearly.
        return ((1-alpha) * totalCpuLoadDiff) + (alpha * totalMemoryLoadDiff);
    }

 

}
