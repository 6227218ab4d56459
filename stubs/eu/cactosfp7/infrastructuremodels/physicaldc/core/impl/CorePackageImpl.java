// Stand-in for the eu.cactosfp7 physical data center model, which no registry here serves.
package eu.cactosfp7.infrastructuremodels.physicaldc.core.impl;

import java.util.Map;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.eclipse.emf.cdo.common.model.CDOPackageRegistry;
import org.jscience.physics.amount.Amount;

import eu.cactosfp7.infrastructuremodels.physicaldc.core.ComputeNode;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.MemorySpecification;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.PhysicalDCModel;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.ProcessingUnitSpecification;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.Rack;

/**
 * The package "physicaldc", registered when first used, builds its objects for a view:
 * PhysicalDCModel, Rack, ComputeNode name=, ProcessingUnitSpecification numberOfCores= frequency=
 * (MHz), MemorySpecification size= (GB).
 */
public class CorePackageImpl implements CDOPackageRegistry.ModelPackage {

	public static final CorePackageImpl eINSTANCE = new CorePackageImpl();

	private CorePackageImpl() {
		CDOPackageRegistry.INSTANCE.putEPackage(this);
	}

	@Override
	public String getName() {
		return "physicaldc";
	}

	@Override
	public Object create(String type, Map<String, String> attributes, Object container) {
		switch (type) {
			case "PhysicalDCModel":
				return new PhysicalDCModel();
			case "Rack":
				Rack rack = new Rack();
				((PhysicalDCModel) container).getRack().add(rack);
				return rack;
			case "ComputeNode":
				ComputeNode node = new ComputeNode(attributes.get("name"));
				((Rack) container).getNodes().add(node);
				return node;
			case "ProcessingUnitSpecification":
				ProcessingUnitSpecification pus = new ProcessingUnitSpecification(Integer.parseInt(attributes.get("numberOfCores")),
						Amount.valueOf(Double.parseDouble(attributes.get("frequency")), SI.MEGA(SI.HERTZ)));
				((ComputeNode) container).getCpuSpecifications().add(pus);
				return pus;
			case "MemorySpecification":
				MemorySpecification ms = new MemorySpecification(Amount.valueOf(Double.parseDouble(attributes.get("size")), SI.GIGA(NonSI.BYTE)));
				((ComputeNode) container).getMemorySpecifications().add(ms);
				return ms;
			default:
				throw new IllegalArgumentException("unknown type " + type);
		}
	}
}
