/*
 * Flags a machine as full: 1.0 when both its RAM utilization ratio and its CPU core ratio are at
 * least 0.95, otherwise 0.0.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class FullPhysicalMachineLocalEvaluationFunction implements LocalEvaluationFunction {

    public static final FullPhysicalMachineLocalEvaluationFunction SINGLETON = new FullPhysicalMachineLocalEvaluationFunction();
    private final double RAM_UTILIZATION_THRESHOLD = 0.95;
    private final double CPU_UTILIZATION_THRESHOLD = 0.95;

    private FullPhysicalMachineLocalEvaluationFunction() {

    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // Both bounds are inclusive: RAM 0.95 with CPU 0.99 gives 1.0, and RAM 0.94 gives 0.0.
        // RAM-bounded needs CPU at most 0.80 and CPU-bounded needs RAM at most 0.80, so a full
        // machine never scores under those tests.
        if (physicalMachine.getRAMUtilizationRatio(virtualMachines) >= RAM_UTILIZATION_THRESHOLD
                && physicalMachine.getCPUCoreUtilizationRatio(virtualMachines) >= CPU_UTILIZATION_THRESHOLD) {
            return 1.0;
        }

        return 0.0;

    }
}
