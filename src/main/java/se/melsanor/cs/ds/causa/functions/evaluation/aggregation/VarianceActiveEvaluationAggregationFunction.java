/*
 * Measures the spread of local scores among PMs that host VMs, using two passes. The first pass
 * stores each score and builds the mean, and the second sums the squared deviations from it. The
 * sum is divided by n, not n - 1.
 */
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
        double[] scores = new double[pms.length];
        double mean = 0.0;
        for (int i = 0; i < pms.length; i++) {
            scores[i] = localEvaluationFunction.getScore(pms[i], datacenter.getVirtualMachines(pms[i], configuration));
            // Adding each score divided by n builds the mean in the same pass that stores the
            // scores.
            mean += scores[i] / pms.length;
        }
        double sum = 0.0;
        for (double score : scores) {
            sum += (score - mean) * (score - mean);
        }
        // Example: scores 0.2 and 0.6 give mean 0.4 and squared deviations 0.04 and 0.04, so the
        // variance is 0.08 / 2 = 0.04.
        return sum / pms.length;
    }
}
