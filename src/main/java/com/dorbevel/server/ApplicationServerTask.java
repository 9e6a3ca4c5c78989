package com.dorbevel.server;

/**
 * The server's periodic task: records the memory in use in the server's ring, times out transactions
 * and checks the configuration, the applications and their web modules for updates (hot redeploy).
 */
public class ApplicationServerTask implements Runnable {
    private ApplicationServer server;

    public ApplicationServerTask(ApplicationServer server) {
        this.server = server;
    }

    public void run() {
        if (!server.isAlive())
            return;

        Runtime runtime = Runtime.getRuntime();
        int usedKB = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);

        synchronized (server) {
            server.memoryUsage[server.memoryUsagePos] = usedKB;
            server.memoryUsagePos = (server.memoryUsagePos + 1) % server.memoryUsage.length;
            if (server.memoryUsageLength < server.memoryUsage.length)
                server.memoryUsageLength++;
        }

        server.getTransactionManager().timeoutTransactions(true);

        if (server.isInitialized()) {
            server.checkForUpdates();
            if (server.getHttpServer() != null)
                server.getHttpServer().forceCheckForUpdates();
        }
    }
}
