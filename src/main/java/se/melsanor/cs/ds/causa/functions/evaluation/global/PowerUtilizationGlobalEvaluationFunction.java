/*
 * Global score that passes each machine's value from the supplied PowerModel's getPowerUtilization
 * to SumTotalEvaluationAggregationFunction.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumTotalEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.PowerUtilizationLocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.PowerModel;

public class PowerUtilizationGlobalEvaluationFunction
        extends AbstractGlobalEvaluationFunction {

    private PowerUtilizationGlobalEvaluationFunction(PowerModel powerModel) {
        super(PowerUtilizationLocalEvaluationFunction.getInstance(powerModel),
                SumTotalEvaluationAggregationFunction.SINGLETON);
    }

    /**
     * Each call builds a new global function and a new local function around the given model.
     * Nothing is cached, so two calls with the same model return distinct objects.
     */
    public static PowerUtilizationGlobalEvaluationFunction getInstance(PowerModel powerModel) {
        return new PowerUtilizationGlobalEvaluationFunction(powerModel);
    }
}
