/*
 * Adds the local score of every PM with its VMs. Unlike the active-only aggregations it needs no
 * empty case, and it returns 0.0 when there are no PMs.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Sums the local scores of all physical machines, idle ones included.
 */
public class SumTotalEvaluationAggregationFunction implements EvaluationAggregationFunction {

    public static final SumTotalEvaluationAggregationFunction SINGLETON = new SumTotalEvaluationAggregationFunction();

    private SumTotalEvaluationAggregationFunction() {

    }

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration, LocalEvaluationFunction localEvaluationFunction) {
        double sum = 0.0;
        // Idle PMs add whatever score the local function gives them, which need not be zero.
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            sum += localEvaluationFunction.getScore(pm, datacenter.getVirtualMachines(pm, configuration));
        }
        return sum;
    }
}
