// Stand-in for the eu.cactosfp7 logical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.logicaldc.core.impl;

import java.util.Map;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.eclipse.emf.cdo.common.model.CDOPackageRegistry;
import org.jscience.physics.amount.Amount;

import eu.cactosfp7.infrastructuremodels.physicaldc.core.AbstractNode;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.Hypervisor;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.LogicalDCModel;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualMachine;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualMemory;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualProcessingUnit;

/**
 * The package "logicaldc", registered when first used, builds its objects for a view:
 * LogicalDCModel, Hypervisor node= (the name of a node of the physical model), VirtualMachine id=,
 * VirtualProcessingUnit, VirtualMemory provisioned= (GB).
 */
public class CorePackageImpl implements CDOPackageRegistry.ModelPackage {

	public static final CorePackageImpl eINSTANCE = new CorePackageImpl();

	private CorePackageImpl() {
		CDOPackageRegistry.INSTANCE.putEPackage(this);
	}

	@Override
	public String getName() {
		return "logicaldc";
	}

	@Override
	public Object create(String type, Map<String, String> attributes, Object container) {
		switch (type) {
			case "LogicalDCModel":
				return new LogicalDCModel();
			case "Hypervisor":
				Hypervisor hypervisor = new Hypervisor(new AbstractNode(attributes.get("node")));
				((LogicalDCModel) container).getHypervisors().add(hypervisor);
				return hypervisor;
			case "VirtualMachine":
				VirtualMachine vm = new VirtualMachine(attributes.get("id"));
				((Hypervisor) container).getVirtualMachines().add(vm);
				return vm;
			case "VirtualProcessingUnit":
				VirtualProcessingUnit vpu = new VirtualProcessingUnit();
				((VirtualMachine) container).getVirtualPus().add(vpu);
				return vpu;
			case "VirtualMemory":
				VirtualMemory memory = new VirtualMemory(Amount.valueOf(Double.parseDouble(attributes.get("provisioned")), SI.GIGA(NonSI.BYTE)));
				((VirtualMachine) container).getVirtualMemoryUnits().add(memory);
				return memory;
			default:
				throw new IllegalArgumentException("unknown type " + type);
		}
	}
}
