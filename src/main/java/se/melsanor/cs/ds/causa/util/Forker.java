/*
 * Declares an empty public class with no fields or methods.
 */
package se.melsanor.cs.ds.causa.util;

public class Forker {}
