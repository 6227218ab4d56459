package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;

/**
 * Holds the global cost function that the search minimizes and the factory of the terminator
 * that bounds each run.
 */
public abstract class AbstractIterativeOptimizationAlgorithm implements IterativeOptimizationAlgorithm {

    protected final GlobalCostFunction configurationCostFunction;
    /**
     * Stored as a factory rather than a terminator, because a terminator keeps a counter and each
     * run needs a fresh one.
     */
    protected final Terminator.Factory terminatorFactory;

    public AbstractIterativeOptimizationAlgorithm(final GlobalCostFunction configurationCostFunction,
                                                  final Terminator.Factory terminatorFactory) {
        this.configurationCostFunction = configurationCostFunction;
        this.terminatorFactory = terminatorFactory;
    }

    /**
     * Lets exactly the given number of iterations run: terminate() answers false that many times,
     * then true.
     */
    public static class IterationLimitTerminator implements Terminator {

        private final int nrIterations;
        private int counter;

        private IterationLimitTerminator(final int nrIterations) {
            this.nrIterations = nrIterations;
            this.counter = 0;
        }

        @Override
        public boolean terminate() {
            // The post-increment compares the old count. With nrIterations 2 the calls answer
            // false, false, then true. With 0 or a negative value the first call already answers
            // true.
            return counter++ >= nrIterations;
        }

        public static class Factory implements Terminator.Factory {

            private final int nrIterations;

            public Factory(final int nrIterations) {
                this.nrIterations = nrIterations;
            }

            @Override
            public Terminator getInstance() {
                // A new instance per call, so separate runs never share a counter.
                return new IterationLimitTerminator(nrIterations);
            }
        }
    }
}
