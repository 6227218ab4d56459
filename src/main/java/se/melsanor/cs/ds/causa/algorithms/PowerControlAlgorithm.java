/*
 * Marker subtype of OptimizationAlgorithm with no methods of its own.
 */
package se.melsanor.cs.ds.causa.algorithms;

public interface PowerControlAlgorithm extends OptimizationAlgorithm {
}
