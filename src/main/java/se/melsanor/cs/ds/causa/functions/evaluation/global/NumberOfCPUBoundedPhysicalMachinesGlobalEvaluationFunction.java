/*
 * Global score that runs the CPU-bounded test on each machine, which yields 1.0 or 0.0, and hands
 * those values to CountEvaluationAggregationFunction.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.CountEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.CPUBoundedPhysicalMachineLocalEvaluationFunction;

public class NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction extends AbstractGlobalEvaluationFunction{

    /**
     * Shared instance; callers always get this object, because the constructor is private.
     */
    public static final NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction() {
        super(CPUBoundedPhysicalMachineLocalEvaluationFunction.SINGLETON, CountEvaluationAggregationFunction.SINGLETON);
    }
}
