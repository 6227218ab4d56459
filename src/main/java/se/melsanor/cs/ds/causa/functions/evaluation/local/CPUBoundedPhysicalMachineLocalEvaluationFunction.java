/*
 * Flags a machine as CPU-bounded: 1.0 when its RAM utilization ratio is at most 0.80 while its CPU
 * core ratio is at least 0.95, otherwise 0.0.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class CPUBoundedPhysicalMachineLocalEvaluationFunction implements LocalEvaluationFunction {

    public static final CPUBoundedPhysicalMachineLocalEvaluationFunction SINGLETON = new CPUBoundedPhysicalMachineLocalEvaluationFunction();
    private final double RAM_UTILIZATION_THRESHOLD = 0.80;
    private final double CPU_UTILIZATION_THRESHOLD = 0.95;

    private CPUBoundedPhysicalMachineLocalEvaluationFunction() {

    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // Both bounds are inclusive: RAM 0.80 with CPU 0.95 scores 1.0, and RAM 0.81 scores 0.0.
        // The && skips the CPU ratio call whenever the RAM test fails.
        if (physicalMachine.getRAMUtilizationRatio(virtualMachines) <= RAM_UTILIZATION_THRESHOLD
                && physicalMachine.getCPUCoreUtilizationRatio(virtualMachines) >= CPU_UTILIZATION_THRESHOLD) {
            return 1.0;
        }
        return 0.0;
    }
}
