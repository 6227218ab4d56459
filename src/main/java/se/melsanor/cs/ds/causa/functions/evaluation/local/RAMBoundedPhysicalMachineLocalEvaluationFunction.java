/*
 * Flags a machine as RAM-bounded: 1.0 when its RAM utilization ratio is at least 0.95 while its
 * CPU core ratio is at most 0.80, otherwise 0.0.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class RAMBoundedPhysicalMachineLocalEvaluationFunction implements LocalEvaluationFunction {

    public static final RAMBoundedPhysicalMachineLocalEvaluationFunction SINGLETON = new RAMBoundedPhysicalMachineLocalEvaluationFunction();
    private final double RAM_UTILIZATION_THRESHOLD = 0.95;
    private final double CPU_UTILIZATION_THRESHOLD = 0.80;

    private RAMBoundedPhysicalMachineLocalEvaluationFunction() {

    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // Both bounds are inclusive: RAM 0.95 with CPU 0.80 scores 1.0. CPU-bounded needs RAM at
        // most 0.80, so no machine scores 1.0 under both tests, and the CPU ratio call is skipped
        // when RAM falls short.
        if (physicalMachine.getRAMUtilizationRatio(virtualMachines) >= RAM_UTILIZATION_THRESHOLD
                && physicalMachine.getCPUCoreUtilizationRatio(virtualMachines) <= CPU_UTILIZATION_THRESHOLD) {
            return 1.0;
        }

        return 0.0;
    }
}
