/*
 * Shows a Swing window over a running application server and redraws its status line, application
 * list and log every two seconds. A Swing timer calls refresh on the event thread; refresh reads
 * the server through the restart handler and merges the server's log events with messages added by
 * addMessage, and the two synchronized methods share the messages list. Buttons and the close
 * handler hand server operations to new threads. launch refuses to run without a display, then
 * packs and shows the window.
 */
package com.dorbevel.gui.server;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerShutdownHandler;
import com.dorbevel.util.LogEvent;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A window on the running server: its state, its applications and its log, with buttons to check
 * for updates, restart and shut down. Closing it shuts the server down when shutdownOnClose is set.
 */
public class ServiceConsole extends JFrame {
    private ApplicationServer server;
    private JLabel status = new JLabel();
    private JList applications = new JList();
    private JTextArea log = new JTextArea(20, 70);
    private List messages = new ArrayList();
    /**
     * Serves both as the Restart button's action and as refresh's source of the current server, so
     * it must be assigned before the first refresh in the constructor.
     */
    private ApplicationServerShutdownHandler restart;
    private Timer timer;

    protected ServiceConsole(final ApplicationServer server, final boolean shutdownOnClose) {
        super(ApplicationServer.INFO);
        this.server = server;
        log.setEditable(false);

        JPanel buttons = new JPanel();
        addButton(buttons, "Check for updates", new Runnable() {
            public void run() {
                ServiceConsole.this.server.forceCheckForUpdates();
            }
        });
        addButton(buttons, "Restart", restart = new ApplicationServerShutdownHandler(server, true, false, "Restarted from the console"));
        addButton(buttons, "Shutdown", new ApplicationServerShutdownHandler(server, false, false, "Shutdown from the console"));

        getContentPane().add(status, BorderLayout.NORTH);
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(applications), new JScrollPane(log)),
                             BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Disposing on close is what makes windowClosed fire, where the timer stops and the server
        // may be shut down.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                timer.start();
            }

            public void windowClosed(WindowEvent e) {
                timer.stop();
                // The shutdown runs on its own thread so the event thread is not held while the
                // server stops; it is skipped when the server has already stopped.
                if (shutdownOnClose && ServiceConsole.this.server.isAlive())
                    new Thread(new ApplicationServerShutdownHandler(ServiceConsole.this.server, false, false, "Console closed")).start();
            }
        });
        timer = new Timer(2000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        timer.start();
        refresh();
    }

    public static ServiceConsole launch(ApplicationServer server, boolean shutdownOnClose) throws IOException {
        if (GraphicsEnvironment.isHeadless())
            throw new IOException("The console needs a display");
        ServiceConsole console = new ServiceConsole(server, shutdownOnClose);
        console.pack();
        console.setVisible(true);
        return console;
    }

    /**
     * Adds a message (from the error handler) to those shown under the log.
     */
    public synchronized void addMessage(String message) {
        messages.add(new Date() + " " + message);
    }

    protected synchronized void refresh() {
        // The server is read from the restart handler on every tick, so the window shows whichever
        // server that handler reports.
        server = restart.getServer();
        Runtime runtime = Runtime.getRuntime();
        // Used memory is total minus free, in KB by integer division: with 67108864 bytes total
        // and 16777216 free, this shows 49152 KB of 65536 KB.
        status.setText((server.isAlive() ? "Running" : "Stopped") + " since " + new Date(server.startTime) + ", memory used " +
                       (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB of " + runtime.totalMemory() / 1024 + " KB");

        List names = new ArrayList(server.getApplicationNames());
        Collections.sort(names);
        // After sorting, the default application is put at the top and marked as global.
        if (server.getDefaultApplication() != null)
            names.add(0, server.getDefaultApplication().getName() + " (global)");
        applications.setListData(names.toArray());

        StringBuffer text = new StringBuffer();
        LogEvent[] events = server.getLogEvents();
        for (int i = 0; events != null && i < events.length; i++)
            text.append(new Date(events[i].getTime())).append(' ').append(events[i].getMessage()).append('\n');
        for (int i = 0; i < messages.size(); i++)
            text.append(messages.get(i)).append('\n');
        // The text area is replaced only when the combined text has changed, so an idle log is not
        // reset every two seconds.
        if (!text.toString().equals(log.getText()))
            log.setText(text.toString());
    }

    private void addButton(JPanel panel, String label, final Runnable action) {
        JButton button = new JButton(label);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click starts a new thread, so repeated clicks can run the same action at
                // the same time.
                new Thread(action).start();
            }
        });
        panel.add(button);
    }
}
