/*
 * Improves a configuration by steepest-descent local search over small sets of migrations. Each
 * round tries four candidate shapes in order: single moves, pairs moved to one machine, pairs
 * split across two machines, and chained shifts. It falls through to the next shape only when the
 * current one yields nothing that lowers the global cost. Candidates are prefiltered by
 * isLocalImprovement on the affected subset, then selectPlan picks the lowest global cost. The
 * chosen plan is enacted and the search repeats until the terminator stops it or nothing improves;
 * all chosen plans are merged.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.OptimizationPlan.Migration;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class LinKernighanMigration extends AbstractIterativeOptimizationAlgorithm {

    /**
     * Bounds the loop in getOptimizationPlan with an IterationLimitTerminator factory built with
     * 1.
     */
    public LinKernighanMigration(final GlobalCostFunction configurationCostFunction) {
        super(configurationCostFunction, new IterationLimitTerminator.Factory(1));
    }

    public LinKernighanMigration(final GlobalCostFunction configurationCostFunction, final Terminator.Factory terminatorFactory) {
        super(configurationCostFunction, terminatorFactory);
    }

    /**
     * Applies the plan only to the subset of the configuration it touches and rejects it if
     * validate fails. Otherwise it accepts the plan only when the cost function gives that subset
     * a strictly lower cost than before.
     */
    private boolean isLocalImprovement(final DataCenter datacenter, 
                                       final Configuration configuration,
                                       final OptimizationPlan plan) {
        final Configuration subsetConfiguration = configuration.getAffectedSubset(plan);
        final Configuration planConfiguration = Configuration.enact(subsetConfiguration, plan);
        if (!datacenter.validate(planConfiguration)) {
            return false;
        }
        final double configurationCost = configurationCostFunction.getCost(datacenter, subsetConfiguration);
        final double candidateCost = configurationCostFunction.getCost(datacenter, planConfiguration);
        return candidateCost < configurationCost;
    }

    /**
     * Lists every move of one non-migrating VM to another machine that canHost accepts, keeping
     * only those that pass isLocalImprovement. Example: three machines with two VMs on the first
     * give up to four candidates from that machine.
     */
    public OptimizationPlan[] getSingleMigrationPermutations(final DataCenter datacenter, 
                                                             final Configuration configuration) {
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        ArrayList<OptimizationPlan> list = new ArrayList<>();

        for (final PhysicalMachine pmA : pms) {
            final PhysicalMachine.Id pmAId = pmA.getId();
            final VirtualMachine[] vms = datacenter.getNonMigratingVirtualMachines(pmAId, configuration);
            for (final VirtualMachine vmA : vms) {
                final VirtualMachine.Id vmAId = vmA.getId();
                for (final PhysicalMachine pmB : pms) {
                    final PhysicalMachine.Id pmBId = pmB.getId();
                    if (pmAId.equals(pmBId)) {
                        continue;
                    }
                    if (!datacenter.canHost(pmBId, vmAId, configuration)) {
                        continue;
                    }
                    final Migration migration = new Migration(vmAId, pmAId, pmBId);
                    final OptimizationPlan plan = new OptimizationPlan(migration);
                    if (isLocalImprovement(datacenter, configuration, plan)) {
                        list.add(plan);
                    }
                }
            }
        }

        return list.toArray(new OptimizationPlan[list.size()]);
    }

    /**
     * Lists moves of two VMs from the same machine to one other machine, with canHost checking
     * both VMs together. Pairs are ordered, so each pair of VMs yields two plans that differ only
     * in the order of their actions.
     */
    public OptimizationPlan[] getDoubleMigrationPermutations(final DataCenter datacenter, 
                                                             final Configuration configuration) {
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        ArrayList<OptimizationPlan> list = new ArrayList<>();

        for (final PhysicalMachine pmA : pms) {
            final PhysicalMachine.Id pmAId = pmA.getId();
            final VirtualMachine[] vms = datacenter.getNonMigratingVirtualMachines(pmAId, configuration);
            for (final VirtualMachine vmA : vms) {
                final VirtualMachine.Id vmAId = vmA.getId();
                for (final VirtualMachine vmB : vms) {
                    final VirtualMachine.Id vmBId = vmB.getId();
                    if (vmAId.equals(vmBId)) {
                        continue;
                    }

                    for (final PhysicalMachine pmB : pms) {
                        final PhysicalMachine.Id pmBId = pmB.getId();
                        if (pmAId.equals(pmBId)) {
                            continue;
                        }

                        final VirtualMachine[] vmAB = {vmA, vmB};
                        if (!datacenter.canHost(pmB, vmAB, configuration)) {
                            continue;
                        }

                        final Migration mA = new Migration(vmAId, pmAId, pmBId);
                        final Migration mB = new Migration(vmBId, pmAId, pmBId);
                        final OptimizationPlan plan = new OptimizationPlan(new Migration[]{mA, mB});
                        if (isLocalImprovement(datacenter, configuration, plan)) {
                            list.add(plan);
                        }
                    }
                }
            }
        }

        return list.toArray(new OptimizationPlan[list.size()]);
    }

    /**
     * Lists moves of two VMs from one machine to two different machines: vmA goes to pmB and vmB
     * goes to pmC, where pmC differs from both pmA and pmB. canHost checks each destination for
     * its own VM only; validate inside isLocalImprovement then checks the pair as a whole.
     */
    public OptimizationPlan[] getSplitMigrationPermutations(final DataCenter datacenter, 
                                                            final Configuration configuration) {
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        ArrayList<OptimizationPlan> list = new ArrayList<>();

        for (final PhysicalMachine pmA : pms) {
            final PhysicalMachine.Id pmAId = pmA.getId();
            final VirtualMachine[] vms = datacenter.getNonMigratingVirtualMachines(pmAId, configuration);

            for (final VirtualMachine vmA : vms) {
                final VirtualMachine.Id vmAId = vmA.getId();
                for (final VirtualMachine vmB : vms) {
                    final VirtualMachine.Id vmBId = vmB.getId();
                    if (vmAId.equals(vmBId)) {
                        continue;
                    }

                    for (final PhysicalMachine pmB : pms) {
                        final PhysicalMachine.Id pmBId = pmB.getId();
                        if (pmAId.equals(pmBId)) {
                            continue;
                        }
                        if (!datacenter.canHost(pmB, vmA, configuration)) {
                            continue;
                        }

                        for (final PhysicalMachine pmC : pms) {
                            final PhysicalMachine.Id pmCId = pmC.getId();

                            if (pmAId.equals(pmCId) || pmBId.equals(pmCId)) {
                                continue;
                            }
                            if (!datacenter.canHost(pmC, vmB, configuration)) {
                                continue;
                            }

                            final Migration mA = new Migration(vmAId, pmAId, pmBId);
                            final Migration mB = new Migration(vmBId, pmAId, pmCId);
                            final OptimizationPlan plan = new OptimizationPlan(new Migration[]{mA, mB});
                            if (isLocalImprovement(datacenter, configuration, plan)) {
                                list.add(plan);
                            }
                        }
                    }
                }
            }
        }

        return list.toArray(new OptimizationPlan[list.size()]);
    }

    /**
     * Lists chained moves: vmA goes from pmA to pmB while a VM already on pmB goes on to a third
     * machine, pmC. canHost for vmA on pmB is asked of the current configuration, before vmB has
     * left, so pmB must accept vmA as it stands.
     */
    public OptimizationPlan[] getShiftMigrationPermutations(final DataCenter datacenter, 
                                                            final Configuration configuration) {
        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        ArrayList<OptimizationPlan> list = new ArrayList<>();

        for (final PhysicalMachine pmA : pms) {
            final PhysicalMachine.Id pmAId = pmA.getId();
            final VirtualMachine[] pmAVMs = datacenter.getNonMigratingVirtualMachines(pmAId, configuration);

            for (final VirtualMachine vmA : pmAVMs) {
                final VirtualMachine.Id vmAId = vmA.getId();
                for (final PhysicalMachine pmB : pms) {
                    final PhysicalMachine.Id pmBId = pmB.getId();
                    if (pmAId.equals(pmBId)) {
                        continue;
                    }
                    if (!datacenter.canHost(pmB, vmA, configuration)) {
                        continue;
                    }

                    // These VMs come from the unchanged configuration, where vmA is still on pmA,
                    // so vmA is never among them.
                    final VirtualMachine[] pmBVMs = datacenter.getNonMigratingVirtualMachines(pmBId, configuration);
                    for (final VirtualMachine vmB : pmBVMs) {
                        final VirtualMachine.Id vmBId = vmB.getId();
                        for (final PhysicalMachine pmC : pms) {
                            final PhysicalMachine.Id pmCId = pmC.getId();

                            if (pmAId.equals(pmCId) || pmBId.equals(pmCId)) {
                                continue;
                            }
                            if (!datacenter.canHost(pmC, vmB, configuration)) {
                                continue;
                            }

                            final Migration mA = new Migration(vmAId, pmAId, pmBId);
                            final Migration mB = new Migration(vmBId, pmBId, pmCId);
                            final OptimizationPlan plan = new OptimizationPlan(new Migration[]{mA, mB});
                            if (isLocalImprovement(datacenter, configuration, plan)) {
                                list.add(plan);
                            }
                        }
                    }
                }
            }
        }

        return list.toArray(new OptimizationPlan[list.size()]);
    }

    /**
     * Returns the plan whose enacted configuration has the lowest global cost, or null when no
     * plan is strictly below the current cost; ties keep the earlier plan. Unlike
     * isLocalImprovement, this scores the whole configuration.
     */
    private OptimizationPlan selectPlan(final DataCenter datacenter, 
                                        final Configuration configuration, 
                                        final OptimizationPlan[] plans) {
        OptimizationPlan candidatePlan = null;
        // Starting from the current cost means only strict improvements can be picked.
        double minScore = configurationCostFunction.getCost(datacenter, configuration);
        for (final OptimizationPlan plan : plans) {
            final Configuration planConfiguration = Configuration.enact(configuration, plan);
            final double candidateScore = configurationCostFunction.getCost(datacenter, planConfiguration);
            if (candidateScore < minScore) {
                candidatePlan = plan;
                minScore = candidateScore;
            }
        }
        return candidatePlan;
    }

    /**
     * Each call takes a fresh terminator from terminatorFactory and checks it before every search
     * round.
     */
    @Override
    public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final Configuration configuration) {
        final Terminator terminator = terminatorFactory.getInstance();
        final ArrayList<OptimizationPlan> planList = new ArrayList<>();
        Configuration iterationConfiguration = configuration;

        while (!terminator.terminate()) {
            OptimizationPlan[] plans = getSingleMigrationPermutations(datacenter, iterationConfiguration);
            OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
            if (plan == null) {
                plans = getDoubleMigrationPermutations(datacenter, iterationConfiguration);
                plan = selectPlan(datacenter, iterationConfiguration, plans);
                if (plan == null) {
                    plans = getSplitMigrationPermutations(datacenter, iterationConfiguration);
                    plan = selectPlan(datacenter, iterationConfiguration, plans);
                    if (plan == null) {
                        plans = getShiftMigrationPermutations(datacenter, iterationConfiguration);
                        plan = selectPlan(datacenter, iterationConfiguration, plans);
                    }
                }
            }

            // No shape produced an improving plan, so the search stops at this local optimum.
            if (plan == null) {
                break;
            }

            planList.add(plan);
            // Later rounds generate candidates from the configuration with every chosen plan
            // applied.
            Configuration planConfiguration = Configuration.enact(iterationConfiguration, plan);
            iterationConfiguration = planConfiguration;
        }

        final OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
        // Combines the chosen plans with OptimizationPlan.merge in the order they were found; when
        // nothing was chosen, the array is empty.
        return OptimizationPlan.merge(plans);
    }

}
