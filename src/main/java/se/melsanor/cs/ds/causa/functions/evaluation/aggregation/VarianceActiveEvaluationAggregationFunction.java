package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Population variance of the local scores over the non-idle physical machines; 0 when none is
 * active.
 */
public class VarianceActiveEvaluationAggregationFunction implements EvaluationAggregationFunction {

    public static final VarianceActiveEvaluationAggregationFunction SINGLETON = new VarianceActiveEvaluationAggregationFunction();

    private VarianceActiveEvaluationAggregationFunction() {

    }

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration, LocalEvaluationFunction localEvaluationFunction) {
        PhysicalMachine[] pms = datacenter.getNonIdlePhysicalMachines(configuration);
        if (pms.length == 0) {
            return 0.0;
        }
        double mean = MeanActiveEvaluationAggregationFunction.SINGLETON.getScore(datacenter, configuration, localEvaluationFunction);
        double sum = 0.0;
        for (PhysicalMachine pm : pms) {
            double deviation = localEvaluationFunction.getScore(pm, datacenter.getVirtualMachines(pm, configuration)) - mean;
            sum += deviation * deviation;
        }
        return sum / pms.length;
    }
}
