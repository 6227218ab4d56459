/*
 * Evaluation aggregation that goes through all PMs with their VMs and counts those the local
 * function scores as anything but exactly 0.0. The result is a whole number returned as a double.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Counts the physical machines whose local score is not 0.
 */
public class CountEvaluationAggregationFunction implements EvaluationAggregationFunction {

    public static final CountEvaluationAggregationFunction SINGLETON = new CountEvaluationAggregationFunction();

    private CountEvaluationAggregationFunction() {

    }

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration, LocalEvaluationFunction localEvaluationFunction) {
        int count = 0;
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            // The check is exact floating-point inequality, so a tiny score such as 1e-12 still
            // counts. NaN also counts, since NaN != 0.0 is true.
            if (localEvaluationFunction.getScore(pm, datacenter.getVirtualMachines(pm, configuration)) != 0.0) {
                count++;
            }
        }
        return count;
    }
}
