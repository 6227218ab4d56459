package se.melsanor.cs.ds.causa.constraints;

/* IMPLEMENTATION NOTE:
 *   Implementations SHOULD be immutable.
 */
public interface Constraint {
	
}
