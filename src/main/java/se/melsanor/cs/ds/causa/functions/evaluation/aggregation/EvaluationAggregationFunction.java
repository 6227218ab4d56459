package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Implementations differ in which PMs they cover (all of them, or only non-idle ones) and in how
 * they combine the scores.
 */
public interface EvaluationAggregationFunction {

    /**
     * Applies the local function to physical machines with their virtual machines and combines
     * the scores into one.
     */
    double getScore(DataCenter datacenter, DataCenter.Configuration configuration, LocalEvaluationFunction localEvaluationFunction);
}
