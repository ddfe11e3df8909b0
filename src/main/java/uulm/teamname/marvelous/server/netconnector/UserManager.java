package uulm.teamname.marvelous.server.netconnector;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.json.JSON;
import uulm.teamname.marvelous.gamelibrary.json.ValidationUtility;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.CharacterSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.HelloServerMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.PlayerReadyMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.ReconnectMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.RequestMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GoodbyeClientMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.HelloClientMessage;
import uulm.teamname.marvelous.server.Server;
import uulm.teamname.marvelous.server.lobbymanager.LobbyManager;

/**
 * This class manages the connections to the clients and forwards the messages
 * received to the LobbyManager
 */

public class UserManager {
    // Singleton
    private static UserManager instance;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    // ATTRIBUTES
    private final HashMap<WebSocket, Client> clients;
    public final JSON json;

    // CONSTRUCTOR AND METHODS
    private UserManager() {
        clients = new HashMap<>();
        json = new JSON(Server.getCharacterConfig());
    }

    /**
     * Connects the given user with the given {@link WebSocket} to the
     * {@link UserManager#clients} HashMap.
     *
     * @param conn WebSocket the client is connected to
     */
    public void connectUser(WebSocket conn) {
        Logger.debug("Connected new user");
        synchronized (clients) {
            clients.put(conn, new Client(conn));
        }
    }

    /**
     * This function handles the message received by the client at the given
     * {@link WebSocket}. Before forwarding to the LobbyManager, it checks whether
     * the message is JSON and can be validated against the JSON schemes provided.
     *
     * @param conn    WebSocket the client is connected via
     * @param message text message from the client in String format
     */
    public void messageReceived(WebSocket conn, String message) {
        Logger.debug("Message received from {}", conn);
        // check if client exists
        Client client;
        synchronized (clients) {
            client = clients.get(conn);
        }
        if (client == null) {
            // error handling
            Logger.warn("messageReceived called with null-valued client. This is probably a bug.");
            return;
        }
        // check if json
        Logger.trace("Parsing message...");
        Optional<BasicMessage> parsed = json.parse(message);
        // handle unparsable message
        if (parsed.isEmpty()) {
            // send error to client
            Logger.debug("Message couldn't be parsed, sending error...");
            client.sendError("Message could not be parsed.");
            return;
        }
        // check against scheme
        BasicMessage data = parsed.get();
        Optional<String> violations = ValidationUtility.validate(data);
        if (violations.isPresent()) {
            // error handling
            Logger.debug("The message that client sent had structural violations: '{}'. Sending error...", violations.get());
            client.sendError(violations.get());
            return;
        }
        Logger.trace("Handling message...");
        handleMessage(client, data);
    }

    /**
     * Searches for the {@link WebSocket} in {@link UserManager#clients} and
     * forwards the disconnect to the {@link LobbyManager}. Then removes its
     * entry from the clients.
     *
     * @param conn WebSocket connected to the client that disconnected
     */
    public void disconnectUser(WebSocket conn, boolean closedByRemote) {
        Logger.info("Disconnecting client '{}'", conn);
        Client client;
        synchronized (clients) {
            client = clients.get(conn);
        }
        if (client == null) {
            // error handling
            Logger.warn("disconnect called with null-valued client. This is probably a bug.");
            return;
        }

        Logger.trace("Calling handleDisconnect on LobbyManager");
        LobbyManager.getInstance().handleDisconnect(client, closedByRemote);

        synchronized (clients) {
            Logger.debug("Removing connections from clients HashMap");
            clients.remove(conn);
        }
    }

    /**
     * This function handles the further distribution of the data
     *
     * @param client client who sent the message
     * @param data   Message to abstract a protocol message
     */
    private void handleMessage(Client client, BasicMessage data) {
        Logger.debug("Received message from client '{}'", client);
        // different behavior depending on the message type
        if (data instanceof HelloServerMessage message) {
            Logger.trace("Message was instanceof HelloServerMessage");
            handleHelloServerMessage(client, message);
        } else if (data instanceof ReconnectMessage message) {
            handleReconnectMessage(client, message);
        } else if (data instanceof PlayerReadyMessage message) {
            Logger.trace("Message was instanceof PlayerReadyMessage");
            handlePlayerReadyMessage(client, message);
        } else if (data instanceof CharacterSelectionMessage message) {
            Logger.trace("Message was instanceof CharacterSelectionMessage");
            handleCharacterSelectionMessage(client, message);
        } else if (data instanceof RequestMessage message) {
            Logger.trace("Message was instanceof RequestMessage");
            handleRequestsMessage(client, message);
        }

    }

    /**
     * Handles the HelloServerMessage
     *
     * @param client  Client who sent the message
     * @param message Message with specific parameters
     */
    private void handleHelloServerMessage(Client client, HelloServerMessage message) {
        // check if clients ClientState is on BLANK
        if (client.getState() != ClientState.Blank) {
            Logger.debug("Disconnecting client as ClientState isn't Blank but {}", client.getState());
            // inform user
            client.sendError("Invalid message, as handshake already completed.");
            return;
        }
        // set Name and device ID
        client.setId(new SUID(message.name, message.deviceID));

        Logger.trace("forwarding message to the LobbyManager");
        AtomicBoolean running = new AtomicBoolean(false);
        if (LobbyManager.getInstance().handleConnect(client, running)) {
            // set ClientState to ready
            if (running.get()) {
                client.setState(ClientState.Reconnect);
            } else {
                client.setState(ClientState.Ready);
            }
            // send HelloClientMessage
            HelloClientMessage response = new HelloClientMessage();
            response.runningGame = running.get();
            client.sendMessage(response);
        } else {
            client.sendError("Message could not be processed.");
        }
    }

