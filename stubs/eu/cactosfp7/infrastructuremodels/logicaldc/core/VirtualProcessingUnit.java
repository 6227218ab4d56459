package eu.cactosfp7.infrastructuremodels.logicaldc.core;

/**
 * Stand-in for the CACTOS logical data center model, which no registry here serves: one virtual
 * processing unit of a virtual machine.
 */
public class VirtualProcessingUnit {
}
