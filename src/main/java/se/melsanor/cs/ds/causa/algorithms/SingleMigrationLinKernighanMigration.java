package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Iterative local search that applies one single-VM migration per iteration, always taking the
 * candidate that lowers global cost the most, and stops when no candidate improves cost or the
 * terminator fires. The double, split and shift generators are public but are not used by
 * getOptimizationPlan.
 */
public class SingleMigrationLinKernighanMigration
        extends AbstractIterativeOptimizationAlgorithm {
    /**
     * With a one-iteration terminator factory, at most one migration is selected unless a
     * different factory is passed in.
     */
    public SingleMigrationLinKernighanMigration(
            GlobalCostFunction configurationCostFunction) {
        super(
                configurationCostFunction,
                new IterationLimitTerminator.Factory(1)
        );
    }
    
    public SingleMigrationLinKernighanMigration(
            GlobalCostFunction configurationCostFunction,
            Terminator.Factory terminatorFactory) {
        super(configurationCostFunction, terminatorFactory);
    }
    
    /**
     * The cost is compared only on the subset of machines the plan touches, so each check stays
     * cheaper than a full cost evaluation. Plans whose result fails datacenter validation are
     * rejected before any cost is computed.
     */
    private boolean isLocalImprovement(
            DataCenter datacenter,
            DataCenter.Configuration configuration,
            OptimizationPlan plan) {
        // Retrieve only physical machines and corresponding virtual machines
        // that are affected by plan
        final DataCenter.Configuration subsetConfiguration =
                configuration.getAffectedSubset(plan);
        // Enact plan on affected subset
        final DataCenter.Configuration planConfiguration =
                DataCenter.Configuration.enact(subsetConfiguration, plan);
        
        // An invalid enacted subset never counts as an improvement, however low its cost would be.
        if (!datacenter.validate(planConfiguration)) {
            return false;
        }
        
        // Calculate cost function on affected subset before plan and after
        // plan
        final double configurationCost =
                configurationCostFunction.getCost(
                        datacenter,
                        subsetConfiguration
                );
        // Strict less-than: a plan that leaves the local cost unchanged is not kept, so equal-cost
        // moves cannot be chosen repeatedly.
        final double candidateCost =
                configurationCostFunction.getCost(datacenter, planConfiguration);
        
        // Improvement?
        return candidateCost < configurationCost;
    }
    
    /**
     * Enumerates every move of one non-migrating VM to any other PM that can host it, keeping only
     * locally improving plans. With P machines and V VMs in total, this performs at most V*(P-1)
     * local evaluations. The result is empty when nothing improves.
     */
    public OptimizationPlan[] getSingleMigrationPermutations(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Get all physical machines
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        
        // List of possible plans
        final ArrayList<OptimizationPlan> list = new ArrayList<>();
        
        // for each physical machine
        for (final PhysicalMachine pmA : pms) {
            // Retrieve id of physical machine A
            final PhysicalMachine.Id pmAId = pmA.getId();
            
            // Retrieve non-migrating virtual machines running on physical
            // machine A
            final VirtualMachine[] vms =
                    datacenter.getNonMigratingVirtualMachines(
                            pmAId,
                            configuration
                    );
            
            // for each virtual machine on physical machine A
            // (which have not been migrated already during plan evaluation)
            for (final VirtualMachine vmA : vms) {
                // Retrieve id of virtual machine A
                final VirtualMachine.Id vmAId = vmA.getId();
                
                // for each physical machine
                for (final PhysicalMachine pmB : pms) {
                    // retrieve id of physical machine B
                    final PhysicalMachine.Id pmBId = pmB.getId();
                    
                    // pmA == pmB
                    if (pmAId.equals(pmBId))
                        continue;
                    
                    // vmA fits on pmB alone?
                    if (!datacenter.canHost(pmBId, vmAId, configuration))
                        continue;
                    
                    // Generate plan for realizing this permutation
                    final OptimizationPlan.Migration migration =
                            new OptimizationPlan.Migration(vmAId, pmAId, pmBId);
                    // Each plan holds exactly one migration, so plans in the result never conflict
                    // with each other.
                    final OptimizationPlan plan =
                            new OptimizationPlan(migration);
                    
                    // Is local improvement?
                    if (isLocalImprovement(datacenter, configuration, plan)) {
                        list.add(plan);
                    }
                }
            }
        }
        
        // Return all found optimization plans
        return list.toArray(new OptimizationPlan[list.size()]);
    }
    
    /**
     * Enumerates moving two distinct VMs from the same source PM together onto one target PM.
     * Ordered pairs are generated, so (vmA, vmB) and (vmB, vmA) both appear as separate but
     * equivalent plans.
     */
    public OptimizationPlan[] getDoubleMigrationPermutations(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Get all physical machines
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        
        // List of possible plans
        final ArrayList<OptimizationPlan> list = new ArrayList<>();
        
        // for each physical machine
        for (final PhysicalMachine pmA : pms) {
            // Retrieve id of physical machine A
            final PhysicalMachine.Id pmAId = pmA.getId();
            
            // Retrieve non-migrating virtual machines running on physical
            // machine A
            final VirtualMachine[] vms =
                    datacenter.getNonMigratingVirtualMachines(
                            pmAId,
                            configuration
                    );
            
            // for each virtual machine A on physical machine A
            // (which have not been migrated already during plan evaluation)
            for (final VirtualMachine vmA : vms) {
                // Retrieve id
                final VirtualMachine.Id vmAId = vmA.getId();
                
                // for each virtual machine B on physical machine A
                for (final VirtualMachine vmB : vms) {
                    // Retrieve id
                    final VirtualMachine.Id vmBId = vmB.getId();
                    
                    // vmA == vmB?
                    if (vmAId.equals(vmBId))
                        continue;
                    
                    // for each physical machine
                    for (final PhysicalMachine pmB : pms) {
                        // retrieve id
                        final PhysicalMachine.Id pmBId = pmB.getId();
                        
                        // pmA == pmB?
                        if (pmAId.equals(pmBId))
                            continue;
                        
                        // vmA + vmB fits on pmB?
                        final VirtualMachine[] vmAB = {vmA, vmB};
                        // Capacity is checked for both VMs jointly, because two VMs that each fit
                        // alone may not fit together.
                        if (!datacenter.canHost(pmB, vmAB, configuration)) {
                            continue;
                        }
                        
                        // Generate plan for realizing this permutation
                        final OptimizationPlan.Migration mA =
                                new OptimizationPlan.Migration(
                                        vmAId,
                                        pmAId,
                                        pmBId
                                );
                        final OptimizationPlan.Migration mB =
                                new OptimizationPlan.Migration(
                                        vmBId,
                                        pmAId,
                                        pmBId
                                );
                        // Both migrations share source pmA and target pmB.
                        final OptimizationPlan plan =
                                new OptimizationPlan(new OptimizationPlan.Migration[]{mA, mB});
                        
                        // Is local improvement?
                        if (isLocalImprovement(datacenter, configuration, plan)) {
                            list.add(plan);
                        }
                    }
                }
            }
        }
        
        // Return all found optimization plans
        return list.toArray(new OptimizationPlan[list.size()]);
    }
    
    /**
     * Enumerates splitting two distinct VMs from one source PM onto two different target PMs, B
     * and C. Each VM's fit is checked only on its own target, since the targets differ.
     */
    public OptimizationPlan[] getSplitMigrationPermutations(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Get all physical machines
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        
        // List of possible plans
        final ArrayList<OptimizationPlan> list = new ArrayList<>();
        
        // for each physical machine
        for (final PhysicalMachine pmA : pms) {
            // retrieve id
            final PhysicalMachine.Id pmAId = pmA.getId();
            
            // Retrieve non-migrating virtual machines running on physical
            // machine A
            final VirtualMachine[] vms =
                    datacenter.getNonMigratingVirtualMachines(
                            pmAId,
                            configuration
                    );
            
            // for each virtual machine A on physical machine A
            for (final VirtualMachine vmA : vms) {
                // retrieve id
                final VirtualMachine.Id vmAId = vmA.getId();
                
                // for each virtual machine B on physical machine A
                for (final VirtualMachine vmB : vms) {
                    // retrieve id
                    final VirtualMachine.Id vmBId = vmB.getId();
                    
                    // vmA == vmB?
                    if (vmAId.equals(vmBId))
                        continue;
                    
                    // for each physical machine B
                    for (final PhysicalMachine pmB : pms) {
                        // retrieve id
                        final PhysicalMachine.Id pmBId = pmB.getId();
                        
                        // pmA == pmB?
                        if (pmAId.equals(pmBId))
                            continue;
                        
                        // vmA fits on pmB?
                        if (!datacenter.canHost(pmB, vmA, configuration)) {
                            // Pruning here skips the whole pmC loop when vmA does not fit on pmB.
                            continue;
                        }
                        
                        // for each physical machine C
                        for (final PhysicalMachine pmC : pms) {
                            // retrieve id
                            final PhysicalMachine.Id pmCId = pmC.getId();
                            
                            // pmA == pmC?
                            if (pmAId.equals(pmCId)) {
                                // C must differ from the source; otherwise vmB would stay in
                                // place.
                                continue;
                            }
                            
                            // pmB == pmC?
                            if (pmBId.equals(pmCId)) {
                                // B and C must differ; otherwise the plan would equal a double
                                // migration onto one PM.
                                continue;
                            }
                            
                            // vmB fits on pmC?
                            if (!datacenter.canHost(pmC, vmB, configuration)) {
                                continue;
                            }
                            
                            // Generate plan for realizing this permutation
                            final OptimizationPlan.Migration mA =
                                    new OptimizationPlan.Migration(
                                            vmAId, pmAId, pmBId
                                    );
                            final OptimizationPlan.Migration mB =
                                    new OptimizationPlan.Migration(
                                            vmBId, pmAId, pmCId);
                            final OptimizationPlan plan =
                                    new OptimizationPlan(new OptimizationPlan.Migration[]{mA, mB});
                            
                            // Is local improvement?
                            if (isLocalImprovement(datacenter, configuration, plan)) {
                                list.add(plan);
                            }
                        }
                    }
                }
            }
        }
        
        // Return all found optimization plans
        return list.toArray(new OptimizationPlan[list.size()]);
    }
    
    /**
     * Enumerates a chain: vmA moves from A to B, and a VM already on B moves on to C. vmA's fit on
     * B is checked against the current configuration, before vmB leaves B. The combined result is
     * checked only later, by validation in isLocalImprovement.
     */
    public OptimizationPlan[] getShiftMigrationPermutations(
            DataCenter datacenter,
            DataCenter.Configuration configuration) {
        // Get all physical machines
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        
        // List of possible plans
        final ArrayList<OptimizationPlan> list = new ArrayList<>();
        
        // for each physical machine A
        for (final PhysicalMachine pmA : pms) {
            // retrieve id
            final PhysicalMachine.Id pmAId = pmA.getId();
            
            // Retrieve non-migrating virtual machines running on physical
            // machine A
            final VirtualMachine[] pmAVMs =
                    datacenter.getNonMigratingVirtualMachines(
                            pmAId,
                            configuration
                    );
            
            // for each virtual machine A on physical machine A
            for (final VirtualMachine vmA : pmAVMs) {
                // retrieve id of virtual machine A
                final VirtualMachine.Id vmAId = vmA.getId();
                
                // for each pmB
                for (final PhysicalMachine pmB : pms) {
                    // retrieve id
                    final PhysicalMachine.Id pmBId = pmB.getId();
                    
                    // pmA == pmB
                    if (pmAId.equals(pmBId))
                        continue;
                    
                    // vmA fits on pmB?
                    if (!datacenter.canHost(pmB, vmA, configuration))
                        continue;
                    
                    // Retrieve non-migrating virtual machines running on
                    // physical machine B
                    final VirtualMachine[] pmBVMs =
                            datacenter.getNonMigratingVirtualMachines(
                                    pmBId,
                                    configuration
                            );
                    
                    // for each vmB
                    for (final VirtualMachine vmB : pmBVMs) {
                        // retrieve id
                        final VirtualMachine.Id vmBId = vmB.getId();
                        
                        // for each pmC
                        for (final PhysicalMachine pmC : pms) {
                            // retrieve id
                            final PhysicalMachine.Id pmCId = pmC.getId();
                            
                            // pmA == pmC
                            if (pmAId.equals(pmCId))
                                continue;
                            
                            // pmB == pmC
                            if (pmBId.equals(pmCId))
                                continue;
                            
                            // vmB fits on pmC
                            if (!datacenter.canHost(pmC, vmB, configuration))
                                continue;
                            
                            // Generate plan
                            final OptimizationPlan.Migration mA =
                                    new OptimizationPlan.Migration(
                                            vmAId,
                                            pmAId,
                                            pmBId
                                    );
                            // vmB's source is pmB, not pmA. That is what makes this a shift and
                            // not a split.
                            final OptimizationPlan.Migration mB =
                                    new OptimizationPlan.Migration(
                                            vmBId,
                                            pmBId,
                                            pmCId
                                    );
                            final OptimizationPlan plan =
                                    new OptimizationPlan(new OptimizationPlan.Migration[]{mA, mB});
                            
                            // Is local improvement?
                            if (isLocalImprovement(datacenter, configuration, plan)) {
                                list.add(plan);
                            }
                        }
                    }
                }
            }
        }
        
        // Return all found optimization plans
        return list.toArray(new OptimizationPlan[list.size()]);
    }
    
    /**
     * Picks the plan with the lowest global cost, using the full configuration rather than the
     * affected subset. The plan must be strictly below the cost of the unchanged configuration.
     * Returns null for an empty array or when no plan beats the current cost.
     */
    private OptimizationPlan selectPlan(
            DataCenter datacenter,
            DataCenter.Configuration configuration,
            OptimizationPlan[] plans) {
        // best plan until now
        OptimizationPlan candidatePlan = null;
        
        // score of best plan until now
        double minScore = configurationCostFunction.getCost(
                datacenter, configuration
        );
        
        // for each plan
        for (final OptimizationPlan plan : plans) {
            // Each candidate is enacted on the full configuration independently, so the candidates
            // are compared against the same baseline.
            final DataCenter.Configuration planConfiguration =
                    DataCenter.Configuration.enact(configuration, plan);
            final double candidateScore =
                    configurationCostFunction.getCost(
                            datacenter,
                            planConfiguration
                    );
            // lower score?
            if (candidateScore < minScore) {
                // update best plan and score
                candidatePlan = plan;
                // Ties keep the earlier plan, so the selection depends on enumeration order.
                minScore = candidateScore;
            }
        }
        
        // Return found plan or null. If no plan found or score bigger than
        // score of no plan at all, return null
        return candidatePlan;
    }
    
    /**
     * Each accepted plan is enacted before the next iteration. Later candidates are therefore
     * generated against the updated configuration, and getNonMigratingVirtualMachines can exclude
     * VMs already moved.
     */
    @Override
    public OptimizationPlan getOptimizationPlan(
            DataCenter datacenter,
            DataCenter.Configuration configuration
    ) {
        // Initialize termination criteria
        final Terminator terminator = terminatorFactory.getInstance();
        
        // Initialize list of plans
        final ArrayList<OptimizationPlan> planList = new ArrayList<>();
        
        // Initialize reference configuration
        DataCenter.Configuration iterationConfiguration = configuration;
        
        // Run iterations until termination criteria met
        while (!terminator.terminate()) {
            // Get all possible single migration permutations
            final OptimizationPlan[] plans =
                    getSingleMigrationPermutations(
                            datacenter,
                            iterationConfiguration
                    );
            
            // Select improvement in configuration
            final OptimizationPlan plan = selectPlan(
                    datacenter,
                    iterationConfiguration,
                    plans
            );
            
            // No improvement?
            if (plan == null) {
                // A local optimum was reached; the plans found so far are still merged and
                // returned.
                break;
            }
            
            // Add plan to list of plans
            planList.add(plan);
            
            // Generate new configuration from enacting plan
            final DataCenter.Configuration planConfiguration =
                    DataCenter.Configuration.enact(
                            iterationConfiguration,
                            plan
                    );
            
            // New reference configuration
            iterationConfiguration = planConfiguration;
        }
        
        // When no iteration found a plan, an empty array is passed to merge.
        final OptimizationPlan[] plans =
                planList.toArray(
                        new OptimizationPlan[planList.size()]
                );
        // The per-iteration plans are combined into one plan, in the order they were found.
        return OptimizationPlan.merge(plans);
    }
}
