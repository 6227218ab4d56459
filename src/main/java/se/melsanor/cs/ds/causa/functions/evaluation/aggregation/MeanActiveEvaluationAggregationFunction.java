/*
 * Averages the local scores of the PMs that currently host VMs. When no PM is active it returns 0
 * instead of dividing by zero.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Mean of the local scores over the non-idle physical machines; 0 when none is active.
 */
public class MeanActiveEvaluationAggregationFunction implements EvaluationAggregationFunction {

    public static final MeanActiveEvaluationAggregationFunction SINGLETON = new MeanActiveEvaluationAggregationFunction();

    private MeanActiveEvaluationAggregationFunction() {

    }

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration, LocalEvaluationFunction localEvaluationFunction) {
        PhysicalMachine[] pms = datacenter.getNonIdlePhysicalMachines(configuration);
        // Without this guard, sum / 0 would give NaN.
        if (pms.length == 0) {
            return 0.0;
        }
        double sum = 0.0;
        for (PhysicalMachine pm : pms) {
            sum += localEvaluationFunction.getScore(pm, datacenter.getVirtualMachines(pm, configuration));
        }
        // Example: active scores 0.5 and 0.25 give 0.75 / 2 = 0.375. Idle PMs are counted neither
        // in the sum nor in the divisor.
        return sum / pms.length;
    }
}
