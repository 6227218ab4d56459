/*
 * Builds, stores and compares simulation experiments, each pairing a DataCenter (PMs, VMs and
 * constraints) with a Configuration that maps VMs to PMs. Experiments come from a fixed
 * sixteen-machine hardware list, from randomly generated PMs, or from models read from a CDO
 * repository over a Net4j TCP session. For the first two, getExperiment creates four random VMs
 * per PM, picks a subset to preplace, and calls getRandomValidConfiguration. That method places
 * VMs at random and then applies RandomValidationReconfiguration plans until the DataCenter
 * validates. Accessor writes and reads experiments through Java object streams, loading only
 * allow-listed classes, and _Comparator orders experiments by data center and then by
 * configuration.
 */
package se.melsanor.cs.ds.causa.simulator;

import eu.cactosfp7.cdosession.CactosCdoSession;
import eu.cactosfp7.cdosession.settings.CactosUser;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.Hypervisor;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.LogicalDCModel;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualMemory;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualProcessingUnit;
import eu.cactosfp7.infrastructuremodels.logicaldc.core.impl.CorePackageImpl;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.AbstractNode;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.ComputeNode;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.MemorySpecification;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.PhysicalDCModel;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.ProcessingUnitSpecification;
import eu.cactosfp7.infrastructuremodels.physicaldc.core.Rack;
import eu.cactosfp7.optimisationplan.OptimisationplanPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.EList;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.lifecycle.ILifecycle;
import org.eclipse.net4j.util.lifecycle.LifecycleEventAdapter;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;

import se.melsanor.cs.ds.causa.algorithms.RandomValidationReconfiguration;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoCPUCoreOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.AbstractMachine.CPU;
import se.melsanor.cs.ds.causa.models.AbstractMachine.CPU.Core;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration.Mapping;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * Accessor serialises instances whole, so the data center and configuration held here are written
 * and read along with the experiment.
 */
