package com.dorbevel.server;

/**
 * Shuts the server down, or restarts it with the switches it was launched with. Run as the JVM
 * shutdown hook (the thread given to setThread) it only destroys the server. A forced shutdown halts
 * the VM if destroying and exiting have not finished within FORCE_TIMEOUT.
 */
public class ApplicationServerShutdownHandler implements Runnable {
    private static final long FORCE_TIMEOUT = 10000;

    private ApplicationServer server;
    private boolean restart;
    private boolean force;
    private String message;
    private Thread thread;

    public ApplicationServerShutdownHandler(ApplicationServer server, String message) {
        this(server, false, false, message);
    }

    public ApplicationServerShutdownHandler(ApplicationServer server, boolean restart, boolean force, String message) {
        this.server = server;
        this.restart = restart;
        this.force = force;
        this.message = message;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * The server this handler acts on: after a restart, the new one.
     */
    public ApplicationServer getServer() {
        return server;
    }

    public void run() {
        if (thread != null && Thread.currentThread() == thread) {
            server.destroy(message);
            return;
        }

        if (!server.isAlive() && ApplicationServer.instance != null)
            server = ApplicationServer.instance; // the server was restarted since this handler was made

        Thread halter = null;
        if (force) {
            halter = new Thread("Forced shutdown") {
                public void run() {
                    try {
                        Thread.sleep(FORCE_TIMEOUT);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Runtime.getRuntime().halt(1);
                }
            };
            halter.setDaemon(true);
            halter.start();
        }

        try {
            server.destroy(message);
        } catch (Throwable t) {
            System.err.println("Error shutting down: " + t);
        }

        if (restart) {
            ApplicationServerLauncher launcher = ApplicationServerLauncher.lastLauncher;
            if (launcher == null)
                launcher = new ApplicationServerLauncher(new java.io.File(server.getConfig().getURL().getFile()).getPath(),
                                                         server.isSecure(), server.getVerbosityLevel(), false, null, null);
            launcher.run();
            if (ApplicationServer.instance != null && ApplicationServer.instance.startTime > 0) {
                server = ApplicationServer.instance;
                if (halter != null)
                    halter.interrupt();
                return;
            }
            System.err.println("Restart failed");
        }

        if (!ApplicationServer.embeddedMode)
            System.exit(restart ? 1 : 0);
        else if (halter != null)
            halter.interrupt();
    }
}
