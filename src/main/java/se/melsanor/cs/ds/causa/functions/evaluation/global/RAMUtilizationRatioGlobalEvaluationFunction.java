/*
 * Global score that combines each machine's RAM utilization ratio with
 * MeanActiveEvaluationAggregationFunction. It shares its local function with the RAM balance
 * variant.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.MeanActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.RAMUtilizationRatioLocalEvaluationFunction;

public class RAMUtilizationRatioGlobalEvaluationFunction extends AbstractGlobalEvaluationFunction {

    /**
     * Sole instance; the constructor is private.
     */
    public static final RAMUtilizationRatioGlobalEvaluationFunction SINGLETON = new RAMUtilizationRatioGlobalEvaluationFunction();

    private RAMUtilizationRatioGlobalEvaluationFunction() {
        super(RAMUtilizationRatioLocalEvaluationFunction.SINGLETON, MeanActiveEvaluationAggregationFunction.SINGLETON);
    }
}
