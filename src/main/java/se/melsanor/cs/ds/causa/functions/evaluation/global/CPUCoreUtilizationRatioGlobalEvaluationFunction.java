/*
 * Global score that combines each machine's CPU core utilization ratio with
 * MeanActiveEvaluationAggregationFunction. It uses the same local function as the balance variant
 * and differs only in the aggregation.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.MeanActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.CPUCoreUtilizationRatioLocalEvaluationFunction;

public class CPUCoreUtilizationRatioGlobalEvaluationFunction extends AbstractGlobalEvaluationFunction {

    /**
     * Sole instance, because the constructor is private.
     */
    public static final CPUCoreUtilizationRatioGlobalEvaluationFunction SINGLETON = new CPUCoreUtilizationRatioGlobalEvaluationFunction();

    private CPUCoreUtilizationRatioGlobalEvaluationFunction() {
        super(CPUCoreUtilizationRatioLocalEvaluationFunction.SINGLETON, MeanActiveEvaluationAggregationFunction.SINGLETON);
    }
}
