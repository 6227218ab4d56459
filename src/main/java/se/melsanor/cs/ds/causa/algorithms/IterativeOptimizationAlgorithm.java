/*
 * Defines a stop test that is polled each round, and a factory that makes a fresh one for each
 * optimization run.
 */
package se.melsanor.cs.ds.causa.algorithms;

public interface IterativeOptimizationAlgorithm extends MigrationAlgorithm {
    public interface Terminator {
      boolean terminate();
      public interface Factory {
        Terminator getInstance();
      }
    }
}
