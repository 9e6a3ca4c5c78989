package com.dorbevel.gui;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.util.ErrorHandler;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Shows errors and messages in a dialog over the console (or on its own when there is none yet).
 * An event of severity 2 (something failed but the operation can go on) asks whether to go on.
 */
public class GUIErrorHandler implements ErrorHandler {
    private ServiceConsole console;

    public GUIErrorHandler(ServiceConsole console) {
        this.console = console;
    }

    public boolean handleEvent(String message, int severity) {
        if (console != null)
            console.addMessage(message);
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
            return true;
        }
        if (severity == 2)
            return JOptionPane.showConfirmDialog(console, message + "\nContinue?", "Warning", JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
        JOptionPane.showMessageDialog(console, message, severity > 2 ? "Error" : "Message",
                                      severity > 2 ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        return true;
    }
}
