/*
 * Scores a whole data center under one configuration as a single double.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.models.DataCenter;

public interface GlobalEvaluationFunction {

    double getScore(DataCenter datacenter, DataCenter.Configuration configuration);
}
