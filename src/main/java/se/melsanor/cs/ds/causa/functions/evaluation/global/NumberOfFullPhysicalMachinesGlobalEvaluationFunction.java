/*
 * Global score that pairs the full-machine test (1.0 when RAM and CPU core ratios are both at
 * least 0.95) with CountEvaluationAggregationFunction.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.CountEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.FullPhysicalMachineLocalEvaluationFunction;

public class NumberOfFullPhysicalMachinesGlobalEvaluationFunction extends AbstractGlobalEvaluationFunction{

    /**
     * Shared instance; the private constructor allows no other.
     */
    public static final NumberOfFullPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfFullPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfFullPhysicalMachinesGlobalEvaluationFunction() {
        super(FullPhysicalMachineLocalEvaluationFunction.SINGLETON, CountEvaluationAggregationFunction.SINGLETON);
    }
}
