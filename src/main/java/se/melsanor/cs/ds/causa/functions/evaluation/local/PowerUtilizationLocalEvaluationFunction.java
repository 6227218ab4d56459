/*
 * Local score that asks the PowerModel captured at construction for the machine's power
 * utilization with the given virtual machines. Instances come only from getInstance.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.PowerModel;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class PowerUtilizationLocalEvaluationFunction implements LocalEvaluationFunction {

    private final PowerModel powerModel;

    private PowerUtilizationLocalEvaluationFunction(PowerModel powerModel) {
        this.powerModel = powerModel;
    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // Null checks on the model, machine or array are left to PowerModel.
        return powerModel.getPowerUtilization(physicalMachine, virtualMachines);
    }

    /**
     * Returns a new object on every call, even for the same model; no instance is cached.
     */
    public static PowerUtilizationLocalEvaluationFunction getInstance(PowerModel powerModel) {
        return new PowerUtilizationLocalEvaluationFunction(powerModel);
    }
}