    /**
     * Handles the ReconnectMessage
     *
     * @param client  Client who sent the message
     * @param message Message with specific parameters
     */
    private void handleReconnectMessage(Client client, ReconnectMessage message) {
        if (client.getState() != ClientState.Reconnect) {
            client.sendError("Invalid message, as client is not in reconnect-ready state");
            return;
        }
        // check if client requested reconnect
        if (Boolean.TRUE.equals(message.reconnect)) {
            // forward message to lobby manager
            Logger.trace("Reconnecting to lobby. Forwarding reconnect instruction to the LobbyManager");
            if (LobbyManager.getInstance().handleReconnect(client)) {
                // accepted, change state
                Logger.trace("Successfully reconnected client, changing state to Playing...");
                client.setState(ClientState.Playing);
            } else {
                // error occurred
                Logger.debug("The client couldn't be reconnected properly");
                client.sendError("You could not be reconnected to the Lobby");
            }
        } else {
            // do nothing (and change ClientState to allow client to reconnect)
            Logger.trace("No reconnect requested, setting client to ready to connect state");
            client.setState(ClientState.Ready);
        }
    }

    /**
     * Handles the PlayerReadyMessage
     *
     * @param client  Client who sent the message
     * @param message Message with specific parameters
     */
    private void handlePlayerReadyMessage(Client client, PlayerReadyMessage message) {
        Logger.trace("Handing PlayerReadyMessage...");
        // check client ClientState
        if (client.getState() != ClientState.Ready) {
            // send error
            Logger.debug("Client wasn't in Ready state but instead in {} state, sending error...", client.getState());
            client.sendError("Invalid message, as client is not in Ready state");
            return;
        }
        // check if client tries to join game
        Logger.trace("Relaying message to LobbyManager");
        if (Boolean.TRUE.equals(message.startGame)) {
            if (LobbyManager.getInstance().handleReady(client, message)) {
                client.setState(ClientState.Assigned);
            } else {
                Logger.trace("Sending error to client as message couldn't be processed properly");
                client.sendError("Invalid message.");
            }
        } else {
            // disconnect client
            Logger.debug("Disconnecting client as game couldn't be started");
            this.removeClient(client, "You got disconnected.");
        }
    }

    /**
     * Handles the CharacterSelectionMessage
     *
     * @param client  Client who sent the message
     * @param message Message with specific parameters
     */
    private void handleCharacterSelectionMessage(Client client, CharacterSelectionMessage message) {
        Logger.trace("Handling CharacterSelectionMessage");
        // check ClientState
        if (client.getState() != ClientState.Assigned) {
            Logger.debug("Couldn't handle CharacterSelectionMessage as client wasn't in assignedState but in {}", client.getState());
            // send error to client
            client.sendError("Cannot select character, as client is not in the Character Selection phase");
            return;
        }
        // relay message to LobbyManager to store in Lobby
        Logger.trace("relaying message to be handled by the LobbyManager...");
        if (LobbyManager.getInstance().handleSelection(client, message)) {
            // done with character selection
            Logger.trace("Handled successfully");
        } else {
            // inform user an error occurred
            client.sendError("Invalid message.");
        }
    }

    /**
     * Handles the RequestMessage
     *
     * @param client  Client who sent the message
     * @param message Message with specific parameters
     */
    private void handleRequestsMessage(Client client, RequestMessage message) {
        Logger.trace("Handling RequestMessage");
        // check ClientState
        if (client.getState() != ClientState.Playing) {
            Logger.debug("Couldn't handle RequestMessage as client wasn't in playingState but in {}", client.getState());
            // send error to client
            client.sendError("Invalid message, as client is not ingame");
            return;
        }
        Logger.trace("relaying message to be handled by the LobbyManager...");
        if (LobbyManager.getInstance().handleRequests(client, message)) {
            // successful
            Logger.trace("Handled successfully");
        } else {
            // inform user an error occurred
            Logger.debug("Message couldn't be handled, sending error to client");
            client.sendError("Invalid message.");
        }
    }

    /**
     * Sends a goodbye message to the client and closes their WebSocket
     *
     * @param client  client who got disconnected
     * @param message the reason for disconnect
     */
    public void removeClient(Client client, String message) {
        // send goodbye message
        GoodbyeClientMessage response = new GoodbyeClientMessage();
        response.message = message;
        client.sendMessage(response);
        // close connection of client
        client.socket.close(CloseFrame.NORMAL);
    }


    // GETTER AND SETTER
    public int getUserCount() {
        return this.clients.size();
    }

    public boolean containsConnection(WebSocket conn) {
        return clients.containsKey(conn);
    }
}
