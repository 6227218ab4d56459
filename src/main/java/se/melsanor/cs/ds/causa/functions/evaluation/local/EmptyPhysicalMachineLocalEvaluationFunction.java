/*
 * Marks a machine as empty, returning 1.0 when the array of virtual machines given for it has
 * length zero and 0.0 otherwise. The machine itself is never consulted.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class EmptyPhysicalMachineLocalEvaluationFunction implements LocalEvaluationFunction {

    public static final EmptyPhysicalMachineLocalEvaluationFunction SINGLETON = new EmptyPhysicalMachineLocalEvaluationFunction();

    private EmptyPhysicalMachineLocalEvaluationFunction() {

    }

    @Override
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
        // A null array throws NullPointerException here rather than counting as empty.
        if (virtualMachines.length == 0) {
            return 1.0;
        }

        return 0.0;
    }
}
