/*
 * Static helpers for the machine models. They draw random elements and subsets from one shared
 * generator, find the smallest or largest machine under a pluggable size metric, test membership
 * of machines and ids by linear scans, and concatenate virtual machine arrays. They also compute
 * min, max, sum, mean and median over int arrays, long arrays and lists of Long, and apply a
 * median-based outlier filter that logs to standard output. The array overloads throw on empty
 * input, while the list overloads return sentinel values.
 */
package se.melsanor.cs.ds.causa.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class Util {
	
	/**
	 * Unseeded and shared by every random helper here, so picks differ from run to run.
	 */
	private static final Random random = new Random();

	/**
	 * Returns a randomly chosen element of the given array, using a shared 
	 * {@link Random} instance.
	 */
	public static <T> T getRandom(T[] t) {
		// Random.nextInt needs a positive bound, so an empty array is rejected here.
		if(t.length < 1) { throw new IllegalArgumentException(); }
		return t[random.nextInt(t.length)];
	}
	
	public static PhysicalMachine getRandomPM(HashSet<PhysicalMachine> machines) {
		// Copying the set to an array gives the random index something to address; an empty set
		// ends in the IllegalArgumentException from getRandom.
		return getRandom(machines.toArray(new PhysicalMachine[machines.size()]));
	}
	
	public static VirtualMachine getRandomVM(HashSet<VirtualMachine> machines) {
		return getRandom(machines.toArray(new VirtualMachine[machines.size()]));
	}
	
	/**
	 * Return a subset (determinable by the size of the given <i>subset</i> 
	 * array) of elements from the given <i>set</i> array.
	 * @pre
	 * 	<i>set != null</i>.
	 * @pre
	 * 	<i>subset != null</i>.
	 * @pre
	 * 	<i>subset.length <= set.length</i>.
	 * @post
	 * 	<i>RESULT != null</i>.
	 * @post
	 * 	<i>RESULT.length == subset.length</i>.
	 * @post
	 * 	<i>(for all i) subset[i] in set</i>.
	 */
	public static <T> T[] getRandomSubset(T[] set, T[] subset) {
		if(subset.length > set.length) { throw new IllegalArgumentException(); }
		// Arrays.asList is fixed-size and cannot remove, so the elements are copied into a fresh
		// list. That lets each pick be removed while the caller's array stays untouched.
		ArrayList<T> src = new ArrayList<T>(Arrays.asList(set));
		for(int i = 0; i < subset.length; ++i) {
			// Removing the picked index means no position is drawn twice. For a set of 4 and a
			// subset of 2, the first draw is from 4 elements and the second from the remaining 3.
			subset[i] = src.remove(random.nextInt(src.size()));
		}
		return subset;
	}

	public static PhysicalMachine[] getRandomSubset(PhysicalMachine[] physicalMachines, int nr) {
		// A negative nr fails in the array allocation with NegativeArraySizeException before any
		// drawing happens.
		return getRandomSubset(physicalMachines, new PhysicalMachine[nr]);
	}
	
	public static VirtualMachine[] getRandomSubset(VirtualMachine[] virtualMachines, int nr) {
		return getRandomSubset(virtualMachines, new VirtualMachine[nr]);
	}
	
	public static Machine getSmallest(Machine[] machines, Machine.SizeMetric sizeMetric) {
		if(machines.length < 1) { throw new IllegalArgumentException(); }
		// Because the comparison is strict, the first of several equally small machines is kept.
		// If no size is below Double.MAX_VALUE, for example all NaN, the result is null.
		double min = Double.MAX_VALUE; 
		Machine candidate = null;
		for(Machine machine : machines) {
			double size = sizeMetric.getSize(machine);
			if(size < min) {
				min = size;
				candidate = machine;
			}
		}
		return candidate;
	}
	
	public static Machine getLargest(Machine[] machines, Machine.SizeMetric sizeMetric) {
		if(machines.length < 1) { throw new IllegalArgumentException(); }
		// -Double.MAX_VALUE is the most negative finite double, so any finite size beats it. Ties
		// keep the first machine, as in getSmallest.
		double max = -Double.MAX_VALUE; 
		Machine candidate = null;
		for(Machine machine : machines) {
			double size = sizeMetric.getSize(machine);
			if(size > max) {
				max = size;
				candidate = machine;
			}
		}
		return candidate;
	}
	
	public static Machine getSmallestByCPUCore(Machine[] machines) {
		// These four wrappers only fix the metric to one of the singleton CPU core or RAM metrics.
		return getSmallest(machines, AbstractMachine.CPUCoreSizeMetric.SINGLETON);
	}
	
	public static Machine getSmallestByRAM(Machine[] machines) {
		return getSmallest(machines, AbstractMachine.RAMSizeMetric.SINGLETON);
	}
	
	public static Machine getLargestByCPUCore(Machine[] machines) {
		return getLargest(machines, AbstractMachine.CPUCoreSizeMetric.SINGLETON);
	}
	
	public static Machine getLargestByRAM(Machine[] machines) {
		return getLargest(machines, AbstractMachine.RAMSizeMetric.SINGLETON);
	}
	
	/**
	 * True as soon as any label of any machine equals the given label. An empty array yields
	 * false.
	 */
	public static boolean contains(PhysicalMachine[] machines, PhysicalMachine.Label label) {
		for(PhysicalMachine machine : machines) {
			for(PhysicalMachine.Label l : machine.getLabels()) {
				if(l.equals(label)) { return true; }
			}
		}
		return false;
	}
	
	public static boolean contains(PhysicalMachine[] machines, PhysicalMachine.Id id) {
		for(PhysicalMachine machine : machines) {
			if(machine.getId().equals(id)) { return true; }
		}
		return false;
	}
	
	/**
	 * An empty ids array yields false here, while containsAll below yields true for it. Each id
	 * costs a full scan of the machines.
	 */
	public static boolean containsAny(PhysicalMachine[] machines, PhysicalMachine.Id[] ids) {
		for(PhysicalMachine.Id id : ids) {
			if(contains(machines, id)) { return true; }
		}
		return false;
	}

	public static boolean containsAll(PhysicalMachine[] machines, PhysicalMachine.Id[] ids) {
		for(PhysicalMachine.Id id : ids) {
			if(!contains(machines, id)) { return false; }
		}
		return true;
	}
	
	/**
	 * Counts ids, not machines, so an id listed twice is counted twice. For ids {a, a, b} with
	 * only a present, the result is 2.
	 */
	public static int countMembers(PhysicalMachine[] machines, PhysicalMachine.Id[] ids) {
		int sum = 0;
		for(PhysicalMachine.Id id : ids) {
			if (contains(machines, id)) { sum++; }
		}
		return sum;
	}
	
	public static boolean contains(VirtualMachine[] machines, VirtualMachine.Id id) {
		for(VirtualMachine machine : machines) {
			if(machine.getId().equals(id)) { return true; }
		}
		return false;
	}

	public static boolean containsAny(VirtualMachine[] machines, VirtualMachine.Id[] ids) {
		for(VirtualMachine.Id id : ids) {
			if(contains(machines, id)) { return true; }
		}
		return false;
	}

	public static boolean containsAll(VirtualMachine[] machines, VirtualMachine.Id[] ids) {
		for(VirtualMachine.Id id : ids) {
			if(!contains(machines, id)) { return false; }
		}
		return true;
	}
	
	public static int countMembers(VirtualMachine[] machines, VirtualMachine.Id[] ids) {
		int sum = 0;
		for(VirtualMachine.Id id : ids) {
			if(contains(machines, id)) { sum++; }
		}
		return sum;
	}
	
	public static boolean contains(PhysicalMachine.Id[] ids, PhysicalMachine.Id id) {
		for(PhysicalMachine.Id i : ids) {
			if(i.equals(id)) return true;
		}
		return false;
	}
	
	public static boolean contains(VirtualMachine.Id[] ids, VirtualMachine.Id id) {
		for(VirtualMachine.Id i : ids) {
			if(i.equals(id)) return true;
		}
		return false;
	}
	
	public static VirtualMachine[] merge(VirtualMachine[] lhs, VirtualMachine rhs) {
		// Always allocates a new array one longer than lhs. The input array itself is never
		// extended.
		VirtualMachine[] rval = new VirtualMachine[lhs.length + 1];
		System.arraycopy(lhs, 0, rval, 0, lhs.length);
		rval[lhs.length] = rhs;
		return rval;
	}
	
	public static VirtualMachine[] merge(VirtualMachine[] lhs, VirtualMachine[] rhs) {
		VirtualMachine[] rval = new VirtualMachine[lhs.length + rhs.length];
		System.arraycopy(lhs, 0, rval, 0, lhs.length);
		System.arraycopy(rhs, 0, rval, lhs.length, rhs.length);
		return rval;
	}
	
	public static int getMin(int[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		int min = values[0];
		for(int value : values) {
			if(value < min) { min = value; }
		}
		return min;
	}

	public static int getMax(int[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		int max = values[0];
		for(int value : values) {
			if(value > max) { max = value; }
		}
		return max;
	}
	
	public static int getSum(int[] values) {
		int sum = 0;
		// The int sum wraps around on overflow. getMean divides this already-wrapped sum.
		for(int value : values) { sum += value; }
		return sum;
	}
	
	public static double getMean(int[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		return ((double) getSum(values)) / ((double) values.length);
	}
	
	public static int getMedian(int[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		int[] sorted = values.clone();
		Arrays.sort(sorted);
		// Works on a sorted clone so the caller's array keeps its order. For even lengths the
		// upper middle is taken: {1, 2, 3, 4} gives index 2, value 3.
		return sorted[sorted.length / 2];
	}
	
	public static long getMin(long[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		long min = values[0];
		for(long value : values) {
			if(value < min) { min = value; }
		}
		return min;
	}

	public static long getMax(long[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		long max = values[0];
		for(long value : values) {
			if(value > max) { max = value; }
		}
		return max;
	}
	
	public static long getSum(long[] values) {
		long sum = 0;
		for(long value : values) { sum += value; }
		return sum;
	}
	
	public static double getMean(long[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		return ((double) getSum(values)) / ((double) values.length);
	}
	
	public static long getMedian(long[] values) {
		if(values.length < 1) { throw new IllegalArgumentException(); }
		long[] sorted = values.clone();
		Arrays.sort(sorted);
		// Same upper-middle rule as the int version: {5, 1, 9, 7} sorts to {1, 5, 7, 9} and yields
		// 7.
		return sorted[sorted.length / 2];
	}
	
	public static long getMin(ArrayList<Long> values) {
		// Unlike the array overloads, the list overloads do not throw on empty input. min, max and
		// mean return -1, and the median returns 0.
		if(values.isEmpty()) { return -1l; }
		long min = values.get(0);
		for(long value : values) {
			if(value < min) { min = value; }
		}
		return min;
	}

	public static long getMax(ArrayList<Long> values) {
		if(values.isEmpty()) { return -1l; }
		long max = values.get(0);
		for(long value : values) {
			if(value > max) { max = value; }
		}
		return max;
	}
	
	public static long getSum(ArrayList<Long> values) {
		long sum = 0;
		for(long value : values) { sum += value; }
		return sum;
	}
	
	public static double getMean(ArrayList<Long> values) {
		if(values.isEmpty()) { return -1.0; }
		return ((double) getSum(values)) / ((double) values.size());
	}
	
	public static long getMedian(ArrayList<Long> values) {
		// An empty list gives 0, which filterOutliers turns into a limit of 0.
		if(values.size() < 1) { return 0l; }
		Long[] sorted = values.toArray(new Long[values.size()]);
		Arrays.sort(sorted);
		return sorted[sorted.length / 2];
	}
	
	/**
	 * Uses the median to filter out outliers.
	 * Anything equal to or bigger than 5 times the median value is an outlier.
	 */
	public static ArrayList<Long> filterOutliers(ArrayList<Long> values) {
		long median = getMedian(values);
		// For a median of 10 the limit is 50: 49 is kept and 50 becomes an outlier. If the median
		// is 0, the limit is 0, so only negative values survive.
		long limit = median * 5;		
		ArrayList<Long> filtered = new ArrayList<Long>();
		ArrayList<Long> outliers = new ArrayList<Long>();
		for(long value : values) {
			// Kept values stay in their input order. Every value lands in exactly one of the two
			// lists.
			if(value < limit) { filtered.add(value); }
			else { outliers.add(value); } 
		}
		// The summary and each outlier go to standard output on every call, even when nothing is
		// removed.
		System.out.println("OUTLIER FILTERING");
		System.out.println("  #values:   " + values.size());
		System.out.println("  median:    " + median);
		System.out.println("  limit:     " + limit);
		System.out.println("  #outliers: " + outliers.size());
		for(long value : outliers) { 
			System.out.println("    " + value); 
		}
		return filtered;
	}
}
