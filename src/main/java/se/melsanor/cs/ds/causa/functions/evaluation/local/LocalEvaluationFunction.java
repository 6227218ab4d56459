/*
 * Scores one physical machine, given the virtual machines placed on it, as a double.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public interface LocalEvaluationFunction {

    double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
}
