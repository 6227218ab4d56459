/*
 * Global score that feeds each machine's CPU core utilization ratio into
 * VarianceActiveEvaluationAggregationFunction. Only the shared instance exists, because the
 * constructor is private.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.VarianceActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.CPUCoreUtilizationRatioLocalEvaluationFunction;

public class CPUCoreUtilizationBalanceGlobalEvaluationFunction
        extends AbstractGlobalEvaluationFunction {

    /**
     * Holds only the two final references set by the super constructor.
     */
    public static final CPUCoreUtilizationBalanceGlobalEvaluationFunction SINGLETON =
            new CPUCoreUtilizationBalanceGlobalEvaluationFunction();

    private CPUCoreUtilizationBalanceGlobalEvaluationFunction() {
        super(CPUCoreUtilizationRatioLocalEvaluationFunction.SINGLETON,
                VarianceActiveEvaluationAggregationFunction.SINGLETON);
    }
}
