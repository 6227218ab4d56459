/*
 * Global score that passes each machine's value from the supplied PowerModel's
 * getPowerUtilizationRatio to SumTotalEvaluationAggregationFunction, mirroring the absolute power
 * variant.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumTotalEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.PowerUtilizationRatioLocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.PowerModel;

public class PowerUtilizationRatioGlobalEvaluationFunction
        extends AbstractGlobalEvaluationFunction {

    private PowerUtilizationRatioGlobalEvaluationFunction(PowerModel powerModel) {
        super(PowerUtilizationRatioLocalEvaluationFunction.getInstance(powerModel),
                SumTotalEvaluationAggregationFunction.SINGLETON);
    }

    /**
     * Each call wraps the model in a new local function and a new global function. No instance is
     * cached or shared between calls, even for the same model.
     */
    public static PowerUtilizationRatioGlobalEvaluationFunction getInstance(PowerModel powerModel) {
        return new PowerUtilizationRatioGlobalEvaluationFunction(powerModel);
    }
}
