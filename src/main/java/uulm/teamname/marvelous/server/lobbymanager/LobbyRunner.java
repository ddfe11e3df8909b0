package uulm.teamname.marvelous.server.lobbymanager;

import java.util.ArrayList;
import java.util.HashMap;

import org.tinylog.Logger;

import uulm.teamname.marvelous.server.Server;

/**
 * The class responsible for handling all the lobby's threads.
 * It's mainly responsible for keeping track of all the threads,
 * and offers methods to start and end them.
 * <p>
 * This is an internal class, only to be used by the lobby manager.
 * The remaining server doesn't have to be aware of the existence of threads
 */
public class LobbyRunner {

    /**
     * Indicator for testing: Whether to run synchronously.
     */
    private static boolean synchronous = false;

    /**
     * The current instance of this singleton
     */
    private static LobbyRunner instance;

    /**
     * Returns / creates an instance of this singleton
     *
     * @return the {@link LobbyRunner}
     */
    static synchronized LobbyRunner getInstance() {
        if (instance == null) {
            instance = new LobbyRunner();
        }

        return instance;
    }

    /**
     * Collection of all lobbies mapped to their own thread.
     */
    private final HashMap<LobbyConnection, Thread> activeLobbies = new HashMap<>();

    boolean canAddLobby() {
        // Counts only threaded lobbies, because synchronous starts are never added to the map.
        return activeLobbies.size() < Server.getMaxLobbies();
    }

    void startLobby(LobbyConnection connection) {
        Logger.trace("Starting lobby connection thread '{}'", connection.gameID);
        // The lock and the containsKey check keep a lobby from getting a second thread.
        synchronized (activeLobbies) {
            if (activeLobbies.containsKey(connection)) {
                Logger.warn("Already active lobby was started again. This is probably a bug.");
            } else {
                if (!synchronous) {
                    Logger.trace("Executing LobbyThread 'Lobby-{}'...", connection.gameID);
                    Thread lobbyThread = new Thread(connection, "Lobby-" + connection.gameID);
                    activeLobbies.put(connection, lobbyThread);
                    lobbyThread.start();
                } else {
                    Logger.trace("Executing Lobby 'Lobby-{}'...", connection.gameID);
                    // Runs inline while holding the lock. This returns once run() has created the
                    // Lobby.
                    connection.runSynchronous();
                }
            }
        }
    }

    void removeLobby(LobbyConnection lobby) {
        synchronized (activeLobbies) {
            // Synchronous lobbies are never registered, so terminating one logs this warning.
            if (!activeLobbies.containsKey(lobby)) {
                Logger.warn("Tried to remove non-existent lobby thread. This is probably a bug.");
            } else {
                Logger.debug("Stopping and removing lobby '{}'", lobby.gameID);
                activeLobbies.remove(lobby);
            }
        }
    }

    boolean isStarted(LobbyConnection connection) {
        return activeLobbies.containsKey(connection);
    }

    /**
     * Forcefully terminates all running lobbies.
     */
    void shutdownAll() {
        Logger.info("Stopping and removing all LobbyThreads");
        // Iterates over a copy, taken under the map's lock, because terminate() calls removeLobby,
        // which changes the map. The lobbies are ended after the lock, as ending one closes sockets.
        ArrayList<LobbyConnection> lobbies;
        synchronized (activeLobbies) {
            lobbies = new ArrayList<>(activeLobbies.keySet());
        }
        lobbies.forEach(LobbyConnection::terminate);
        Logger.debug("All lobby shutdown flags set");
    }

    void checkThreads() {
    }
}
