package se.melsanor.cs.ds.causa.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ControlPanel extends JPanel {

    private static final long serialVersionUID=1L;

    private final JButton firstButton;
    private final JButton previousButton;
    private final JButton startButton;
    private final JButton stopButton;
    private final JButton nextButton;
    private final JButton lastButton;


    public ControlPanel() {
        firstButton = new JButton("|<<");
        previousButton = new JButton("<<");
        startButton = new JButton(">");
        stopButton = new JButton("||");
        nextButton = new JButton(">>");
        lastButton = new JButton(">>|");

        JPanel buttonPane = new JPanel();
        buttonPane.add(firstButton);
        buttonPane.add(previousButton);
        buttonPane.add(startButton);
        buttonPane.add(stopButton);
        buttonPane.add(nextButton);
        buttonPane.add(lastButton);

        // JPanel defaults to FlowLayout, so the BorderLayout.SOUTH constraint has no effect here;
        // the button row is simply centred at the top.
        add(buttonPane, BorderLayout.SOUTH);
    }

}
