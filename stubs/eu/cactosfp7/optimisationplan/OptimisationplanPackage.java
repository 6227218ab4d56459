package eu.cactosfp7.optimisationplan;

/**
 * Stand-in for the CACTOS optimisation plan model, which no registry here serves: the package that
 * sessions register. None of its objects is read here.
 */
public class OptimisationplanPackage {

	public static final OptimisationplanPackage eINSTANCE = new OptimisationplanPackage();

	private OptimisationplanPackage() { }
}
