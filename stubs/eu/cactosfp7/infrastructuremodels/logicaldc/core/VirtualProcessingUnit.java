// Stand-in for the eu.cactosfp7 logical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.logicaldc.core;

/**
 * One virtual processing unit of a virtual machine.
 */
public class VirtualProcessingUnit {
}
