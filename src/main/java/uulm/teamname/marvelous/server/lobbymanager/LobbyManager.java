package uulm.teamname.marvelous.server.lobbymanager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.messages.RoleEnum;
import uulm.teamname.marvelous.gamelibrary.messages.client.CharacterSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.PlayerReadyMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.RequestMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.ConfirmSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameAssignmentMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GeneralAssignmentMessage;
import uulm.teamname.marvelous.server.netconnector.Client;
import uulm.teamname.marvelous.server.netconnector.ClientState;
import uulm.teamname.marvelous.server.netconnector.SUID;
import uulm.teamname.marvelous.server.netconnector.UserManager;

/**
 * Singleton that keeps track of all lobbies and their lifecycle
 */
public class LobbyManager {
    /**
     * The current instance of this singleton
     */
    private static LobbyManager instance;

    /**
     * Returns / creates an instance of this singleton
     *
     * @return the {@link LobbyManager}
     */
    public static synchronized LobbyManager getInstance() {
        // Created lazily on the first call.
        if (instance == null) {
            instance = new LobbyManager();
        }

        return instance;
    }

    /**
     * Map of all lobbies indexed by their gameID
     */
    private final Map<String, LobbyConnection> lobbies = Collections.synchronizedMap(new HashMap<>());
    /**
     * Map of all participants indexed by the client ID
     */
    private final Map<SUID, Participant> participants = Collections.synchronizedMap(new HashMap<>());

    /**
     * Handle a connect. Reports success and whether the client's lobby is already running.
     *
     * @param client  the connecting client
     * @param running set to whether the client's lobby has already started
     * @return whether this can go through
     */
    public boolean handleConnect(Client client, AtomicBoolean running) {
        Logger.debug("Connecting new client");
        // running is changed only for a known participant whose lobby still exists. The connect is
        // always accepted.
        Participant participant = participants.get(client.getId());
        if (participant != null) {
            LobbyConnection lobby = lobbies.get(participant.lobby);
            if (lobby != null) {
                running.set(lobby.state == LobbyConnectionState.Started);
            }
        }

        return true;
    }

    /**
     * Handle "ready" messages, which will result in the player being assigned to a lobby
     *
     * @param client  the client
     * @param message the message
     * @return success
     */
    public boolean handleReady(Client client, PlayerReadyMessage message) {
        // A client that is already a participant cannot send ready again.
        if (participants.containsKey(client.getId())) {
            return false;
        }

        // The lobby ID is the socket's resource descriptor, so clients connecting with the same
        // descriptor share a lobby.
        addParticipant(client, client.socket.getResourceDescriptor(), message.role);

        return true;
    }

    public boolean handleReconnect(Client client) {
        if (!participants.containsKey(client.getId())) {
            return false;
        }

        Participant participant = participants.get(client.getId());
        // The participant keeps its id and lobby and only takes over the new client object.
        participant.setClient(client);
        LobbyConnection lobby = lobbies.get(participant.lobby);
        if (lobby == null) {
            return false;
        }

        lobby.handleReconnect(participant);

        return true;
    }

    /**
     * Receives a client's selection of character and notifies them of received selection. If both players have
     * submitted their selections, then the lobby will be started.
     *
     * @param client  Who sent the message
     * @param message The details of their selection
     * @return Whether this can be handled at all
     */
    public boolean handleSelection(Client client, CharacterSelectionMessage message) {
        Logger.debug("Handling characterSelection...");
        if (!participants.containsKey(client.getId())) {
            Logger.trace("Participant didn't exist, returning...");
            return false;
        }
        Participant participant = participants.get(client.getId());

        // Only Assigned participants may select. After one accepted selection the state is
        // Selected, so later ones are refused.
        if (participant.state != ParticipantState.Assigned) {
            // Maybe the selection has already been received, maybe they are not ready yet
            Logger.trace("Participant wasn't assigned, exiting...");
            return false;
        }

        if (participant.type == ParticipantType.Spectator) {
            Logger.trace("Spectator sent message, returning...");
            return false;
        }

        LobbyConnection lobby = lobbies.get(participant.lobby);
        if (lobby == null) {
            return false;
        }

        Integer[] selected = new Integer[6];
        CharacterProperties[] options = lobby.options.get(participant.type);

        // Needs one flag per option. Flags beyond index 11 are ignored.
        if (message.characters == null || message.characters.length < 12
                || options == null || options.length < 12) {
            // Ill formed input, this cannot be valid
            return false;
        }

        int n = 0;
        for (int i = 0; i < 12; i++) {
            // A null flag counts as not selected.
            if (Boolean.TRUE.equals(message.characters[i])) {
                // Rejects a seventh true flag before it would overflow the array.
                if (n >= selected.length) {
                    // Ill formed input, this cannot be valid
                    return false;
                }
                // Stores character IDs, not indices. Flags true at positions 0 to 5 store
                // options[0..5].characterID.
                selected[n++] = options[i].characterID;
            }
        }

        // Exactly six characters must be chosen.
        if (n != 6) {
            // Ill formed input, this cannot be valid
            return false;
        }

        participant.state = ParticipantState.Selected;
        boolean complete = lobby.setSelection(participant, selected);
        // Clients are switched to Playing before startLobby, because in synchronous mode run()
        // executes inline. Only the first player to finish gets a ConfirmSelectionMessage here.
        if (complete) {
            lobby.getPlayer1().getClient().setState(ClientState.Playing);
            lobby.getPlayer2().getClient().setState(ClientState.Playing);
            lobby.getSpectators().forEach(spectator -> spectator.getClient().setState(ClientState.Playing));
            LobbyRunner.getInstance().startLobby(lobby);
        } else {
            ConfirmSelectionMessage response = new ConfirmSelectionMessage();
            response.selectionComplete = false;
            participant.sendMessage(response);
        }

        return true;
    }

