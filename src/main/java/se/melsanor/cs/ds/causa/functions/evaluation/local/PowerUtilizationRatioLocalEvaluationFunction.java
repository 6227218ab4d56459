/*
 * Local score that asks the PowerModel captured at construction for the machine's power
 * utilization ratio with the given virtual machines. It is built the same way as the absolute
 * power variant.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.PowerModel;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class PowerUtilizationRatioLocalEvaluationFunction implements LocalEvaluationFunction {

    private final PowerModel powerModel;

    private PowerUtilizationRatioLocalEvaluationFunction(PowerModel powerModel) {
        this.powerModel = powerModel;
    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // The result is passed through from PowerModel without scaling or bounds checks.
        return powerModel.getPowerUtilizationRatio(physicalMachine, virtualMachines);
    }

    /**
     * Returns a new object on every call, even for the same model; no instance is cached.
     */
    public static PowerUtilizationRatioLocalEvaluationFunction getInstance(PowerModel powerModel) {
        return new PowerUtilizationRatioLocalEvaluationFunction(powerModel);
    }
}
