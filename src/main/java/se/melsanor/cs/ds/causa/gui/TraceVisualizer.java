/*
 * Command-line entry point that loads an archive of traces, picks one by index and shows it in a
 * window. The window has a vertical split pane with the TracePanel on top and a ControlPanel wired
 * to it below. main checks the arguments and the file, then calls getInstance, which builds the
 * panel and frame and makes them visible.
 */
package se.melsanor.cs.ds.causa.gui;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

import se.melsanor.cs.ds.causa.simulator.Trace;

public class TraceVisualizer extends JPanel {

    private static final long serialVersionUID=1L;

    private final TracePanel tracePanel;
    private final ControlPanel controlPanel;

    private TraceVisualizer(final Trace trace) {
        tracePanel = new TracePanel(trace);
        controlPanel = new ControlPanel(tracePanel);
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(tracePanel);
        splitPane.setBottomComponent(controlPanel);
        tracePanel.setMinimumSize(new Dimension(700, 1000));
        controlPanel.setMinimumSize(new Dimension(100, 1000));
        // Placing the divider 700 pixels down gives the trace area most of the window's 1000-pixel
        // height.
        splitPane.setDividerLocation(700);
        splitPane.setPreferredSize(new Dimension(800, 1000));
        add(splitPane);
    }

    public static TraceVisualizer getInstance(final Trace trace, final String title) {
        TraceVisualizer app = new TraceVisualizer(trace);
        try {
            // If the platform look and feel can't be set, the window still opens with the current
            // one and only a warning is printed.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println("WARNING: unable to use system look and feel");
        }
        JFrame frame = new JFrame(title);
        // Closing the window ends the whole JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(app);
        frame.pack();
        frame.setVisible(true);

        return app;
    }

    public static void main(final String[] args) {
        try {
            if (args.length < 1) {
                System.out.println("Usage");
                System.out.println("  java TraceVisualizer <trace archive> [trace index]");
                System.out.println();
                return;
            }
            String filename = args.length > 0 ? args[0] : "";
            // The optional second argument selects the trace and defaults to 0. A non-numeric
            // value throws NumberFormatException, which the outer catch prints.
            int traceIndex = args.length > 1 ? Integer.parseInt(args[1]) : 0;
            System.out.println("trace archive: '" + filename + "'");
            System.out.println("trace index:   " + traceIndex);
            File file = new File(filename);
            // A missing file, an index outside the archive's traces and any read failure all land
            // in the catch below. It prints the stack trace and returns without opening a window.
            if (!file.exists()) {
                throw new IOException();
            }
            Trace[] traces = Trace.Accessor.readTraces(file);
            if (traceIndex < 0 || traceIndex >= traces.length) {
                throw new IllegalArgumentException();
            }
            Trace trace = traces[traceIndex];
            getInstance(trace, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
