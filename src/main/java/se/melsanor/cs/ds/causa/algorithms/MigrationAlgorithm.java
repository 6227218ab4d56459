/*
 * Marker subtype of OptimizationAlgorithm that adds no methods.
 */
package se.melsanor.cs.ds.causa.algorithms;

public interface MigrationAlgorithm extends OptimizationAlgorithm {
}
