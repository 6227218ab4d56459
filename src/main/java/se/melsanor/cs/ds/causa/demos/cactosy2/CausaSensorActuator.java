/*
 * Simulated sensor and actuator over two data center models. The full model lists every physical
 * and virtual machine, while the active model holds only the powered-up hosts plus the VMs still
 * running, and a configuration maps VMs to hosts. Each action builds a candidate model or
 * configuration and checks it with DataCenter.validate. It replaces the stored state only when
 * validation passes and returns false otherwise. The getters report every machine from the full
 * model, taking power state and placement from the active state. The nested Factory picks a demo
 * experiment and starts with only the first host powered up.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.util.ArrayList;
import java.util.Arrays;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.SensorActuator;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

public class CausaSensorActuator implements SensorActuator {
	/**
	 * Never changed after construction; it is the source for powering hosts up and for the
	 * reported machine lists.
	 */
	private DataCenter fullDataCenterModel;
	/**
	 * Replaced rather than mutated by addPM, removePM and removeVM; a host counts as powered up
	 * exactly when its id is in this model.
	 */
	private DataCenter activeDataCenterModel;
	private DataCenter.Configuration activeConfiguration;

	private CausaSensorActuator(DataCenter fullDataCenterModel, DataCenter activeDataCenterModel,
			DataCenter.Configuration activeConfiguration) {
		this.fullDataCenterModel = fullDataCenterModel;
		this.activeDataCenterModel = activeDataCenterModel;
		this.activeConfiguration = activeConfiguration;
	}

	/**
	 * Returns a new data center with pm appended, carrying over the VMs and constraints; this
	 * method does not modify the input.
	 */
	private static DataCenter addPM(DataCenter datacenter, PhysicalMachine pm) {
		ArrayList<PhysicalMachine> list = new ArrayList<PhysicalMachine>();
		list.addAll(Arrays.asList(datacenter.getPhysicalMachines()));
		list.add(pm);

		PhysicalMachine[] pms = list.toArray(new PhysicalMachine[list.size()]);
		return new DataCenter(pms, datacenter.getVirtualMachines(), datacenter.getConstraints());
	}

	private static DataCenter removePM(DataCenter datacenter, PhysicalMachine pm) {
		ArrayList<PhysicalMachine> list = new ArrayList<PhysicalMachine>();
		list.addAll(Arrays.asList(datacenter.getPhysicalMachines()));
		// Matching relies on PhysicalMachine.equals, and a machine that is not in the model is an
		// argument error.
		if (!list.remove(pm)) {
			throw new IllegalArgumentException();
		}

		PhysicalMachine[] pms = list.toArray(new PhysicalMachine[list.size()]);
		return new DataCenter(pms, datacenter.getVirtualMachines(), datacenter.getConstraints());
	}

	/**
	 * Drops every VM with the given id; an unknown id yields a model with the same VMs.
	 */
	private static DataCenter removeVM(DataCenter datacenter, VirtualMachine.Id vmId) {
		ArrayList<VirtualMachine> list = new ArrayList<VirtualMachine>();
		for (VirtualMachine vm : datacenter.getVirtualMachines()) {
			if (!vm.getId().equals(vmId)) {
				list.add(vm);
			}
		}

		VirtualMachine[] vms = list.toArray(new VirtualMachine[list.size()]);
		return new DataCenter(datacenter.getPhysicalMachines(), vms, datacenter.getConstraints());
	}

	/**
	 * Drops every mapping for the VM, so it ends up on no host.
	 */
	private static DataCenter.Configuration removeVM(DataCenter.Configuration configuration,
			VirtualMachine.Id vmId) {
		ArrayList<DataCenter.Configuration.Mapping> list;
		list = new ArrayList<DataCenter.Configuration.Mapping>();

		for (DataCenter.Configuration.Mapping mapping : configuration.getMappings()) {
			if (!mapping.getVirtualMachine().equals(vmId)) {
				list.add(mapping);
			}
		}

		DataCenter.Configuration.Mapping[] mappings;
		mappings = list.toArray(new DataCenter.Configuration.Mapping[list.size()]);
		return new DataCenter.Configuration(mappings);
	}

	public boolean placeVirtualMachine(String _vmId, String _pmId) {
		System.out.println("ACTION: PLACE " + _vmId + " @ " + _pmId);

		VirtualMachine.Id vmId = new VirtualMachine.Id(_vmId);
		PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);

		OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vmId, pmId);
		OptimizationPlan plan = new OptimizationPlan(placement);

		// The one-step plan is applied to the current configuration. Validation against the active
		// model decides whether the result is kept, so a rejected placement leaves all state
		// untouched.
		DataCenter.Configuration c = DataCenter.Configuration.enact(activeConfiguration, plan);
		if (!activeDataCenterModel.validate(c)) {
			return false;
		}

		activeConfiguration = c;
		return true;
	}

	public boolean migrateVirtualMachine(String _vmId, String _srcPMId, String _dstPMId) {
		System.out.println("ACTION: MIGRATE " + _vmId + " from " + _srcPMId + " -> " + _dstPMId);

		VirtualMachine.Id vmId = new VirtualMachine.Id(_vmId);
		PhysicalMachine.Id srcPMId = new PhysicalMachine.Id(_srcPMId);
		PhysicalMachine.Id dstPMId = new PhysicalMachine.Id(_dstPMId);

		OptimizationPlan.Migration migration;
		migration = new OptimizationPlan.Migration(vmId, srcPMId, dstPMId);
		OptimizationPlan plan = new OptimizationPlan(migration);

		// Uses the same validate-then-commit pattern as placeVirtualMachine.
		DataCenter.Configuration c = DataCenter.Configuration.enact(activeConfiguration, plan);
		if (!activeDataCenterModel.validate(c)) {
			return false;
		}

		activeConfiguration = c;
		return true;
	}

	public boolean terminateVirtualMachine(String _vmId, String _pmId) {
		System.out.println("ACTION: TERMINATE " + _vmId + " @ " + _pmId);

		VirtualMachine.Id vmId = new VirtualMachine.Id(_vmId);
		PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);

		// Only checks that the named host is powered up; the VM is then removed from the active
		// model and from all its mappings, wherever it runs.
		if (!this.activeDataCenterModel.hasPhysicalMachine(pmId)) {
			return false;
		}
		if (!this.activeDataCenterModel.hasVirtualMachine(vmId)) {
			return false;
		}
		// The full model keeps the VM, so getVirtualMachines still lists it afterwards, with an
		// empty host string.
		this.activeDataCenterModel = removeVM(this.activeDataCenterModel, vmId);
		this.activeConfiguration = removeVM(this.activeConfiguration, vmId);
		return true;
	}

	public boolean powerUpPhysicalMachine(String _pmId) {
		System.out.println("ACTION: POWER UP " + _pmId);

		PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);

		// Fails for a host that is already up or that the full model does not know.
		if (this.activeDataCenterModel.hasPhysicalMachine(pmId)) {
			return false;
		}

		if (!this.fullDataCenterModel.hasPhysicalMachine(pmId)) {
			return false;
		}

		PhysicalMachine pm = this.fullDataCenterModel.getPhysicalMachine(pmId);
		DataCenter dc = addPM(this.activeDataCenterModel, pm);
		// The unchanged configuration must still validate with the added host before the change is
		// committed.
		if (!dc.validate(this.activeConfiguration)) {
			return false;
		}

		this.activeDataCenterModel = dc;

		return true;
	}

	public boolean powerDownPhysicalMachine(String _pmId) {
		System.out.println("ACTION: POWER DOWN " + _pmId);

		PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);

		if (!this.activeDataCenterModel.hasPhysicalMachine(pmId)) {
			return false;
		}

		if (!this.fullDataCenterModel.hasPhysicalMachine(pmId)) {
			return false;
		}

		PhysicalMachine pm = this.activeDataCenterModel.getPhysicalMachine(pmId);

		// A host still running VMs cannot be powered down; its VMs must be migrated or terminated
		// first.
		if (this.activeDataCenterModel.getVirtualMachines(pm, this.activeConfiguration).length > 0) {
			return false;
		}

		DataCenter dc = removePM(this.activeDataCenterModel, pm);
		if (!dc.validate(this.activeConfiguration)) {
			return false;
		}

		this.activeDataCenterModel = dc;

		return true;
	}

	public se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM[] getPhysicalMachines() {
		ArrayList <se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM> list = new ArrayList<se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM>();
		for (PhysicalMachine pm : this.fullDataCenterModel.getPhysicalMachines()) {
			String id = pm.getIdAsString();
			int ram = pm.getRAM();
			// Power state is derived from membership in the active model, not stored separately.
			boolean power = this.activeDataCenterModel.hasPhysicalMachine(pm.getId());
			list.add(new se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM(id, ram, power));
		}
		return list.toArray(new se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM[list.size()]);
	}

	public se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM[] getVirtualMachines() {
		ArrayList <se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM> list = new ArrayList<se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM>();
		for (VirtualMachine vm : this.fullDataCenterModel.getVirtualMachines()) {
			String id = vm.getIdAsString();
			int ram = vm.getRAM();
			PhysicalMachine.Id[] pmIds = this.activeConfiguration.getPhysicalMachines(vm.getId());
			// An unplaced or terminated VM reports an empty host string; if several hosts are
			// returned, only the first is reported.
			String pm = (pmIds.length > 0) ? pmIds[0].toString() : "";
			list.add(new se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM(id, ram, pm));
		}
		return list.toArray(new se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM[list.size()]);
	}
	
	public static class Factory implements SensorActuator.Factory {
		private static Experiment getExperiment(int index) {
			// Demo indices run from 1 to 6; any other value is rejected, with the index as the
			// message.
			switch (index) {
			case 1:
				return ExperimentSetup.getDemoExperiment1();
			case 2:
				return ExperimentSetup.getDemoExperiment2();
			case 3:
				return ExperimentSetup.getDemoExperiment3();
			case 4:
				return ExperimentSetup.getDemoExperiment4();
			case 5:
				return ExperimentSetup.getDemoExperiment5();
			case 6:
				return ExperimentSetup.getDemoExperiment6();
			default:
				throw new IllegalArgumentException(Integer.toString(index));
			}
		}
		
		private static DataCenter getMinimalStartDC(DataCenter datacenter) {
			PhysicalMachine[] pms = datacenter.getPhysicalMachines();
			VirtualMachine[] vms = datacenter.getVirtualMachines();
			Constraint[] constraints = datacenter.getConstraints();

			// Assumes at least one physical machine; all VMs and constraints are kept while only
			// the first host starts powered up.
			PhysicalMachine[] p = { pms[0] };
			return new DataCenter(p, vms, constraints);
		}
		
		public SensorActuator getInstance(String[] args) {
			// Defaults to demo 1 when there are no arguments; a non-numeric first argument makes
			// Integer.parseInt throw NumberFormatException.
			int demoIndex = (args.length > 0) ? Integer.parseInt(args[0]) : 1;		
			Experiment experiment = getExperiment(demoIndex);
			
			System.out.println("CACTOS Y2 DEMO #" + demoIndex);
			System.out.println("  " + experiment.getDataCenter().getPhysicalMachines().length + " PMs");
			System.out.println("  " + experiment.getDataCenter().getVirtualMachines().length + " VMs");
			System.out.println();
			
			DataCenter fullDataCenterModel = experiment.getDataCenter();
			DataCenter activeDataCenterModel = getMinimalStartDC(fullDataCenterModel);
			DataCenter.Configuration activeConfiguration = experiment.getConfiguration();
			return new CausaSensorActuator(fullDataCenterModel, activeDataCenterModel, activeConfiguration);
		}
	}

}
