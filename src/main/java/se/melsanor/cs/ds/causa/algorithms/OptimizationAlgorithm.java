package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;

/**
 * The single method that every algorithm built by Causa answers.
 */
public interface OptimizationAlgorithm {

    /**
     * Computes a plan for the given configuration without changing it.
     */
    OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration);
}
