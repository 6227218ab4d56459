// Stand-in for the eu.cactosfp7 optimisation plan model, which no registry here serves.
package eu.cactosfp7.optimisationplan;

/**
 * The package that sessions register. None of its objects is read here.
 */
public class OptimisationplanPackage {

	public static final OptimisationplanPackage eINSTANCE = new OptimisationplanPackage();

	private OptimisationplanPackage() { }
}
