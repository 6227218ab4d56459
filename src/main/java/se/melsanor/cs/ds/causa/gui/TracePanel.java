/*
 * Draws a data center's physical machines side by side, each with the virtual machines it hosts
 * under one configuration of the trace. TracePanel owns the trace and the current index.
 * showConfiguration clamps the index and hands that configuration to the nested DataCenterPanel.
 * DataCenterPanel looks up each machine's panel by id and has it rebuild its virtual machine
 * stack. TracePanel then revalidates and repaints so Swing lays out the rebuilt children. The
 * machine panels are created once in the constructor; only their virtual machine contents change
 * from step to step.
 */
package se.melsanor.cs.ds.causa.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Trace;

public class TracePanel extends JPanel {

    private static final long serialVersionUID=1L;

    private static final Color COLOR_BACKGROUND = Color.WHITE;
    private static final Color COLOR_SEGMENT = Color.GREEN;
    private static final Color COLOR_PHYSICALMACHINE = Color.BLACK;
    private static final Color COLOR_VIRTUALMACHINE = Color.BLUE;

    public static final int WIDTH = 800;
    public static final int HEIGHT = 1000;

    private final Trace trace;


    private final DataCenterPanel dataCenterPanel;

    /**
     * Index into trace.getConfigurations() of the configuration on screen. It starts at 0, and the
     * shown code changes it only in showConfiguration, which keeps it in range.
     */
    private int configurationIndex;

    public TracePanel(final Trace trace) {
        this.trace = trace;

        dataCenterPanel = new DataCenterPanel(trace.getDataCenter());
        // Starts by showing the trace's first configuration; the control buttons step through the
        // others.
        dataCenterPanel.setConfiguration(trace.getFirstConfiguration());
        add(dataCenterPanel);
    }

    public Trace getTrace() {
        return trace;
    }

    public int getConfigurationIndex() {
        return configurationIndex;
    }

    /**
     * Shows the configuration at the given index, kept within the trace's configurations.
     */
    public void showConfiguration(final int index) {
        // Clamps into [0, length-1]. With 5 configurations, 7 becomes 4 and -1 becomes 0, so
        // ControlPanel can pass the current index plus or minus one without checking bounds.
        configurationIndex = Math.max(0, Math.min(index, trace.getConfigurations().length - 1));
        dataCenterPanel.setConfiguration(trace.getConfigurations()[configurationIndex]);
        // VMPanel removes and re-adds its children, so without revalidate the new stacks would not
        // be laid out.
        revalidate();
        repaint();
    }

    private static class DataCenterPanel extends JPanel {
        private final DataCenter datacenter;
        /**
         * Maps each physical machine id to its column panel. It is filled once in the constructor,
         * so setConfiguration can reach a machine's panel without rebuilding the layout.
         */
        private final HashMap<PhysicalMachine.Id,PhysicalMachinePanel> pmPanelMap;

        public DataCenterPanel(final DataCenter datacenter) {
            this.datacenter = datacenter;
            this.pmPanelMap = new HashMap<PhysicalMachine.Id,PhysicalMachinePanel>();

            setLayout(new GridBagLayout());
            GridBagConstraints c=new GridBagConstraints();
            c.insets = new Insets(2, 2, 2, 2);
            c.gridx=0; c.gridy=0;
            // Each machine takes the next column of row 0, in the order getPhysicalMachines
            // returns. SOUTH anchoring lines up columns of different heights along their bottom
            // edge.
            c.anchor = GridBagConstraints.SOUTH;

            for (PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()) {
                PhysicalMachinePanel panel = new PhysicalMachinePanel(physicalMachine);
                pmPanelMap.put(physicalMachine.getId(), panel);
                add(panel, c);
                c.gridx++;
            }
        }

        public void setConfiguration(final DataCenter.Configuration configuration) {
            for (PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()) {
                VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(physicalMachine, configuration);
                // Sorting by natural order gives each stack a fixed top-to-bottom order, whatever
                // order getVirtualMachines returns them in.
                Arrays.sort(virtualMachines);
                PhysicalMachinePanel panel = pmPanelMap.get(physicalMachine.getId());
                panel.setVirtualMachines(virtualMachines);
            }
        }

    }

    public static class PhysicalMachinePanel extends JPanel {
        private static final int WIDTH = 22;
        private static final int HEIGHT = 100;

        private final PhysicalMachine physicalMachine;
        private final VMPanel vmPanel;
        private final PMPanel pmPanel;

        public PhysicalMachinePanel(final PhysicalMachine physicalMachine) {
            this.physicalMachine = physicalMachine;
            this.vmPanel = new VMPanel();
            this.pmPanel = new PMPanel(physicalMachine.getIdAsString());

            setLayout(new BorderLayout());
            // The virtual machine stack sits on top, and the machine's own labelled button sits at
            // the bottom.
            add(vmPanel, BorderLayout.NORTH);
            add(pmPanel, BorderLayout.SOUTH);
        }

        public void setVirtualMachines(final VirtualMachine[] virtualMachines) {
            vmPanel.setVirtualMachines(virtualMachines);
        }

        private static class VMPanel extends JPanel {
            public void setVirtualMachines(final VirtualMachine[] virtualMachines) {
                // Throws away the previous configuration's stack before rebuilding, so stepping
                // back and forth never piles up panels. The caller must revalidate afterwards for
                // the change to show.
                removeAll();
                setLayout(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                c.insets = new Insets(2, 2, 2, 2);
                c.gridx=0; c.gridy=0;
                for (VirtualMachine virtualMachine : virtualMachines) {
                    VirtualMachinePanel panel = new VirtualMachinePanel(virtualMachine);
                    add(panel, c);
                    // Puts one virtual machine per row in column 0, so the first sorted element is
                    // on top. An empty array leaves the panel empty.
                    c.gridy++;
                }
            }
        }

        private static class PMPanel extends JPanel {
            public PMPanel(final String id) {
                add(new JButton(id));
            }
        }

    }

    public static class VirtualMachinePanel extends JPanel {
        private static final int WIDTH = 20;
        private static final int HEIGHT = 10;

        private final VirtualMachine virtualMachine;

        public VirtualMachinePanel(final VirtualMachine virtualMachine) {
            this.virtualMachine = virtualMachine;
            add(new JButton(virtualMachine.getIdAsString()));
        }
    }

}