    /**
     * Handle a RequestMessage by passing it to the respective lobby
     *
     * @param client  who send the RequestMessage
     * @param message the message
     * @return whether their state was correct for this
     */
    public boolean handleRequests(Client client, RequestMessage message) {
        if (!participants.containsKey(client.getId())) {
            return false;
        }
        Participant participant = participants.get(client.getId());

        // run() sets Playing, so requests sent before the start are refused.
        if (participant.state != ParticipantState.Playing) {
            return false;
        }

        LobbyConnection lobby = lobbies.get(participant.lobby);
        if (lobby == null) {
            return false;
        }

        lobby.handleMessage(participant, message.messages);

        return true;
    }

    public void handleDisconnect(Client client, boolean byRemote) {
        Logger.trace("Handling disconnect of Client");
        if (!participants.containsKey(client.getId())) {
            // Looks like they never actually joined a lobby
            return;
        }
        Participant participant = participants.get(client.getId());
        LobbyConnection lobby = lobbies.get(participant.lobby);
        if (lobby == null) {
            return;
        }

        // A started lobby keeps the participant so it can reconnect. Otherwise it is forgotten
        // entirely.
        if (lobby.state == LobbyConnectionState.Started) {
            lobby.handleDisconnect(participant);
        } else {
            // Exclude from further handling
            Logger.debug("Deleting participant after leaving a non-started lobby");
            lobby.removeParticipant(participant);

            // Checked after the leaving participant is cleared from its lobby slot.
            if (lobby.hasFreePlayerSlot()) {
                // Player 1 and / or player 2 left
                Logger.debug("Destroying lobby after a player left");
                lobby.terminate();
                lobbies.remove(participant.lobby);
            }
        }
    }

    public void removeLobby(String lobbyID) {
        lobbies.remove(lobbyID);
    }

    /**
     * Add a new client to their corresponding lobby, or create one if they are the first arrival. If there is no more
     * space left for the player to join, they will be disconnected.
     *
     * @param client  The client that wants to enter
     * @param lobbyID The lobby they want to enter
     * @param role    Whether they are a player, an AI or a Spectator
     */
    private void addParticipant(Client client, String lobbyID, RoleEnum role) {
        Logger.trace("Adding participant '{}' to the lobby '{}'", client.getId(), lobbyID);
        LobbyConnection lobby;
        Participant participant = null;
        // Finding or creating the lobby and taking its slot are one step, so players who join one
        // lobby at once share it. Clients are turned away after the lock, as closing a socket runs
        // its disconnect handling, which needs the lock.
        synchronized (lobbies) {
            // Capacity counts only lobbies LobbyRunner has started, so waiting lobbies are not
            // counted. A request that would create a lobby is refused when full, even from a
            // spectator.
            if (!lobbies.containsKey(lobbyID) && LobbyRunner.getInstance().canAddLobby()) {
                Logger.info("Lobby '{}' didn't exist yet, initializing", lobbyID);
                lobbies.put(lobbyID, new LobbyConnection(lobbyID));
            }

            lobby = lobbies.get(lobbyID);

            // Players are refused when both slots are taken. Spectators are always admitted to an
            // existing lobby.
            if (lobby != null && (lobby.hasFreePlayerSlot() || role == RoleEnum.SPECTATOR)) {
                ParticipantType type = role == RoleEnum.SPECTATOR ? ParticipantType.Spectator : lobby.freeSlot();
                Logger.trace("New participant '{}' has the role '{}'", client.getId(), type);

                boolean isAI = (role == RoleEnum.KI);
                participant = new Participant(client, lobbyID, type, isAI);
                participants.put(client.getId(), participant);
                lobby.addParticipant(participant);
            }
        }

        if (lobby == null) {
            Logger.info("Rejecting participant '{}' as server is already full", client.getId());
            UserManager.getInstance().removeClient(client,
                    "The server is currently full. Please connect as a spectator instead.");
            return;
        }
        if (participant == null) {
            Logger.debug("No free player slots available, disconnecting client '{}'", client.getId());
            UserManager.getInstance().removeClient(client,
                    "The lobby your requested is already full. Please connect as a spectator instead.");
            return;
        }

        // Players receive their 12 options. Spectators receive only the game ID.
        if (participant.type != ParticipantType.Spectator) {
            Logger.debug("Sending GameAssignment message to user '{}'", client.getId());
            GameAssignmentMessage response = new GameAssignmentMessage();
            response.gameID = lobby.gameID;
            response.characterSelection = lobby.options.get(participant.type);

            participant.sendMessage(response);
        } else {
            Logger.debug("Sending GeneralAssignment message to user '{}'", client.getId());
            GeneralAssignmentMessage response = new GeneralAssignmentMessage();
            response.gameID = lobby.gameID;

            participant.sendMessage(response);
        }
    }

    /**
     * Removes only the manager's mapping. The lobby slot is cleared by
     * LobbyConnection.removeParticipant.
     */
    public void removeParticipant(Participant participant) {
        if (participant != null) {
            participants.remove(participant.id);
        }
    }
}
