/*
 * Local score that returns the machine's RAM utilization ratio for the given virtual machines,
 * unchanged.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class RAMUtilizationRatioLocalEvaluationFunction implements LocalEvaluationFunction {

    public static final RAMUtilizationRatioLocalEvaluationFunction SINGLETON = new RAMUtilizationRatioLocalEvaluationFunction();

    private RAMUtilizationRatioLocalEvaluationFunction() {

    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // No clamping or scaling is applied to PhysicalMachine's value.
        return physicalMachine.getRAMUtilizationRatio(virtualMachines);
    }
}
