/*
 * Runs on bootHandler and sends ServiceConnector's pending result an empty map through
 * replyResult.
 */
package app.plugin;

import java.util.HashMap;

class PostConnectTask implements Runnable {

    final ServiceConnector connector;

    PostConnectTask(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        connector.plugin.replyResult(connector.result, new HashMap<String, Object>());
    }
}
