/*
 * Local score that returns the machine's CPU core utilization ratio for the given virtual
 * machines, unchanged.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class CPUCoreUtilizationRatioLocalEvaluationFunction implements LocalEvaluationFunction {

    public static final CPUCoreUtilizationRatioLocalEvaluationFunction SINGLETON = new CPUCoreUtilizationRatioLocalEvaluationFunction();

    private CPUCoreUtilizationRatioLocalEvaluationFunction() {

    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // The value is whatever PhysicalMachine computes; no clamping or scaling is applied here.
        return physicalMachine.getCPUCoreUtilizationRatio(virtualMachines);
    }
}
