/*
 * Scores a whole data center by handing a per-machine scoring function to an aggregation function,
 * which combines the per-machine results into one number. Subclasses only pick the pair of
 * functions through this constructor.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.EvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

public abstract class AbstractGlobalEvaluationFunction implements GlobalEvaluationFunction {

    private final LocalEvaluationFunction localEvaluationFunction;
    private final EvaluationAggregationFunction evaluationAggregationFunction;

    /**
     * Both collaborators are fixed for the object's life. Nothing checks them for null, so a null
     * aggregation function fails only when getScore runs.
     */
    public AbstractGlobalEvaluationFunction(LocalEvaluationFunction localEvaluationFunction, EvaluationAggregationFunction evaluationAggregationFunction) {
        this.localEvaluationFunction = localEvaluationFunction;
        this.evaluationAggregationFunction = evaluationAggregationFunction;
    }

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        return evaluationAggregationFunction.getScore(datacenter, configuration, localEvaluationFunction);
    }
}
