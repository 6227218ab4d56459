package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * The iterative algorithms hold one of these as the value their search minimizes.
 */
public interface GlobalCostFunction {

    /**
     * Cost of a whole configuration of the given data center; lower is better.
     */
    double getCost(DataCenter datacenter, DataCenter.Configuration configuration);
}
