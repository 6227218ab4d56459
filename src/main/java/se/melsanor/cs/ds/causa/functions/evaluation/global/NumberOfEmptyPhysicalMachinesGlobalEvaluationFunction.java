/*
 * Global score that pairs the empty-machine test (1.0 for a machine given no virtual machines, 0.0
 * otherwise) with CountEvaluationAggregationFunction.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.CountEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.EmptyPhysicalMachineLocalEvaluationFunction;

public class NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction extends AbstractGlobalEvaluationFunction{

    /**
     * Shared instance; callers always get this object, because the constructor is private.
     */
    public static final NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction() {
        super(EmptyPhysicalMachineLocalEvaluationFunction.SINGLETON, CountEvaluationAggregationFunction.SINGLETON);
    }
}
