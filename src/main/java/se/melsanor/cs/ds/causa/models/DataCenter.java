/*
 * Models a data center made of a fixed set of physical machines, virtual machines and constraints,
 * and checks placements against them. A placement is a Configuration: an immutable set of VM-to-PM
 * id mappings that are indexed both ways. The constructor checks the machine counts and rejects
 * duplicates, copies the arrays, builds id lookup maps and a ConstraintMap that files every
 * constraint under the machine ids it applies to. validate and canHost resolve a configuration's
 * ids through those maps and then run the filed constraints. Configuration.enact applies a plan's
 * actions one at a time, and each action yields a fresh Configuration.
 */
package se.melsanor.cs.ds.causa.models;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.GlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * Instances are not changed after construction, because every query takes the Configuration as an
 * argument rather than storing it.
 */
public class DataCenter implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both bounds are inclusive, so the constructor rejects zero physical machines.
	 */
	public static final int MIN_NRPHYSICALMACHINES = 1;
	public static final int MAX_NRPHYSICALMACHINES = 10000;
	
	/**
	 * Zero virtual machines is allowed, which gives a data center with only empty hosts.
	 */
	public static final int MIN_NRVIRTUALMACHINES = 0;
	public static final int MAX_NRVIRTUALMACHINES = 100000;
	
	/**
	 * The DataCenter comparator walks these arrays by index, so the order the caller passed in
	 * matters there.
	 */
	private final PhysicalMachine[] physicalMachines;
	private final VirtualMachine[] virtualMachines;
	
	private final Constraint[] constraints;
	
	/**
	 * Id lookup tables filled from the arrays; if an id repeats, the later element is the one
	 * stored.
	 */
	private final HashMap<PhysicalMachine.Id, PhysicalMachine> physicalMachineMap;
	private final HashMap<VirtualMachine.Id, VirtualMachine> virtualMachineMap;
	
	/**
	 * Precomputed per-id constraint lists, so a validation never has to scan every constraint for
	 * every machine.
	 */
	private final ConstraintMap constraintMap;
	
	public DataCenter(PhysicalMachine[] physicalMachines, VirtualMachine[] virtualMachines, Constraint[] constraints) {
		if (physicalMachines.length < MIN_NRPHYSICALMACHINES) throw new IllegalArgumentException();
		if (physicalMachines.length > MAX_NRPHYSICALMACHINES) throw new IllegalArgumentException();
		
		if (virtualMachines.length < MIN_NRVIRTUALMACHINES) throw new IllegalArgumentException();
		if (virtualMachines.length > MAX_NRVIRTUALMACHINES) throw new IllegalArgumentException();
		
		// Duplicates are found by comparing set size to array length, using the machines' equals
		// and hashCode; for example [a, b, a] gives a set of 2 against a length of 3 and is
		// rejected.
		HashSet<PhysicalMachine> pmSet = new HashSet<>();
		pmSet.addAll(Arrays.asList(physicalMachines));
		if (pmSet.size() != physicalMachines.length) throw new IllegalArgumentException();
		
		HashSet<VirtualMachine> vmSet = new HashSet<>();
		vmSet.addAll(Arrays.asList(virtualMachines));
		if (vmSet.size() != virtualMachines.length) throw new IllegalArgumentException();
		
		// Shallow copies, so later changes to the caller's arrays do not reach this object, while
		// the machine objects themselves are shared.
		this.physicalMachines = physicalMachines.clone();
		this.virtualMachines = virtualMachines.clone();
		this.constraints = constraints.clone();
		
		this.physicalMachineMap = new HashMap<>();
		for (PhysicalMachine pm : physicalMachines) {
			this.physicalMachineMap.put(pm.getId(), pm);
		}
		this.virtualMachineMap = new HashMap<>();
		for (VirtualMachine vm : virtualMachines) {
			this.virtualMachineMap.put(vm.getId(), vm);
		}
		
		// Built from the same contents as the copies above, so the constraint lookups and the
		// machine arrays agree.
		this.constraintMap = new ConstraintMap(physicalMachines, virtualMachines, constraints);
	}
	
	public boolean hasPhysicalMachine(PhysicalMachine.Id id) {
		return physicalMachineMap.containsKey(id);
	}
	
	/**
	 * Throws instead of returning null for an unknown id; call hasPhysicalMachine first when
	 * absence is expected.
	 */
	public PhysicalMachine getPhysicalMachine(PhysicalMachine.Id id) {
		PhysicalMachine physicalMachine = physicalMachineMap.get(id);
		if (physicalMachine == null) throw new IllegalArgumentException();
		return physicalMachine;
	}
	
	public boolean hasVirtualMachine(VirtualMachine.Id id) {
		return virtualMachineMap.containsKey(id);
	}
	
	public VirtualMachine getVirtualMachine(VirtualMachine.Id id) {
		VirtualMachine virtualMachine = virtualMachineMap.get(id);
		if (virtualMachine == null) throw new IllegalArgumentException();
		return virtualMachine;
	}
	
	/**
	 * Returns a copy so callers cannot reorder the internal array that the comparator and the
	 * iteration order depend on.
	 */
	public PhysicalMachine[] getPhysicalMachines() {
		return physicalMachines.clone();
	}
	
	public VirtualMachine[] getVirtualMachines() {
		return virtualMachines.clone();
	}
	
	public Constraint[] getConstraints() {
		return constraints.clone();
	}
	
	/**
	 * Resolves the host's VMs through the configuration first; this throws
	 * IllegalArgumentException if the host is unknown or a mapped VM id is not in this data
	 * center.
	 */
	public boolean isValidLocalConfiguration(PhysicalMachine physicalMachine, Configuration configuration) {
		VirtualMachine[] virtualMachines = getVirtualMachines(physicalMachine, configuration);
		return isValidLocalConfiguration(physicalMachine, virtualMachines);
	}
	
	/**
	 * Runs every constraint filed under this host's id, both direct ones and those derived from
	 * global constraints, and stops at the first failure; a host with no constraints passes.
	 */
	public boolean isValidLocalConfiguration(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		ArrayList<PhysicalMachineConstraint> constraints = constraintMap.getPhysicalMachineConstraints(physicalMachine.getId());
		for (PhysicalMachineConstraint constraint : constraints) {
			if (!constraint.satisfied(physicalMachine, virtualMachines)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks run from cheapest to widest: id membership, then each host's local constraints, then
	 * per-VM constraints, then global ones, and the first failure returns false.
	 */
	public boolean validate(Configuration configuration) {
		// The id check must come first, because the lookups below throw on unknown ids, and this
		// turns such a configuration into a plain false.
		for (Configuration.Mapping mapping : configuration.mappings) {
			if (!physicalMachineMap.containsKey(mapping.physicalMachine)) return false;
			if (!virtualMachineMap.containsKey(mapping.virtualMachine)) return false;
		}
		for (PhysicalMachine physicalMachine : physicalMachines) {
			if (!isValidLocalConfiguration(physicalMachine, configuration)) return false;
		}
		for (VirtualMachine virtualMachine : virtualMachines) {
			// VM constraints only run for a VM on exactly one host; an unplaced VM, or one mapped
			// to two or more hosts, is skipped here.
			PhysicalMachine[] pms = getPhysicalMachines(virtualMachine, configuration);
			if (pms.length == 1) {
				PhysicalMachine physicalMachine = pms[0];
				ArrayList<VirtualMachineConstraint> constraints = constraintMap.getVirtualMachineConstraints(virtualMachine.getId());
				for (VirtualMachineConstraint constraint : constraints) {
					// The constraint gets the virtual machines placed on this host.
					if (!constraint.satisfied(physicalMachine, getVirtualMachines(physicalMachine, configuration))) {
						return false;
					}
				}
			}
		}
		// Global constraints see the whole data center and configuration, not a single host.
		for (GlobalConstraint constraint : constraintMap.getGlobalConstraints()) {
			if (!constraint.satisfied(this, configuration)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the host's prospective contents from its current VMs plus the new ones and tests only
	 * that host's local constraints; VM and global constraints are not checked.
	 */
	private boolean _canHost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines, Configuration configuration) {
		VirtualMachine[] existingVMs = getVirtualMachines(physicalMachine, configuration);
		VirtualMachine[] vms = Util.merge(existingVMs, virtualMachines);
		return isValidLocalConfiguration(physicalMachine, vms);
	}
	
	public boolean canHost(PhysicalMachine.Id physicalMachine, VirtualMachine.Id virtualMachine, Configuration configuration) {
		return canHost(physicalMachine, new VirtualMachine.Id[]{virtualMachine}, configuration);
	}
	
	/**
	 * Resolves every id up front and throws IllegalArgumentException on the first unknown one; an
	 * empty array just tests the host's current contents.
	 */
	public boolean canHost(PhysicalMachine.Id physicalMachine, VirtualMachine.Id[] virtualMachines, Configuration configuration) {
		PhysicalMachine pm = physicalMachineMap.get(physicalMachine); if (pm == null) throw new IllegalArgumentException();
		VirtualMachine[] vms = new VirtualMachine[virtualMachines.length];
		for (int i = 0; i < vms.length; i++) {
			VirtualMachine vm = virtualMachineMap.get(virtualMachines[i]); if (vm == null) throw new IllegalArgumentException();
			vms[i] = vm;
		}
		return _canHost(pm, vms, configuration);
	}
	
	public boolean canHost(PhysicalMachine physicalMachine, VirtualMachine virtualMachine, Configuration configuration) {
		return canHost(physicalMachine, new VirtualMachine[]{virtualMachine}, configuration);
	}
	
	/**
	 * Membership is checked by id only, and the passed objects are then used as given.
	 */
	public boolean canHost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines, Configuration configuration) {
		if (!physicalMachineMap.containsKey(physicalMachine.getId())) throw new IllegalArgumentException();
		for (VirtualMachine virtualMachine : virtualMachines) {
			if (!virtualMachineMap.containsKey(virtualMachine.getId())) throw new IllegalArgumentException();
		}
		return _canHost(physicalMachine, virtualMachines, configuration);
	}
	
	/**
	 * The result follows the order of the configuration's mappings for this host, and the
	 * exception message names the first VM id that cannot be resolved.
	 */
	public VirtualMachine[] getVirtualMachines(PhysicalMachine.Id physicalMachine, Configuration configuration) {
		PhysicalMachine pm = physicalMachineMap.get(physicalMachine); if (pm == null) throw new IllegalArgumentException();
		VirtualMachine.Id[] vmIds = configuration.getVirtualMachines(physicalMachine);
		VirtualMachine[] vms = new VirtualMachine[vmIds.length];
		for (int i = 0; i < vms.length; i++) {
			VirtualMachine vm = virtualMachineMap.get(vmIds[i]);
			if (vm == null) throw new IllegalArgumentException(vmIds[i].toString());
			vms[i] = vm;
		}
		return vms;
	}
	
	public VirtualMachine[] getVirtualMachines(PhysicalMachine physicalMachine, Configuration configuration) {
		return getVirtualMachines(physicalMachine.getId(), configuration);
	}
	
	/**
	 * Keeps only the VMs on this host that are mapped to exactly one host; for mappings v1@p1,
	 * v2@p1 and v2@p2, asking for p1 returns [v1].
	 */
	public VirtualMachine[] getNonMigratingVirtualMachines(PhysicalMachine.Id physicalMachine, Configuration configuration) {
		PhysicalMachine pm = physicalMachineMap.get(physicalMachine); if (pm == null) throw new IllegalArgumentException();
		VirtualMachine.Id[] vmIds = configuration.getVirtualMachines(physicalMachine);
		ArrayList<VirtualMachine> list = new ArrayList<>();
		for (VirtualMachine.Id vmId : vmIds) {
			if (configuration.getNrPhysicalMachines(vmId) == 1) {
				VirtualMachine vm = virtualMachineMap.get(vmId); if (vm == null) throw new IllegalArgumentException();
				list.add(vm);
			}
		}
		return list.toArray(new VirtualMachine[list.size()]);
	}
	
	/**
	 * The length tells the placement state: 0 when unplaced, 1 when placed, and more when the VM
	 * is mapped to several hosts.
	 */
	public PhysicalMachine[] getPhysicalMachines(VirtualMachine.Id virtualMachine, Configuration configuration) {
		VirtualMachine vm = virtualMachineMap.get(virtualMachine); if (vm == null) throw new IllegalArgumentException();
		PhysicalMachine.Id[] pmIds = configuration.getPhysicalMachines(virtualMachine);
		PhysicalMachine[] pms = new PhysicalMachine[pmIds.length];
		for (int i = 0; i < pms.length; i++) {
			PhysicalMachine pm = physicalMachineMap.get(pmIds[i]); if (pm == null) throw new IllegalArgumentException();
			pms[i] = pm;
		}
		return pms;
	}
	
	public PhysicalMachine[] getPhysicalMachines(VirtualMachine virtualMachine, Configuration configuration) {
		return getPhysicalMachines(virtualMachine.getId(), configuration);
	}
	
	/**
	 * Iterates this data center's VMs, so mappings for ids outside it never show up here.
	 */
	public VirtualMachine[] getUnplacedVirtualMachines(Configuration configuration) {
		ArrayList<VirtualMachine> vms = new ArrayList<>();
		for (VirtualMachine vm : virtualMachines) {
			if (configuration.getNrPhysicalMachines(vm.getId()) == 0) {
				vms.add(vm);
			}
		}
		return vms.toArray(new VirtualMachine[vms.size()]);
	}
	
	/**
	 * Counts exactly one host per VM, so VMs mapped to several hosts are excluded even though they
	 * are placed.
	 */
	public VirtualMachine[] getPlacedNonMigratingVirtualMachines(Configuration configuration) {
		ArrayList<VirtualMachine> vms = new ArrayList<>();
		for (VirtualMachine vm : virtualMachines) {
			if (configuration.getNrPhysicalMachines(vm.getId()) == 1) {
				vms.add(vm);
			}
		}
		return vms.toArray(new VirtualMachine[vms.size()]);
	}
	
	/**
	 * Idle means no VM id is mapped to the host in this configuration, whatever the constraints
	 * say.
	 */
	public PhysicalMachine[] getIdlePhysicalMachines(Configuration configuration) {
		ArrayList<PhysicalMachine> pms = new ArrayList<>();
		for (PhysicalMachine pm : physicalMachines) {
			if (configuration.getVirtualMachines(pm.getId()).length < 1) {
				pms.add(pm);
			}
		}
		return pms.toArray(new PhysicalMachine[pms.size()]);
	}
	
	public PhysicalMachine[] getNonIdlePhysicalMachines(Configuration configuration) {
		ArrayList<PhysicalMachine> pms = new ArrayList<>();
		for (PhysicalMachine pm : physicalMachines) {
			if (configuration.getVirtualMachines(pm.getId()).length > 0) {
				pms.add(pm);
			}
		}
		return pms.toArray(new PhysicalMachine[pms.size()]);
	}
	
	/**
	 * Lookups here return the stored lists themselves, not copies.
	 */
	private static class ConstraintMap implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Shared empty results for ids with no filed constraints, which lets callers iterate
		 * without a null check.
		 */
		private static final ArrayList<PhysicalMachineConstraint> EMPTY_PMCONSTRAINTS = new ArrayList<>();
		private static final ArrayList<VirtualMachineConstraint> EMPTY_VMCONSTRAINTS = new ArrayList<>();
		
		private final ArrayList<GlobalConstraint> globalConstraints;
		
		private final HashMap<PhysicalMachine.Id, ArrayList<PhysicalMachineConstraint>> pmConstraintMap;
		private final HashMap<VirtualMachine.Id, ArrayList<VirtualMachineConstraint>> vmConstraintMap;
		
		public ConstraintMap(PhysicalMachine[] physicalMachines, VirtualMachine[] virtualMachines, Constraint[] constraints) {
			globalConstraints = new ArrayList<>();
			
			pmConstraintMap = new HashMap<>();
			vmConstraintMap = new HashMap<>();
			
			// The three instanceof tests are independent, so a constraint that implements several
			// kinds is filed under each kind.
			for (Constraint constraint : constraints) {
				if (constraint instanceof GlobalConstraint) {
					this.globalConstraints.add((GlobalConstraint) constraint);
				}
				
				if (constraint instanceof PhysicalMachineConstraint) {
					PhysicalMachineConstraint pmc = (PhysicalMachineConstraint) constraint;
					// isSubject decides which hosts a constraint covers, so one constraint object
					// can sit in many hosts' lists.
					for (PhysicalMachine pm : physicalMachines) {
						if (pmc.isSubject(pm)) {
							ArrayList<PhysicalMachineConstraint> pmConstraintList = this.pmConstraintMap.get(pm.getId());
							if (pmConstraintList == null) {
								pmConstraintList = new ArrayList<PhysicalMachineConstraint>();
								this.pmConstraintMap.put(pm.getId(), pmConstraintList);
							}
							pmConstraintList.add(pmc);
						}
					}
				}
				
				if (constraint instanceof VirtualMachineConstraint) {
					VirtualMachineConstraint vmc = (VirtualMachineConstraint) constraint;
					// The same filing as for hosts, keyed by VM id.
					for (VirtualMachine vm : virtualMachines) {
						if (vmc.isSubject(vm)) {
							ArrayList<VirtualMachineConstraint> vmConstraintList = this.vmConstraintMap.get(vm.getId());
							if (vmConstraintList == null) {
								vmConstraintList = new ArrayList<VirtualMachineConstraint>();
								this.vmConstraintMap.put(vm.getId(), vmConstraintList);
							}
							vmConstraintList.add(vmc);
						}
					}
				}
			}
			
			// global constraints also contribute local constraints derived from them
			for (Constraint constraint : constraints) {
				// This second pass runs after every direct constraint is filed, so in each list
				// the direct constraints come before those derived from global constraints.
				if (constraint instanceof GlobalConstraint) {
					GlobalConstraint gc = (GlobalConstraint) constraint;
					PhysicalMachineConstraint[] pmcs = gc.deriveLocalConstraints(physicalMachines);
					
					for (PhysicalMachineConstraint pmc : pmcs) {
						for (PhysicalMachine pm : physicalMachines) {
							if (pmc.isSubject(pm)) {
								ArrayList<PhysicalMachineConstraint> pmConstraintList = this.pmConstraintMap.get(pm.getId());
								if (pmConstraintList == null) {
									pmConstraintList = new ArrayList<PhysicalMachineConstraint>();
									this.pmConstraintMap.put(pm.getId(), pmConstraintList);
								}
								pmConstraintList.add(pmc);
							}
						}
					}
					
					// The overload taking VMs gives the VM-level constraints derived from the same
					// global constraint, and they are filed through isSubject like the direct
					// ones.
					VirtualMachineConstraint[] vmcs = gc.deriveLocalConstraints(virtualMachines);
					for (VirtualMachineConstraint vmc : vmcs) {
						for (VirtualMachine vm : virtualMachines) {
							if (vmc.isSubject(vm)) {
								ArrayList<VirtualMachineConstraint> vmConstraintList = this.vmConstraintMap.get(vm.getId());
								if (vmConstraintList == null) {
									vmConstraintList = new ArrayList<VirtualMachineConstraint>();
									this.vmConstraintMap.put(vm.getId(), vmConstraintList);
								}
								vmConstraintList.add(vmc);
							}
						}
					}
				}
			}
		}
		
		/**
		 * Holds only the global constraints themselves; their derived local parts are already in
		 * the per-id maps.
		 */
		public ArrayList<GlobalConstraint> getGlobalConstraints() {
			return this.globalConstraints;
		}
		
		public ArrayList<PhysicalMachineConstraint> getPhysicalMachineConstraints(PhysicalMachine.Id id) {
			ArrayList<PhysicalMachineConstraint> constraints = this.pmConstraintMap.get(id);
			return constraints != null ? constraints : EMPTY_PMCONSTRAINTS;
		}
		
		public ArrayList<VirtualMachineConstraint> getVirtualMachineConstraints(VirtualMachine.Id id) {
			ArrayList<VirtualMachineConstraint> constraints = this.vmConstraintMap.get(id);
			return constraints != null ? constraints : EMPTY_VMCONSTRAINTS;
		}
		
	}
	
	/**
	 * A VM may map to several hosts; only an exact repeat of a VM/PM pair is forbidden.
	 */
	public static class Configuration implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public static class Mapping implements Serializable {
			
			private static final long serialVersionUID = 1L;
			
			private final VirtualMachine.Id virtualMachine;
			private final PhysicalMachine.Id physicalMachine;
			
			/**
			 * Built from both ids' toString joined by "@" (for example v1@p1), and equals and
			 * hashCode rely only on it.
			 */
			private final String id;
			
			public Mapping(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine) {
				this.virtualMachine = virtualMachine;
				this.physicalMachine = physicalMachine;
				this.id = "" + virtualMachine + "@" + physicalMachine;
			}
			
			public VirtualMachine.Id getVirtualMachine() {
				return this.virtualMachine;
			}
			
			public PhysicalMachine.Id getPhysicalMachine() {
				return this.physicalMachine;
			}
			
			/**
			 * Two mappings are equal when their combined id strings match.
			 */
			@Override
			public boolean equals(Object o) {
				if (!(o instanceof Mapping)) return false;
				return this.id.equals(((Mapping) o).id);
			}
			
			@Override
			public int hashCode() {
				return this.id.hashCode();
			}
			
			@Override
			public String toString() {
				return this.id.toString();
			}
			
			/**
			 * Orders by VM id first and breaks ties by PM id, using the ids' compareTo.
			 */
			public static class _Comparator implements Comparator<Mapping> {
				
				public static _Comparator SINGLETON = new _Comparator();
				
				private _Comparator() { }
				
				@Override
				public int compare(Mapping lhs, Mapping rhs) {
					int valueVirtualMachine = lhs.virtualMachine.compareTo(rhs.virtualMachine);
					if (valueVirtualMachine != 0) return valueVirtualMachine;
					int valuePhysicalMachine = lhs.physicalMachine.compareTo(rhs.physicalMachine);
					if (valuePhysicalMachine != 0) return valuePhysicalMachine;
					return 0;
				}
			}
		}
		
		/**
		 * Kept in the order given, which toString, enact and the Configuration comparator depend
		 * on.
		 */
		private final Mapping[] mappings;
		
		/**
		 * Two indexes built from the same mappings: VM to hosts and host to VMs, each list in
		 * mapping order.
		 */
		private final HashMap<VirtualMachine.Id, ArrayList<PhysicalMachine.Id>> vmToPMMap;
		private final HashMap<PhysicalMachine.Id, ArrayList<VirtualMachine.Id>> pmToVMMap;
		
		public Configuration() {
			this(new Mapping[0]);
		}
		
		/**
		 * Rejects exact repeats: [v1@p1, v1@p1] throws, while [v1@p1, v1@p2] is accepted.
		 */
		public Configuration(Mapping[] mappings) {
			final HashSet<Mapping> set = new HashSet<>(); set.addAll(Arrays.asList(mappings));
			if (set.size() != mappings.length) throw new IllegalArgumentException();
			
			this.mappings = mappings.clone();
			this.vmToPMMap = new HashMap<>();
			for (Mapping mapping : mappings) {
				ArrayList<PhysicalMachine.Id> list = this.vmToPMMap.get(mapping.virtualMachine);
				if (list == null) {
					list = new ArrayList<PhysicalMachine.Id>();
					this.vmToPMMap.put(mapping.virtualMachine, list);
				}
				list.add(mapping.physicalMachine);
			}
			this.pmToVMMap = new HashMap<>();
			for (Mapping mapping : mappings) {
				ArrayList<VirtualMachine.Id> list = this.pmToVMMap.get(mapping.physicalMachine);
				if (list == null) {
					list = new ArrayList<VirtualMachine.Id>();
					this.pmToVMMap.put(mapping.physicalMachine, list);
				}
				list.add(mapping.virtualMachine);
			}
		}
		
		public Mapping[] getMappings() {
			return this.mappings.clone();
		}
		
		/**
		 * An id with no mappings yields 0 rather than an error, even if the id is in no data
		 * center.
		 */
		public int getNrPhysicalMachines(VirtualMachine.Id virtualMachine) {
			ArrayList<PhysicalMachine.Id> list = this.vmToPMMap.get(virtualMachine);
			return list != null ? list.size() : 0;
		}
		
		public PhysicalMachine.Id[] getPhysicalMachines(VirtualMachine.Id virtualMachine) {
			ArrayList<PhysicalMachine.Id> list = this.vmToPMMap.get(virtualMachine);
			return list != null ? list.toArray(new PhysicalMachine.Id[list.size()]) : new PhysicalMachine.Id[0];
		}
		
		public int getNrVirtualMachines(PhysicalMachine.Id physicalMachine) {
			ArrayList<VirtualMachine.Id> list = this.pmToVMMap.get(physicalMachine);
			return list != null ? list.size() : 0;
		}
		
		public VirtualMachine.Id[] getVirtualMachines(PhysicalMachine.Id physicalMachine) {
			ArrayList<VirtualMachine.Id> list = this.pmToVMMap.get(physicalMachine);
			return list != null ? list.toArray(new VirtualMachine.Id[list.size()]) : new VirtualMachine.Id[0];
		}
		
		/**
		 * True only if this exact VM/PM pair is among the mappings.
		 */
		public boolean isCurrentPlacement(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine) {
			ArrayList<PhysicalMachine.Id> list = this.vmToPMMap.get(virtualMachine);
			return list != null && list.contains(physicalMachine);
		}
		
		/**
		 * Hosts without mappings are skipped; the ids passed must be distinct, since a repeated
		 * host id would produce repeated mappings and the constructor would throw.
		 */
		public Configuration getSubset(PhysicalMachine.Id[] physicalMachines) {
			ArrayList<Mapping> list = new ArrayList<>();
			for (PhysicalMachine.Id physicalMachine : physicalMachines) {
				ArrayList<VirtualMachine.Id> virtualMachines = this.pmToVMMap.get(physicalMachine);
				if (virtualMachines == null) continue;
				for (VirtualMachine.Id virtualMachine : virtualMachines) {
					list.add(new Mapping(virtualMachine, physicalMachine));
				}
			}
			return new Configuration(list.toArray(new Mapping[list.size()]));
		}
		
		/**
		 * Collects every host a plan touches, both placement targets and both ends of a migration,
		 * and keeps those hosts' current mappings; any other action type throws
		 * IllegalStateException.
		 */
		public Configuration getAffectedSubset(OptimizationPlan plan) {
			// The set keeps a host that several actions touch from being added twice, which would
			// otherwise make the Configuration constructor throw.
			HashSet<PhysicalMachine.Id> set = new HashSet<>(); 
			for (OptimizationPlan.Action action : plan.getActions()) {
				if (action instanceof OptimizationPlan.Placement) {
					OptimizationPlan.Placement placement = (OptimizationPlan.Placement) action;
					set.add(placement.getPhysicalMachine());
				} else if (action instanceof OptimizationPlan.Migration) {
					OptimizationPlan.Migration migration = (OptimizationPlan.Migration) action;
					set.add(migration.getSourcePhysicalMachine());
					set.add(migration.getDestinationPhysicalMachine());
				} else {
					throw new IllegalStateException();
				}
			}
			ArrayList<Mapping> list = new ArrayList<>();
			// HashSet iteration order is unspecified, so the order of mappings in the result is
			// not fixed.
			for (PhysicalMachine.Id physicalMachine : set) {
				ArrayList<VirtualMachine.Id> virtualMachines = this.pmToVMMap.get(physicalMachine);
				if (virtualMachines != null) {
					for (VirtualMachine.Id virtualMachine : virtualMachines) {
						list.add(new Mapping(virtualMachine, physicalMachine));
					}
				}
			}
			return new Configuration(list.toArray(new Mapping[list.size()]));
		}
		
		/**
		 * Groups VMs by host; the host order follows HashMap iteration.
		 */
		@Override
		public String toString() {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("----------");
			for (PhysicalMachine.Id pm : this.pmToVMMap.keySet()) {
				pw.println(pm + " -> " + this.pmToVMMap.get(pm));
			}
			pw.println("----------");
			pw.flush();
			return sw.toString();
		}
		
		/**
		 * A placement appends a new mapping, and a repeat of an existing pair makes the
		 * constructor throw; a migration requires the VM to be on exactly one host and rewrites
		 * that mapping in place.
		 */
		private static Configuration enact(Configuration configuration, OptimizationPlan.Action action) {
			if (action instanceof OptimizationPlan.Placement) {
				OptimizationPlan.Placement placement = (OptimizationPlan.Placement) action;
				ArrayList<Mapping> list = new ArrayList<>();
				list.addAll(Arrays.asList(configuration.mappings));
				list.add(new Mapping(placement.getVirtualMachine(), placement.getPhysicalMachine()));
				return new Configuration(list.toArray(new Mapping[list.size()]));
			} else if (action instanceof OptimizationPlan.Migration) {
				OptimizationPlan.Migration migration = (OptimizationPlan.Migration) action;
				PhysicalMachine.Id[] pms = configuration.getPhysicalMachines(migration.getVirtualMachine());
				if (pms.length != 1) throw new IllegalStateException();
				
				// Works on a clone so the source configuration's array stays unchanged, and the
				// rewritten mapping keeps its index: [v1@p1, v2@p2] with v1 moved from p1 to p3
				// becomes [v1@p3, v2@p2].
				Mapping[] mappings = configuration.mappings.clone();
				for (int i = 0; i < mappings.length; i++) {
					Mapping mapping = mappings[i];
					if (mapping.virtualMachine.equals(migration.getVirtualMachine()) && mapping.physicalMachine.equals(migration.getSourcePhysicalMachine())) {
						mapping = new Mapping(migration.getVirtualMachine(), migration.getDestinationPhysicalMachine());
						mappings[i] = mapping;
						break;
					}
				}
				return new Configuration(mappings);
			} else {
				throw new IllegalStateException();
			}
		}
		
		/**
		 * Actions apply in plan order, and each one sees the result of the one before; the input
		 * configuration is never modified.
		 */
		public static Configuration enact(Configuration configuration, OptimizationPlan plan) {
			Configuration c = configuration;
			for (OptimizationPlan.Action action : plan.getActions()) {
				c = enact(c, action);
			}
			return c;
		}
		
		/**
		 * A shorter mapping array sorts first; equal lengths are compared mapping by mapping by
		 * index, so the same mappings in a different order can compare nonzero.
		 */
		public static class _Comparator implements Comparator<Configuration> {

			public static _Comparator SINGLETON = new _Comparator();
			
			private _Comparator() { }
			
			@Override
			public int compare(Configuration lhs, Configuration rhs) {
				if (lhs.mappings.length != rhs.mappings.length) {
					return lhs.mappings.length < rhs.mappings.length ? -1 : 1;
				}
				for (int i = 0; i < lhs.mappings.length; i++) {
					Mapping lhsMapping = lhs.mappings[i];
					Mapping rhsMapping = rhs.mappings[i];
					int value;
					value = Mapping._Comparator.SINGLETON.compare(lhsMapping, rhsMapping);
					if (value != 0) return value;
				}
				return 0;
			}
		}
	}
	
	/**
	 * Compares the physical machine count, then the machines by index, then the same for the
	 * virtual machines; constraints are not compared. For example, a data center with 2 hosts
	 * sorts before one with 3, whatever their VMs.
	 */
	public static class _Comparator implements Comparator<DataCenter> {

		public static _Comparator SINGLETON = new _Comparator();
		
		private _Comparator() { }
		
		@Override
		public int compare(DataCenter lhs, DataCenter rhs) {
			if (lhs.physicalMachines.length != rhs.physicalMachines.length) {
				return lhs.physicalMachines.length < rhs.physicalMachines.length ? -1 : 1;
			}
			for (int i = 0; i < lhs.physicalMachines.length; i++) {
				final PhysicalMachine lhsPhysicalMachine = lhs.physicalMachines[i];
				final PhysicalMachine rhsPhysicalMachine = rhs.physicalMachines[i];
				int value;
				value = AbstractMachine._Comparator.SINGLETON.compare(lhsPhysicalMachine, rhsPhysicalMachine);
				if (value != 0) return value;
			}
			if (lhs.virtualMachines.length != rhs.virtualMachines.length) {
				return lhs.virtualMachines.length < rhs.virtualMachines.length ? -1 : 1;
			}
			for (int i = 0; i < lhs.virtualMachines.length; i++) {
				final VirtualMachine lhsVirtualMachine = lhs.virtualMachines[i];
				final VirtualMachine rhsVirtualMachine = rhs.virtualMachines[i];
				int value;
				value = AbstractMachine._Comparator.SINGLETON.compare(lhsVirtualMachine, rhsVirtualMachine);
				if (value != 0) return value;
			}
			return 0;
		}
	}
}