public class Experiment implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This and the next three zero constants fill the storage and network arguments of every
	 * randomly generated PM and VM, so those values are zero in all random experiments.
	 */
	private static final int STORAGECAPACITY = 0;

	private static final int STORAGEPERFORMANCE = 0;

	private static final int NETWORKCAPACITY = 0;

	private static final int NETWORKPERFORMANCE = 0;

	/**
	 * Fixes the VM count as a multiple of the PM count, so the sixteen-PM hardware list yields 64
	 * VMs and a random data center of 10 PMs yields 40.
	 */
	private static final int NRVMSPERPMS = 4;

	/**
	 * One unseeded generator is shared by all random choices below, so successive runs produce
	 * different experiments.
	 */
	private static final Random random = new Random();

	private final DataCenter datacenter;

	private final Configuration configuration;

	public Experiment(DataCenter datacenter, Configuration configuration)
	{
		this.datacenter = datacenter;
		this.configuration = configuration;
	}

	public DataCenter getDataCenter()
	{
		return this.datacenter;
	}

	public Configuration getConfiguration()
	{
		return this.configuration;
	}

	/**
	 * Checks the CPU count against the PhysicalMachine bounds and the core count against the CPU
	 * bounds, throwing IllegalArgumentException without a message when either is out of range;
	 * frequency is not checked. Every core gets the same frequency: (2, 8, 2600) yields two CPUs
	 * of eight 2600 cores, 16 cores in all. VMs are built through this method too, so their CPU
	 * counts must also fall within the PM bounds.
	 */
	private static CPU[] createCPUs(int nrCPUs, int nrCores, int frequency)
	{
		if (nrCPUs < PhysicalMachine.MIN_NRCPUS)
		{
			throw new IllegalArgumentException();
		}

		if (nrCPUs > PhysicalMachine.MAX_NRCPUS)
		{
			throw new IllegalArgumentException();
		}

		if (nrCores < CPU.MIN_NRCORES)
		{
			throw new IllegalArgumentException();
		}

		if (nrCores > CPU.MAX_NRCORES)
		{
			throw new IllegalArgumentException();
		}

		CPU[] cpus = new CPU[nrCPUs];

		for (int i = 0; i < cpus.length; i++)
		{
			CPU.Core[] cores = new CPU.Core[nrCores];

			for (int j = 0; j < cores.length; j++)
			{
				cores[j] = new CPU.Core(frequency);
			}

			cpus[i] = new CPU(cores);
		}

		return cpus;
	}

	private static PhysicalMachine createPM(int index, int nrCPUs, int nrCoresPerCPU, int cpuFrequency, int ram)
	{
		// Ids are one-based: index 0 becomes "PM1". VM ids from createVM start at "VM0" instead.
		PhysicalMachine.Id id = new PhysicalMachine.Id("PM" + (index + 1));
		CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, cpuFrequency);

		return new PhysicalMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY,
				NETWORKPERFORMANCE);
	}

	private static PhysicalMachine createRandomPM(int index)
	{
		// Each of the four properties is drawn independently and uniformly from its list, giving 3
		// x 2 x 4 x 2 = 48 possible machine shapes.
		final int[] NR_CPUS =
		{ 1, 2, 4 };

		final int[] NR_CPUCORES =
		{ 8, 16 };

		final int[] AMOUNT_RAM =
		{ 64, 128 };

		final int[] FREQUENCY =
		{ 1000, 2000, 3000, 4000 };

		// Example: drawing 2 CPUs, 16 cores, 3000 and 128 gives a PM with 32 cores at 3000 and 128
		// RAM.
		int nrCPUs = NR_CPUS[random.nextInt(NR_CPUS.length)];
		int nrCoresPerCPU = NR_CPUCORES[random.nextInt(NR_CPUCORES.length)];
		int frequency = FREQUENCY[random.nextInt(FREQUENCY.length)];
		int ram = AMOUNT_RAM[random.nextInt(AMOUNT_RAM.length)];

		return createPM(index, nrCPUs, nrCoresPerCPU, frequency, ram);
	}

	/**
	 * Zero gives an empty array, and a negative count throws NegativeArraySizeException when the
	 * array is created.
	 */
	public static PhysicalMachine[] getRandomPhysicalInfrastructure(int nrPhysicalMachines)
	{
		PhysicalMachine[] physicalMachines = new PhysicalMachine[nrPhysicalMachines];

		for (int i = 0; i < physicalMachines.length; i++)
		{
			physicalMachines[i] = createRandomPM(i);
		}

		return physicalMachines;
	}

	/**
	 * Converts the CDO models into a DataCenter by walking racks and their nodes. Only ComputeNode
	 * entries become PMs, each named by the node's name. A node's VMs are found through the
	 * hypervisors whose node has the same name. VM ids come from the model object's toString,
	 * which getConfigurationFromCdo also uses, so the two results refer to the same VMs.
	 */
	public static DataCenter getDataCenterModelFromCdo(PhysicalDCModel pdcm, LogicalDCModel ldcm)
	{
		List<PhysicalMachine> physicalMachines = new ArrayList<PhysicalMachine>();
		List<VirtualMachine> virtualMachines = new ArrayList<VirtualMachine>();
		List<Configuration.Mapping> mappings = new ArrayList<Configuration.Mapping>();

		for (Rack rack : pdcm.getRack())
		{
			for (AbstractNode node : rack.getNodes())
			{
				if (node instanceof ComputeNode)
				{
					ComputeNode computeNode = (ComputeNode) node;
					String id = computeNode.getName();
					PhysicalMachine.Id pmId = new PhysicalMachine.Id(id);

					int noCores = 0;
					int totalMemory = 0;

					// first, build CPUs
					EList<ProcessingUnitSpecification> cpuSpecs = computeNode.getCpuSpecifications();
					List<CPU> cpus = new ArrayList<CPU>();
					// Each processing-unit specification becomes one CPU whose cores all share
					// that specification's frequency. A node with two specs of 8 cores gives two
					// CPUs of 8 cores each.
					for (ProcessingUnitSpecification pus : cpuSpecs)
					{
						noCores += pus.getNumberOfCores();
						List<Core> cores = new ArrayList<Core>();
						for (int i = 0; i < pus.getNumberOfCores(); i++)
						{
							// The estimated frequency is rounded to the nearest whole number and
							// narrowed to int, so 2599.6 becomes a 2600 core.
							CPU.Core core = new CPU.Core((int) Math.round(pus.getFrequency().getEstimatedValue()));
							cores.add(core);
						}

						CPU cpu = new CPU(cores.toArray(new Core[cores.size()]));
						cpus.add(cpu);
					}

					// now, look at memory
					for (MemorySpecification ms : computeNode.getMemorySpecifications())
					{
						// The compound assignment narrows each running sum to int, so any
						// fractional part of a size is dropped.
						totalMemory += ms.getSize().getEstimatedValue();
					}

					int storageCapacity = 0;
					int storagePerformance = 0;
					int networkCapacity = 0;
					int networkPerformance = 0;
					PhysicalMachine pm = new PhysicalMachine(new PhysicalMachine.Id(id), cpus.toArray(new CPU[cpus
							.size()]), totalMemory, storageCapacity, storagePerformance, networkCapacity,
							networkPerformance);

					// find the corresponding hypervisor
					for (Hypervisor h : ldcm.getHypervisors())
					{
						// Hypervisors without a node are skipped, and names must match exactly. If
						// several hypervisors name the same node, the VMs of all of them are
						// attached to this PM.
						if (h.getNode() != null && h.getNode().getName().equals(id))
						{
							for (eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualMachine vm : h
									.getVirtualMachines())
							{
								VirtualMachine.Id vmId = new VirtualMachine.Id(vm.toString());
								long vmMemory = 0;

								List<CPU> vmCPUs = new ArrayList<CPU>();
								for (VirtualProcessingUnit vpu : vm.getVirtualPus())
								{
									// Each virtual processing unit becomes a single-core CPU at a
									// fixed 2000, whatever the unit itself specifies, so 4 units
									// give 4 one-core CPUs.
									CPU.Core vCore = new CPU.Core(2000);
									CPU vCPU = new CPU(new CPU.Core[] { vCore });
									vmCPUs.add(vCPU);
								}
								// A VM that lists no virtual units still gets one 2000 core, so it
								// counts as one core under the core over-commit constraint instead
								// of zero.
								if (vmCPUs.size() == 0)
								{
									CPU.Core vCore = new CPU.Core(2000);
									CPU vCPU = new CPU(new CPU.Core[] { vCore });
									vmCPUs.add(vCPU);
								}

								for (VirtualMemory vmem : vm.getVirtualMemoryUnits())
								{
									// Memory is summed as a long and only narrowed to int when the
									// VM is built below.
									vmMemory += vmem.getProvisioned().getEstimatedValue();
								}

								VirtualMachine virtualMachine = new VirtualMachine(vmId, vmCPUs
										.toArray(new CPU[vmCPUs.size()]), (int) vmMemory, storageCapacity,
										storagePerformance, networkCapacity, networkPerformance);

								virtualMachines.add(virtualMachine);
								Mapping mapping = new DataCenter.Configuration.Mapping(vmId, pmId);
								mappings.add(mapping);

							}
						}
					}
					// The PM is added whether or not a hypervisor matched, so a node without one
					// appears as an empty PM.
					physicalMachines.add(pm);
				}

			}
		}
		// These are the same two global constraints used by the generated experiments, so CDO and
		// random experiments are validated alike.
		Constraint[] constraints = new Constraint[] { NoCPUCoreOverCommitGlobalConstraint.SINGLETON,
				NoRAMOverCommitGlobalConstraint.SINGLETON };

		// build datacenter from physicalMachines, virtualMachines, constraints

		return new DataCenter(physicalMachines.toArray(new PhysicalMachine[physicalMachines.size()]), virtualMachines
				.toArray(new VirtualMachine[virtualMachines.size()]), constraints);
	}

	// Maps the VMs to their hosting PMs to build a configuration
	public static Configuration getConfigurationFromCdo(PhysicalDCModel pdcm, LogicalDCModel ldcm)
	{

		// The traversal repeats the one in getDataCenterModelFromCdo, so mappings come out in
		// rack, node, hypervisor and VM order. A VM whose hypervisor is bound to a non-compute
		// node gets no mapping here, just as it gets no VM entry there.
		List<Mapping> mappings = new ArrayList<Configuration.Mapping>();

		for (Rack rack : pdcm.getRack())
		{
			for (AbstractNode node : rack.getNodes())
			{
				if (node instanceof ComputeNode)
				{
					ComputeNode computeNode = (ComputeNode) node;
					String id = computeNode.getName();
					PhysicalMachine.Id pmId = new PhysicalMachine.Id(id);

					// find the corresponding hypervisor
					for (Hypervisor h : ldcm.getHypervisors())
					{
						if (h.getNode() != null && h.getNode().getName().equals(id))
						{
							for (eu.cactosfp7.infrastructuremodels.logicaldc.core.VirtualMachine vm : h
									.getVirtualMachines())
							{
								VirtualMachine.Id vmId = new VirtualMachine.Id(vm.toString());

								Mapping mapping = new DataCenter.Configuration.Mapping(vmId, pmId);
								mappings.add(mapping);
							}
						}
					}
				}

			}
		}

		Configuration configuration = new Configuration(mappings.toArray(new Configuration.Mapping[mappings.size()]));

		return configuration;
	}

	/**
	 * All sixteen PMs have 2 CPUs of 8 cores (16 cores each), at 2600 for PM1 to PM12 and 2400 for
	 * PM13 to PM16. RAM is 64 or 128. The storage-capacity argument is 2048, 480 or 0, and the
	 * remaining storage and network arguments are zero. A new array of new machines is built on
	 * every call, so experiments never share PM objects.
	 */
	public static PhysicalMachine[] getUlmPhysicalInfrastructure()
	{
		PhysicalMachine computeNode1 = new PhysicalMachine(new PhysicalMachine.Id("PM1"), createCPUs(2, 8, 2600), 64,
				2048, 0, 0, 0);
		PhysicalMachine computeNode2 = new PhysicalMachine(new PhysicalMachine.Id("PM2"), createCPUs(2, 8, 2600), 64,
				2048, 0, 0, 0);
		PhysicalMachine computeNode3 = new PhysicalMachine(new PhysicalMachine.Id("PM3"), createCPUs(2, 8, 2600), 128,
				2048, 0, 0, 0);
		PhysicalMachine computeNode4 = new PhysicalMachine(new PhysicalMachine.Id("PM4"), createCPUs(2, 8, 2600), 128,
				2048, 0, 0, 0);

		PhysicalMachine computeNode5 = new PhysicalMachine(new PhysicalMachine.Id("PM5"), createCPUs(2, 8, 2600), 64,
				480, 0, 0, 0);
		PhysicalMachine computeNode6 = new PhysicalMachine(new PhysicalMachine.Id("PM6"), createCPUs(2, 8, 2600), 128,
				480, 0, 0, 0);

		PhysicalMachine computeNode7 = new PhysicalMachine(new PhysicalMachine.Id("PM7"), createCPUs(2, 8, 2600), 64, 0,
				0, 0, 0);
		PhysicalMachine computeNode8 = new PhysicalMachine(new PhysicalMachine.Id("PM8"), createCPUs(2, 8, 2600), 64, 0,
				0, 0, 0);
		PhysicalMachine computeNode9 = new PhysicalMachine(new PhysicalMachine.Id("PM9"), createCPUs(2, 8, 2600), 64, 0,
				0, 0, 0);
		PhysicalMachine computeNode10 = new PhysicalMachine(new PhysicalMachine.Id("PM10"), createCPUs(2, 8, 2600), 128,
				0, 0, 0, 0);
		PhysicalMachine computeNode11 = new PhysicalMachine(new PhysicalMachine.Id("PM11"), createCPUs(2, 8, 2600), 128,
				0, 0, 0, 0);
		PhysicalMachine computeNode12 = new PhysicalMachine(new PhysicalMachine.Id("PM12"), createCPUs(2, 8, 2600), 128,
				0, 0, 0, 0);

		PhysicalMachine computeNode13 = new PhysicalMachine(new PhysicalMachine.Id("PM13"), createCPUs(2, 8, 2400), 64,
				2048, 0, 0, 0);
		PhysicalMachine computeNode14 = new PhysicalMachine(new PhysicalMachine.Id("PM14"), createCPUs(2, 8, 2400), 128,
				2048, 0, 0, 0);

		PhysicalMachine computeNode15 = new PhysicalMachine(new PhysicalMachine.Id("PM15"), createCPUs(2, 8, 2400), 64,
				480, 0, 0, 0);
		PhysicalMachine computeNode16 = new PhysicalMachine(new PhysicalMachine.Id("PM16"), createCPUs(2, 8, 2400), 128,
				480, 0, 0, 0);

		return new PhysicalMachine[]
		{ computeNode1, computeNode2, computeNode3, computeNode4, computeNode5, computeNode6, computeNode7,
				computeNode8, computeNode9, computeNode10, computeNode11, computeNode12, computeNode13, computeNode14,
				computeNode15, computeNode16 };
	}

	private static VirtualMachine createVM(int index, int nrCPUs, int nrCoresPerCPU, int ram)
	{
		VirtualMachine.Id id = new VirtualMachine.Id("VM" + index);
		CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, 1000); // using 1000 as core frequency for VM CPUs

		return new VirtualMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY,
				NETWORKPERFORMANCE);
	}

	/**
	 * Every random VM has exactly one CPU with 1, 2 or 4 cores and 1 to 16 RAM. For example,
	 * drawing 4 and 8 gives a VM with one 4-core CPU and 8 RAM.
	 */
	private static VirtualMachine createRandomVM(int index)
	{
		final int[] NR_CPUCORES =
		{ 1, 2, 4 };

		final int[] AMOUNT_RAM =
		{ 1, 2, 4, 8, 16 };

		int nrCPUs = 1;
		int nrCoresPerCPU = NR_CPUCORES[random.nextInt(NR_CPUCORES.length)];
		int ram = AMOUNT_RAM[random.nextInt(AMOUNT_RAM.length)];

		return createVM(index, nrCPUs, nrCoresPerCPU, ram);
	}

	/**
	 * Ids run from VM0 to VM(nr-1), matching the array position.
	 */
	private static VirtualMachine[] createRandomVMs(int nr)
	{
		VirtualMachine[] virtualMachines = new VirtualMachine[nr];

		for (int i = 0; i < virtualMachines.length; i++)
		{
			virtualMachines[i] = createRandomVM(i);
		}

		return virtualMachines;
	}

	// Creates a new random configuration for a given datacenter
	private static Configuration getRandomConfiguration(DataCenter datacenter)
	{
		PhysicalMachine[] physicalMachines = datacenter.getPhysicalMachines();
		VirtualMachine[] virtualMachines = datacenter.getVirtualMachines();

		// A subset as large as the array serves as a reordering of all the VMs.
		VirtualMachine[] reorderedVMs = Util.getRandomSubset(virtualMachines, virtualMachines.length);
		ArrayList<Configuration.Mapping> list = new ArrayList<Configuration.Mapping>();

		// iterate over VMs in random order
		for (VirtualMachine vm : reorderedVMs)
		{
			// c holds the mappings made so far
			Configuration c = new Configuration(list.toArray(new Configuration.Mapping[list.size()]));
			// Reshuffling the PMs for every VM spreads placements instead of always trying the
			// same machine first.
			PhysicalMachine[] reorderedPMs = Util.getRandomSubset(physicalMachines, physicalMachines.length);
			for (PhysicalMachine pm : reorderedPMs)
			{
				// check if pm can host vm. If yes, add mapping and proceed
				if (datacenter.canHost(pm.getId(), vm.getId(), c))
				{
					list.add(new Configuration.Mapping(vm.getId(), pm.getId()));
					break;
				}
			}
		}

		return new Configuration(list.toArray(new Configuration.Mapping[list.size()]));
	}

	// Tries to find a valid configuration for the given PMs, VMs and constraints;
	// returns null if none is found within maxNrIterations attempts.
	private static Configuration getRandomValidConfiguration(PhysicalMachine[] physicalMachines,
			VirtualMachine[] virtualMachines, Constraint[] constraints, int maxNrIterations)
	{
		// The DataCenter here holds only the VMs passed in, which getExperiment limits to the
		// preplaced subset, so validate judges just those VMs.
		DataCenter datacenter = new DataCenter(physicalMachines, virtualMachines, constraints);

		// Each attempt starts from a fresh random placement and then takes up to one
		// reconfiguration step per VM. With 100 attempts and 16 VMs, at most 100 x 17
		// configurations are validated before null is returned.
		for (int i = 0; i < maxNrIterations; i++)
		{
			Configuration configuration = getRandomConfiguration(datacenter);

			if (datacenter.validate(configuration))
			{
				return configuration;
			}

			// otherwise, randomly reconfigure until the configuration validates
			for (int j = 0; j < virtualMachines.length; j++)
			{
				// Each plan is computed from the current configuration and enacted on it, so the
				// steps build on one another within an attempt.
				OptimizationPlan plan = RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(datacenter,
						configuration);

				configuration = Configuration.enact(configuration, plan);

				if (datacenter.validate(configuration))
				{
					return configuration;
				}
			}
		}

		return null;
	}

	// Creates a new datacenter experiment, either preplace or not
	private static Experiment getExperiment(PhysicalMachine[] physicalMachines, boolean preplaceAllVirtualMachines)
	{
		// For sixteen PMs this gives 64 VMs. A placement experiment preplaces 16 of them (one per
		// PM), and a migration experiment preplaces all 64.
		int nrVirtualMachines = physicalMachines.length * NRVMSPERPMS;
		int nrPreplacedVirtualMachines = (preplaceAllVirtualMachines ? nrVirtualMachines : physicalMachines.length);

		final Constraint[] constraints =
		{ NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON };

		int maxNrConfigurationIterations = 100;

		// Up to 100 fresh VM sets are tried, each with up to 100 configuration attempts. If every
		// one fails, IllegalStateException is thrown without a message.
		for (int i = 0; i < 100; i++)
		{
			VirtualMachine[] vms = createRandomVMs(nrVirtualMachines);
			// Only the preplaced VMs are mapped. In a placement experiment the returned
			// configuration covers 16 of the 64 VMs, and the rest have no mapping.
			VirtualMachine[] preplacedVMs = Util.getRandomSubset(vms, nrPreplacedVirtualMachines);
			Configuration configuration = getRandomValidConfiguration(physicalMachines, preplacedVMs, constraints,
					maxNrConfigurationIterations);

			if (configuration != null)
			{
				// A new DataCenter holding all the VMs is built for the experiment, distinct from
				// the subset-only one used during validation.
				return new Experiment(new DataCenter(physicalMachines, vms, constraints), configuration);
			}
		}

		throw new IllegalStateException();
	}

	// Creates a new datacenter experiment given PMs and VMs, and the configuration
	private static Experiment getExperimentWithPlacedVMs(PhysicalMachine[] physicalMachines,
			VirtualMachine[] virtualMachines, Configuration configuration)
	{

		// The configuration is paired with the machines as given, without being validated against
		// these constraints. A null configuration throws IllegalStateException.
		final Constraint[] constraints =
		{ NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON };

		if (configuration != null)
		{
			return new Experiment(new DataCenter(physicalMachines, virtualMachines, constraints), configuration);
		}

		throw new IllegalStateException();
	}

	private static Experiment getUlmExperiment(boolean preplaceAllVirtualMachines)
	{
		PhysicalMachine[] physicalMachines = getUlmPhysicalInfrastructure();

		return getExperiment(physicalMachines, preplaceAllVirtualMachines);
	}

	// Creates random Experiments of given size of rack
	private static Experiment getRandomExperiment(int nrPhysicalMachines, boolean preplaceAllVirtualMachines)
	{
		// Both the PMs and the VMs are random here, whereas the hardware-list experiment
		// randomises only the VMs.
		PhysicalMachine[] physicalMachines = getRandomPhysicalInfrastructure(nrPhysicalMachines);

		return getExperiment(physicalMachines, preplaceAllVirtualMachines);
	}

	/**
	 * Both models are loaded and fully converted before the view is closed, because the conversion
	 * reads model objects through that view. A failed load throws, and the view is closed all the
	 * same.
	 */
	private static Experiment getCdoExperiment()
	{
		PhysicalDCModel pdcm = null;
		LogicalDCModel ldcm = null;

		// Opens a repository session for the CACTOOPT user. Any failure to connect or log in
		// propagates before a view exists, so the finally block below is not reached.
		CactosCdoSession cactosCdoSession = createCactosCdoSession(CactosUser.CACTOOPT);
		cactosCdoSession.getCdoSession();

		CDOView view = cactosCdoSession.createView();

		try
		{
			// The resource paths are fixed. The logical model is loaded first, and either load
			// failing throws IllegalStateException naming its path.
			ldcm = loadLogicalDc(view, "/uulm-testbed/logical");
			pdcm = loadPhysicalDc(view, "/uulm-testbed/physical");

			// Both conversions walk the same pair of models, so the VM ids in the configuration
			// match those in the data center.
			DataCenter datacenter = getDataCenterModelFromCdo(pdcm, ldcm);
			Configuration configuration = getConfigurationFromCdo(pdcm, ldcm);

			return new Experiment(datacenter, configuration);
		}
		finally
		{
			cactosCdoSession.closeConnection(view);
		}
	}

	/**
	 * This method loads LDC from given path, e.g., "/a/cdo/path"
	 * 
	 * @param resourcePath
	 * @return the model
	 * @throws IllegalStateException if it could not be loaded
	 */
	public static LogicalDCModel loadLogicalDc(CDOView view, String resourcePath)
	{

		LogicalDCModel model = null;

		try
		{
			// Accessing eINSTANCE forces the generated logical-model EMF package to initialise
			// before the resource contents are read and cast.
			CorePackageImpl.eINSTANCE.getClass();

			CDOResource resource = view.getResource(resourcePath);

			// The model is taken to be the first root object. An empty resource throws here, and
			// the catch reports it with the path.
			model = (LogicalDCModel) resource.getContents().get(0);

		}
		catch (Exception e)
		{
			// Every failure is wrapped with the path, including a ClassCastException when the
			// first root is not a LogicalDCModel.
			throw new IllegalStateException("unable to load " + resourcePath, e);
		}

		return model;
	}

	/**
	 * This method loads PDC from given path, e.g., "/a/cdo/path"
	 * 
	 * @param resourcePath
	 * @return the model
	 * @throws IllegalStateException if it could not be loaded
	 */
	public static PhysicalDCModel loadPhysicalDc(CDOView view, String resourcePath)
	{

		PhysicalDCModel model = null;

		try
		{
			// Initialises the physical-model package in the same way. Its CorePackageImpl is named
			// in full because the logical one holds the imported simple name.
			eu.cactosfp7.infrastructuremodels.physicaldc.core.impl.CorePackageImpl.eINSTANCE.getClass();

			CDOResource resource = view.getResource(resourcePath);

			// Uses the same first-root rule as loadLogicalDc. A root of another type fails the
			// cast and is reported with the path.
			model = (PhysicalDCModel) resource.getContents().get(0);

		}
		catch (Exception e)
		{
			throw new IllegalStateException("unable to load " + resourcePath, e);
		}

		return model;
	}

	/**
	 * Create a CactosCdo session for the given CactosUser.
	 * 
	 * @param cactosUser
	 * @return the session
	 * @throws RuntimeException if it could not be created
	 */
	public static CactosCdoSession createCactosCdoSession(CactosUser cactosUser)
	{
		// A RuntimeException while opening the session, such as an unreachable repository or a
		// refused login, reaches the caller.
		return new CactosCdoSession(createCdoSession(cactosUser), null);
	}

	/**
	 * Create the simple CDO session for the given CactosUser.
	 * 
	 * @param cactosUser
	 * @return the opened session
	 */
	public static CDONet4jSession createCdoSession(CactosUser cactosUser)
	{
		// The Net4j, TCP and CDO factories are registered in the shared plugin container, and the
		// container is activated, before the TCP connector is requested from it.
		Net4jUtil.prepareContainer(IPluginContainer.INSTANCE);
		TCPUtil.prepareContainer(IPluginContainer.INSTANCE);
		CDONet4jUtil.prepareContainer(IPluginContainer.INSTANCE);
		LifecycleUtil.activate(IPluginContainer.INSTANCE);

		// The repository address is read from the CdoRepositoryAddress system property, with a
		// built-in fallback when that property is unset.
		IConnector connector = TCPUtil.getConnector(IPluginContainer.INSTANCE, System.getProperty("CdoRepositoryAddress", "cdo-repository.example:2036"));

		IPasswordCredentialsProvider credentialsProvider = getCredentialsFor(cactosUser);

		CDONet4jSessionConfiguration config = CDONet4jUtil.createNet4jSessionConfiguration();
		config.setConnector(connector);
		config.setRepositoryName("repo1");
		config.setCredentialsProvider(credentialsProvider);
		// Opening the session contacts the repository with the configured connector, repository
		// name and credentials, and throws if that fails.
		CDONet4jSession session = config.openNet4jSession();

		session.addListener(new LifecycleEventAdapter()
		{

			@Override
			protected void onDeactivated(ILifecycle lifecycle)
			{
			}
		});

		// The optimisation-plan EPackage is registered with this session before it is handed to
		// callers.
		session.getPackageRegistry().putEPackage(OptimisationplanPackage.eINSTANCE);

		return session;
	}

	private static IPasswordCredentialsProvider getCredentialsFor(CactosUser cactosUser)
	{
		String user = "USERNAME_PLACEHOLDER";
		String pass = "PASSWORD_PLACEHOLDER";
		return new PasswordCredentialsProvider(user, pass);
	}

	/**
	 * Placement experiments preplace one VM per PM, while the migration variant below preplaces
	 * every VM.
	 */
	public static Experiment getUlmPlacementExperiment()
	{
		return getUlmExperiment(false);
	}

	public static Experiment getUlmMigrationExperiment()
	{
		return getUlmExperiment(true);
	}

	public static Experiment getRandomPlacementExperiment(int nrPhysicalMachines)
	{
		return getRandomExperiment(nrPhysicalMachines, false);
	}

	public static Experiment getRandomMigrationExperiment(int nrPhysicalMachines)
	{
		return getRandomExperiment(nrPhysicalMachines, true);
	}

	/**
	 * Each call opens a new repository session and reads the models again.
	 */
	public static Experiment getCdoMigrationExperiment()
	{
		return getCdoExperiment();
	}

	/**
	 * Each element is generated independently with fresh random VMs. A count of zero gives an
	 * empty array, and a negative count throws NegativeArraySizeException.
	 */
	public static Experiment[] getUlmPlacementExperiments(int nrExperiments)
	{
		Experiment[] experiments = new Experiment[nrExperiments];

		for (int i = 0; i < experiments.length; i++)
		{
			experiments[i] = getUlmPlacementExperiment();
		}

		return experiments;
	}

	public static Experiment[] getUlmMigrationExperiments(int nrExperiments)
	{
		Experiment[] experiments = new Experiment[nrExperiments];

		for (int i = 0; i < experiments.length; i++)
		{
			experiments[i] = getUlmMigrationExperiment();
		}

		return experiments;
	}

	/**
	 * Every experiment gets its own random PMs of the given count, so the elements differ in
	 * hardware as well as VMs.
	 */
	public static Experiment[] getRandomPlacementExperiments(int nrExperiments, int nrPhysicalMachines)
	{
		Experiment[] experiments = new Experiment[nrExperiments];

		for (int i = 0; i < experiments.length; i++)
		{
			experiments[i] = getRandomPlacementExperiment(nrPhysicalMachines);
		}

		return experiments;
	}

	public static Experiment[] getRandomMigrationExperiments(int nrExperiments, int nrPhysicalMachines)
	{
		Experiment[] experiments = new Experiment[nrExperiments];

		for (int i = 0; i < experiments.length; i++)
		{
			experiments[i] = getRandomMigrationExperiment(nrPhysicalMachines);
		}

		return experiments;
	}


	/**
	 * A holder of static stream helpers. The private constructor means it is never instantiated.
	 */
	public static class Accessor
	{
		@SuppressWarnings("unused")
		private Accessor()
		{
		}

		/**
		 * Every class descriptor met while reading is checked by isAcceptedClass before it is
		 * loaded, and a rejected name throws InvalidClassException. Dynamic proxy classes are
		 * refused whatever interfaces they list.
		 */
		private static ObjectInputStream createInputStream(InputStream stream) throws IOException
		{
			return new ObjectInputStream(stream)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!isAcceptedClass(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "class not accepted");
					}

					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
						ClassNotFoundException
				{
					throw new InvalidClassException("proxy classes not accepted");
				}
			};
		}

		/**
		 * Decides which class names the deserialising stream may load. Array descriptors are
		 * reduced to their element type first: "[[Lse.melsanor.cs.ds.causa.models.DataCenter;" becomes
		 * "se.melsanor.cs.ds.causa.models.DataCenter", and a primitive array such as "[[I" reduces to
		 * the single letter "I" and is accepted. Anything under se.melsanor.cs.ds.causa. is accepted.
		 * Otherwise the package must be exactly java.lang or java.util, so
		 * "java.util.concurrent.X" is rejected. A name without a dot has an empty package and is
		 * rejected.
		 */
		private static boolean isAcceptedClass(String name)
		{
			String elementName = name;

			if (elementName.startsWith("["))
			{
				while (elementName.startsWith("["))
				{
					elementName = elementName.substring(1);
				}

				if (elementName.length() == 1)
				{
					return true;
				}

				if (elementName.startsWith("L") && elementName.endsWith(";"))
				{
					elementName = elementName.substring(1, elementName.length() - 1);
				}
			}

			if (elementName.startsWith("se.melsanor.cs.ds.causa."))
			{
				return true;
			}

			// The package is everything before the last dot, so a nested name such as
			// java.util.AbstractMap$SimpleEntry still has package java.util.
			int index = elementName.lastIndexOf('.');
			String packageName = (index < 0 ? "" : elementName.substring(0, index));

			return packageName.equals("java.lang") || packageName.equals("java.util");
		}

		/**
		 * An IOException, including a class rejected by the allow-list, passes through unchanged.
		 * Other failures, such as a stream holding something other than an Experiment, become an
		 * IOException with no message or cause. Closing the object stream also closes the caller's
		 * stream, and errors on close are ignored.
		 */
		public static Experiment readExperiment(InputStream stream) throws IOException
		{
			ObjectInputStream os = null;

			try
			{
				os = createInputStream(stream);
				return (Experiment) os.readObject();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (os != null)
					{
						os.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * Expects the whole array as one object, as writeExperiments produces. A stream written by
		 * writeExperiment fails the cast and surfaces as a bare IOException.
		 */
		public static Experiment[] readExperiments(InputStream stream) throws IOException
		{
			ObjectInputStream os = null;

			try
			{
				os = createInputStream(stream);
				return (Experiment[]) os.readObject();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (os != null)
					{
						os.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * The caller's stream is closed along with the object stream once writing ends, whether it
		 * succeeds or fails.
		 */
		public static void writeExperiment(Experiment experiment, OutputStream stream) throws IOException
		{
			ObjectOutputStream os = null;

			try
			{
				// The constructor writes the serialisation header at once. The buffered object data
				// is flushed here, so a failed write is thrown; the close in finally only closes.
				os = new ObjectOutputStream(stream);
				os.writeObject(experiment);
				os.flush();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (os != null)
					{
						os.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * The array is written as a single object, so readExperiments restores it in one
		 * readObject with the order of its elements kept.
		 */
		public static void writeExperiments(Experiment[] experiments, OutputStream stream) throws IOException
		{
			ObjectOutputStream os = null;

			try
			{
				os = new ObjectOutputStream(stream);
				os.writeObject(experiments);
				os.flush();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (os != null)
					{
						os.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * A missing file throws FileNotFoundException, which passes through as an IOException. The
		 * inner read already closes the file stream, and closing it again here has no effect.
		 */
		public static Experiment readExperiment(File file) throws IOException
		{
			FileInputStream stream = null;

			try
			{
				stream = new FileInputStream(file);
				return readExperiment(stream);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (stream != null)
					{
						stream.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * Opening a FileOutputStream this way truncates an existing file, so a failed write can
		 * leave it empty or partly written.
		 */
		public static void writeExperiment(Experiment experiment, File file) throws IOException
		{
			FileOutputStream stream = null;

			try
			{
				stream = new FileOutputStream(file);
				writeExperiment(experiment, stream);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (stream != null)
					{
						stream.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * Reads the array format written by writeExperiments(Experiment[], File), with the same
		 * error mapping and close handling as readExperiment(File).
		 */
		public static Experiment[] readExperiments(File file) throws IOException
		{
			FileInputStream stream = null;

			try
			{
				stream = new FileInputStream(file);
				return readExperiments(stream);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (stream != null)
					{
						stream.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * Like writeExperiment(Experiment, File), this replaces any existing content of the file.
		 */
		public static void writeExperiments(Experiment[] experiments, File file) throws IOException
		{
			FileOutputStream stream = null;

			try
			{
				stream = new FileOutputStream(file);
				writeExperiments(experiments, stream);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if (stream != null)
					{
						stream.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Orders experiments by their data centers first and uses the configurations only to break
	 * ties, delegating each comparison to that model's own comparator.
	 */
	public static class _Comparator implements Comparator<Experiment>
	{
		public static _Comparator SINGLETON = new _Comparator();

		private _Comparator()
		{
		}

		@Override
		public int compare(Experiment lhs, Experiment rhs)
		{
			int valueDataCenter = DataCenter._Comparator.SINGLETON.compare(lhs.datacenter, rhs.datacenter);

			if (valueDataCenter != 0)
			{
				return valueDataCenter;
			}

			int valueConfiguration = Configuration._Comparator.SINGLETON.compare(lhs.configuration, rhs.configuration);

			if (valueConfiguration != 0)
			{
				return valueConfiguration;
			}

			return 0;
		}

		/**
		 * A shorter array sorts first whatever its contents: lengths 2 and 3 give -1. Arrays of
		 * equal length are compared element by element, and the first difference decides.
		 */
		public int compare(Experiment[] lhs, Experiment[] rhs)
		{
			if (lhs.length != rhs.length)
			{
				return (lhs.length < rhs.length ? -1 : 1);
			}

			for (int i = 0; i < lhs.length; i++)
			{
				int value = compare(lhs[i], rhs[i]);

				if (value != 0)
				{
					return value;
				}
			}

			return 0;
		}
	}
}
