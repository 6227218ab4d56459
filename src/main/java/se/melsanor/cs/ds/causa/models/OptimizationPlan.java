/*
 * An ordered list of actions, each a placement, migration, power-up or power-down, built directly
 * from an array, through Builder, or by merging other plans. The action array is copied when a
 * plan is built and again when getActions returns it, so callers never hold the array a plan
 * keeps. The Action objects themselves are shared. toString renders a header line and then one
 * indented line per action, and print writes that text to standard output.
 */
package se.melsanor.cs.ds.causa.models;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

public class OptimizationPlan implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared plan with zero actions, for which isEmpty returns true.
	 */
	public static final OptimizationPlan EMPTY = new OptimizationPlan(new Action[0]);
	
	private final Action actions[];
	
	public OptimizationPlan(Action action) {
		this(new Action[] { action });
	}
	
	public OptimizationPlan(Action[] actions) {
		// The copy keeps later writes to the caller's array out of the plan; a null array throws
		// NullPointerException here.
		this.actions = actions.clone();
	}

	public Action[] getActions() {
		// Returns a fresh copy, so changing the result does not change this plan.
		return actions.clone();
	}
	
	public boolean isEmpty() {
		return (actions.length < 1);
	}

	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// With a placement and a power-up this prints "OPT PLAN (2 action(s))", then each action's
		// own text on its own line, indented by two spaces.
		pw.println("OPT PLAN (" + actions.length + " action(s))");
		for (Action action : actions) {
			pw.println("  " + action);
		}
		// Pushes everything written through pw into sw before its contents are read.
		pw.flush();
		return sw.toString();
	}
	
	public void print() {
		System.out.print(toString());
	}
	
	/**
	 * Marker type with no methods; each action class below implements it, and plans hold any mix
	 * of them.
	 */
	public interface Action { }
	
	public static class Placement implements Action, Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private final VirtualMachine.Id virtualMachine;
		private final PhysicalMachine.Id physicalMachine;
		
		public Placement(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine) {
			this.virtualMachine = virtualMachine;
			this.physicalMachine = physicalMachine;
		}
		
		public VirtualMachine.Id getVirtualMachine() {
			return virtualMachine;
		}
		
		public PhysicalMachine.Id getPhysicalMachine() {
			return physicalMachine;
		}

		public String toString() {
			return "PLACE " + virtualMachine + " @ " + physicalMachine;
		}
		
	}
	
	public static class Migration implements Action, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final VirtualMachine.Id virtualMachine;
		private final PhysicalMachine.Id sourcePhysicalMachine;
		private final PhysicalMachine.Id desinationPhysicalMachine;
		
		public Migration(VirtualMachine.Id virtualMachine, PhysicalMachine.Id sourcePhysicalMachine, PhysicalMachine.Id destinationPhysicalMachine) {
			this.virtualMachine = virtualMachine;
			this.sourcePhysicalMachine = sourcePhysicalMachine;
			this.desinationPhysicalMachine = destinationPhysicalMachine;
		}
		
		public VirtualMachine.Id getVirtualMachine() {
			return virtualMachine;
		}
		
		public PhysicalMachine.Id getSourcePhysicalMachine() {
			return sourcePhysicalMachine;
		}
		
		public PhysicalMachine.Id getDestinationPhysicalMachine() {
			return desinationPhysicalMachine;
		}

		public String toString() {
			return "MIGRATE " + virtualMachine + " from " + sourcePhysicalMachine + " to " + desinationPhysicalMachine;
		}
		
	}
	
	public static class PowerUp implements Action, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final PhysicalMachine.Id physicalMachine;
		
		public PowerUp(PhysicalMachine.Id physicalMachine) {
			this.physicalMachine = physicalMachine;
		}
		
		public PhysicalMachine.Id getPhysicalMachine() {
			return physicalMachine;
		}

		public String toString() {
			return "POWER UP " + physicalMachine;
		}
		
	}
	
	public static class PowerDown implements Action, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final PhysicalMachine.Id physicalMachine;
		
		public PowerDown(PhysicalMachine.Id physicalMachine) {
			this.physicalMachine = physicalMachine;
		}
		
		public PhysicalMachine.Id getPhysicalMachine() {
			return physicalMachine;
		}

		public String toString() {
			return "POWER DOWN " + physicalMachine;
		}
		
	}
	
	/**
	 * Collects actions in the order they are added; each constructOptimizationPlan call takes a
	 * snapshot, so the builder can keep growing afterwards.
	 */
	public static class Builder {
		
		private final ArrayList<Action> list;
		
		public Builder() {
			list = new ArrayList<Action>();
		}
		
		public void add(Action action) {
			list.add(action);
		}
		
		public void addAll(Action[] actions) {
			// Appends the array's elements in array order.
			Collections.addAll(list, actions);
		}
		
		public OptimizationPlan constructOptimizationPlan() {
			Action actions[] = list.toArray(new Action[list.size()]);
			return new OptimizationPlan(actions);
		}
		
	}
	
	/**
	 * Concatenates actions plan by plan, in array order, reading each plan's own array directly
	 * instead of copying it through getActions. An empty plans array gives a new empty plan, not
	 * EMPTY.
	 */
	public static OptimizationPlan merge(OptimizationPlan[] plans) {
		ArrayList<Action> list = new ArrayList<Action>();
		for (OptimizationPlan plan : plans) {
			for (Action action : plan.actions) {
				list.add(action);
			}
		}
		return new OptimizationPlan(list.toArray(new Action[list.size()]));
	}

}
