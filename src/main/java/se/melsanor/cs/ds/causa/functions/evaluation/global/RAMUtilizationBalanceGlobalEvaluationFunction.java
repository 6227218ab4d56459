/*
 * Global score that feeds each machine's RAM utilization ratio into
 * VarianceActiveEvaluationAggregationFunction, the RAM counterpart of the CPU balance score.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.VarianceActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.RAMUtilizationRatioLocalEvaluationFunction;

public class RAMUtilizationBalanceGlobalEvaluationFunction
        extends AbstractGlobalEvaluationFunction {

    /**
     * Sole instance; the constructor is private.
     */
    public static final RAMUtilizationBalanceGlobalEvaluationFunction SINGLETON =
            new RAMUtilizationBalanceGlobalEvaluationFunction();

    private RAMUtilizationBalanceGlobalEvaluationFunction() {
        super(RAMUtilizationRatioLocalEvaluationFunction.SINGLETON,
                VarianceActiveEvaluationAggregationFunction.SINGLETON);
    }
}
