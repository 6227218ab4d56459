/*
 * Six buttons drive a TracePanel through the trace's configurations. Every button goes through
 * TracePanel.showConfiguration, which keeps the requested index in range. First, Previous, Next
 * and Last jump or step directly. Start and Stop control a shared half-second Swing timer that
 * advances one configuration per tick. The timer stops by itself at the end of the trace.
 */
package se.melsanor.cs.ds.causa.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ControlPanel extends JPanel {

    private static final long serialVersionUID=1L;

    private final JButton firstButton;
    private final JButton previousButton;
    private final JButton startButton;
    private final JButton stopButton;
    private final JButton nextButton;
    private final JButton lastButton;

    private final Timer timer;

    public ControlPanel(final TracePanel tracePanel) {
        firstButton = new JButton("|<<");
        previousButton = new JButton("<<");
        startButton = new JButton(">");
        stopButton = new JButton("||");
        nextButton = new JButton(">>");
        lastButton = new JButton(">>|");

        // Start steps forward every half second until the last configuration is shown.
        timer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The timer stops instead of relying on clamping. With 5 configurations it shows
                // indices 1 to 4 and stops on the tick after index 4 is shown. Pressing Start
                // while at the last index therefore stops on the first tick, so you must press
                // First before replaying.
                if (tracePanel.getConfigurationIndex() + 1 < tracePanel.getTrace().getConfigurations().length) {
                    tracePanel.showConfiguration(tracePanel.getConfigurationIndex() + 1);
                } else {
                    ((Timer) e.getSource()).stop();
                }
            }
        });
        firstButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tracePanel.showConfiguration(0);
            }
        });
        previousButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // At index 0 this asks for -1, which showConfiguration clamps back to 0. In the
                // same way, the Next button at the last index stays there.
                tracePanel.showConfiguration(tracePanel.getConfigurationIndex() - 1);
            }
        });
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timer.start();
            }
        });
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timer.stop();
            }
        });
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tracePanel.showConfiguration(tracePanel.getConfigurationIndex() + 1);
            }
        });
        lastButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // length - 1 is the last valid index.
                tracePanel.showConfiguration(tracePanel.getTrace().getConfigurations().length - 1);
            }
        });

        JPanel buttonPane = new JPanel();
        buttonPane.add(firstButton);
        buttonPane.add(previousButton);
        buttonPane.add(startButton);
        buttonPane.add(stopButton);
        buttonPane.add(nextButton);
        buttonPane.add(lastButton);

        add(buttonPane, BorderLayout.SOUTH);
    }

}
