/*
 * Accepts WebSocket connections and hands each open, close and text message to the UserManager
 * singleton, which keeps one Client per socket and relays messages to the lobby logic. Errors are
 * only logged here.
 */
package uulm.teamname.marvelous.server.netconnector;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.tinylog.Logger;

/**
 * Specific extension of the {@link WebSocketServer} class
 */
public class MarvelousServer extends WebSocketServer {

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Logger.info("New client connected.");
        // forward connection to connector
        UserManager.getInstance().connectUser(conn);
    }

    /**
     * The remote flag is passed on so the LobbyManager can tell whether the peer closed the
     * connection or the server did.
     */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Logger.info("Client disconnected.");
        // forward to connector
        UserManager.getInstance().disconnectUser(conn, remote);
    }

    /**
     * Text arrives raw; UserManager parses and validates it before any handling.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        Logger.debug("Message received: {}", message);
        // forward to connector
        UserManager.getInstance().messageReceived(conn, message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Only the exception's message text is logged, without its stack trace.
        Logger.warn("WebSocket-Error occurred: {}", ex.getMessage());
    }

    @Override
    public void onStart() {
        Logger.info("MarvelousServer started on Address {}", this.getAddress().toString());
    }

    /**
     * Binds to the given address once WebSocketServer's start() is called.
     */
    public MarvelousServer(InetSocketAddress address) {
        super(address);
    }
}
