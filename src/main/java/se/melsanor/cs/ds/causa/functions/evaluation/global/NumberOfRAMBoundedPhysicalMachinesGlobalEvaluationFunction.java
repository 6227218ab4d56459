/*
 * Global score that runs the RAM-bounded test on each machine, which yields 1.0 or 0.0, and hands
 * those values to CountEvaluationAggregationFunction.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.CountEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.RAMBoundedPhysicalMachineLocalEvaluationFunction;

public class NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction extends AbstractGlobalEvaluationFunction{

    /**
     * Shared instance; callers always get this object, because the constructor is private.
     */
    public static final NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction() {
        super(RAMBoundedPhysicalMachineLocalEvaluationFunction.SINGLETON, CountEvaluationAggregationFunction.SINGLETON);
    }
}
