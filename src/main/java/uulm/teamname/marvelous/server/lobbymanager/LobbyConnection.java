package uulm.teamname.marvelous.server.lobbymanager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.ArrayTools;
import uulm.teamname.marvelous.gamelibrary.Tuple;
import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.messages.server.EventMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameStructureMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GeneralAssignmentMessage;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.server.Server;
import uulm.teamname.marvelous.server.lobby.Lobby;
import uulm.teamname.marvelous.server.netconnector.ClientState;
import uulm.teamname.marvelous.server.netconnector.SUID;
import uulm.teamname.marvelous.server.netconnector.UserManager;

/**
 * The thread representing a single lobby
 */
public class LobbyConnection implements Runnable {

    /**
     * Flag indicating whether access to this lobby will be done in a synchronous way without extra threads. Used
     * mainly for testing.
     */
    private static boolean synchronous = false;

    /**
     * The ID of this lobby's game
     */
    public final String gameID;

    /**
     * The current state this lobby is in
     */
    public LobbyConnectionState state = LobbyConnectionState.Waiting;

    /**
     * The player one participant
     */
    private Participant player1;
    /**
     * The player two participant
     */
    private Participant player2;
    /**
     * The spectators. The lobby thread and the timers iterate it while a worker thread adds to it.
     */
    private final Set<Participant> spectators = new CopyOnWriteArraySet<>();

    /**
     * A map containing the characters both players selected.
     */
    private final Map<SUID, List<Integer>> selection = new HashMap<>(2);

    /**
     * The options of character selection each of the clients get.
     */
    public final Map<ParticipantType, CharacterProperties[]> options = new HashMap<>(2);

    /**
     * In threaded mode, client threads only enqueue here and run() hands requests to the Lobby one
     * at a time on the lobby thread. Synchronous mode bypasses the queue.
     */
    private final BlockingQueue<Tuple<Participant, Request[]>> requestQueue = new LinkedBlockingQueue<>();
    /**
     * Stays null until run() creates it, so calls into it are guarded by checks on the Started
     * state.
     */
    private Lobby lobby;

    /**
     * Constructor to generate a new Lobby
     *
     * @param gameID the identifier of this lobby's game
     */
    public LobbyConnection(String gameID) {
        this.gameID = gameID;

        // Each player is offered 12 characters, requested as disjoint sets.
        // LobbyManager.handleSelection rejects option arrays shorter than 12.
        Tuple<CharacterProperties[], CharacterProperties[]> picked = Server.getCharacterConfig()
                .getDisjointSetsOfPropertiesOfSize(12);

        options.put(ParticipantType.PlayerOne, picked.item1);
        options.put(ParticipantType.PlayerTwo, picked.item2);
    }

    /**
     * Receive the selection of a player
     *
     * @param participant The participant that selected these characters
     * @param selection   An array of the the characters the player has selected
     * @return Whether this is the call which completed the selection - if true, the lobby can start
     */
    public synchronized boolean setSelection(Participant participant, Integer[] selection) {
        // Keyed by participant id, so a repeated selection from the same player replaces the
        // earlier one and does not count toward the two needed to start.
        this.selection.put(participant.id, ArrayTools.toArrayList(selection));
        return this.selection.size() == 2;
    }

    /**
     * Someone joining after the start has missed the structure broadcast in run(). They are set to
     * Playing and sent the structure here instead.
     */
    public void addParticipant(Participant participant) {
        if (state == LobbyConnectionState.Started) {
            Logger.trace("Set client state to playing");
            participant.getClient().setState(ClientState.Playing);
            participant.state = ParticipantState.Playing;
            participant.sendMessage(generateGameStructure(participant.type));
        }

        if (participant.type == ParticipantType.Spectator) {
            Logger.trace("Adding spectator");
            spectators.add(participant);
        } else if (participant.type == ParticipantType.PlayerOne) {
            player1 = participant;
        } else {
            player2 = participant;
        }
    }

    public void removeParticipant(Participant participant) {
        removeParticipant(participant, "You have been disconnected.");
    }

    /**
     * Drops the participant from the manager's map, disconnects the client with the reason, then
     * clears its slot. A null participant is ignored, so terminate() can pass empty slots.
     */
    public void removeParticipant(Participant participant, String reason) {
        if (participant != null) {
            Logger.debug("Removing participant '{}' with role {} from lobby", participant.id.getName(), participant.type);
            LobbyManager.getInstance()
                    .removeParticipant(participant);
            UserManager.getInstance().removeClient(participant.getClient(), reason);

            if (participant.type == ParticipantType.Spectator) {
                spectators.remove(participant);
            } else if (participant.type == ParticipantType.PlayerOne) {
                player1 = null;
            } else {
                player2 = null;
            }
        }
    }

    /**
     * Player one is filled before player two. Spectator is returned only when both are taken.
     */
    public ParticipantType freeSlot() {
        if (player1 == null) {
            return ParticipantType.PlayerOne;
        } else if (player2 == null) {
            return ParticipantType.PlayerTwo;
        }

        return ParticipantType.Spectator;
    }

    public boolean hasFreePlayerSlot() {
        return player1 == null || player2 == null;
    }

    public Participant getPlayer1() {
        return player1;
    }

    public Participant getPlayer2() {
        return player2;
    }

    /**
     * Returns the live set, not a copy. terminate() copies it before removing entries.
     */
    public Set<Participant> getSpectators() {
        return spectators;
    }

    public boolean hasPlayer1() {
        return player1 != null;
    }

    public boolean hasPlayer2() {
        return player2 != null;
    }

    /**
     * Handle a request sent by a client
     *
     * @param participant Who sent this
     * @param requests    What should be done
     */
    public void handleMessage(Participant participant, Request[] requests) {
        // In synchronous mode the request runs directly on the caller's thread.
        if (synchronous) {
            lobby.receiveRequests(requests, participant);
            return;
        }
        try {
            // The queue is unbounded, so put never waits for capacity.
            requestQueue.put(Tuple.of(participant, requests));
        } catch (InterruptedException e) {
            // Interruption is ignored, the request is dropped
        }
    }

    /**
     * Handle a disconnect
     *
     * @param participant Who disconnected
     */
    public void handleDisconnect(Participant participant) {
        // The flag makes sendMessage drop everything to this participant from now on. The Lobby is
        // told only once the game has started.
        participant.disconnected = true;
        if (state == LobbyConnectionState.Started) {
            lobby.handleDisconnect(participant);
        }
    }

    /**
     * A reconnecting client gets the assignment and the full game structure before the Lobby is
     * notified. Before the start, only the flag is cleared.
     */
    public void handleReconnect(Participant participant) {
        participant.disconnected = false;
        if (state == LobbyConnectionState.Started) {
            GeneralAssignmentMessage response = new GeneralAssignmentMessage();
            response.gameID = gameID;
            participant.sendMessage(response);
            participant.sendMessage(generateGameStructure(participant.type));
            lobby.handleReconnect(participant);
        }
    }

    /**
     * This sets a static flag shared by every LobbyConnection. run() then returns right after
     * creating the Lobby instead of looping.
     */
    public void runSynchronous() {
        synchronous = true;
        run();
    }

    @Override
    public void run() {
        // Needs both players present. Marking everyone Playing lets LobbyManager.handleRequests
        // accept their requests from here on.
        state = LobbyConnectionState.Started;
        player1.state = ParticipantState.Playing;
        player2.state = ParticipantState.Playing;
        for (Participant p : spectators) {
            p.state = ParticipantState.Playing;
        }

        if (!synchronous) {
            Logger.info("Starting Lobby thread for lobby '{}'", gameID);
        } else {
            Logger.info("Starting Lobby in main thread for lobby '{}'", gameID);
        }
        // Clients receive the structure before any events the Lobby may send while it is being
        // constructed.
        broadcastGameStructure();
        lobby = new Lobby(
                gameID,
                this,
                Server.getPartyConfig(),
                Server.getCharacterConfig(),
                Server.getScenarioConfig(),
                selection.get(player1.id),
                selection.get(player2.id)
        );

        if (synchronous) {
            return;
        }

        // The loop ends once the state leaves Started, for example when terminate() sets Aborted.
        // The one-second poll timeout bounds how long that takes to notice.
        while (state == LobbyConnectionState.Started) {
            Tuple<Participant, Request[]> currentRequests = pollQueueAsync();

            if (currentRequests != null) {
                lobby.receiveRequests(currentRequests.item2, currentRequests.item1);
            }
        }
    }

    /**
     * Forcibly terminates the lobby and flags it for immediate deletion. If a lobby is running on its own thread,
     * this would only delete it after the run loop has finished and it has properly finished running.
     */
    public void terminate() {
        // Deregistration comes first, then the Aborted state stops the run loop and the game's
        // timers stop, then every member is disconnected.
        LobbyRunner.getInstance().removeLobby(this);
        LobbyManager.getInstance()
                .removeLobby(gameID);
        state = LobbyConnectionState.Aborted;
        if (lobby != null) {
            lobby.clearTimers();
        }
        removeParticipant(player1);
        removeParticipant(player2);
        // Iterates over a copy because removeParticipant removes from spectators.
        new ArrayList<>(spectators).forEach(this::removeParticipant);
    }

    /**
     * Sends the game structure to all members of the lobby
     */
    private void broadcastGameStructure() {
        player1.sendMessage(generateGameStructure(ParticipantType.PlayerOne));
        player2.sendMessage(generateGameStructure(ParticipantType.PlayerTwo));
        broadcastToSpectators(generateGameStructure(ParticipantType.Spectator));
    }

    /**
     * Generates the game structure that is sent to clients and spectators at startup of the lobby. Includes names,
     * selected characters, the match and scenario configs.
     *
     * @param assignment The {@link ParticipantType} of the intended recipient
     * @return The {@link GameStructureMessage} belonging to the recipient type
     */
    private GameStructureMessage generateGameStructure(ParticipantType assignment) {
        GameStructureMessage gameStructureMessage = new GameStructureMessage();
        gameStructureMessage.playerOneName = player1.id.getName();
        gameStructureMessage.playerTwoName = player2.id.getName();
        // Six slots match the exactly six characters handleSelection accepts. Both players'
        // selections must already be stored, or the loops below fail.
        gameStructureMessage.playerOneCharacters = new CharacterProperties[6];
        gameStructureMessage.playerTwoCharacters = new CharacterProperties[6];

        int i = 0;
        for (Integer id : selection.get(player1.id)) {
            // An id missing from the config map leaves a null entry.
            gameStructureMessage.playerOneCharacters[i++] = Server.getCharacterConfig()
                    .getIDMap()
                    .get(id);
        }

        i = 0;
        for (Integer id : selection.get(player2.id)) {
            gameStructureMessage.playerTwoCharacters[i++] = Server.getCharacterConfig()
                    .getIDMap()
                    .get(id);
        }

        gameStructureMessage.matchconfig = Server.getPartyConfig();
        gameStructureMessage.scenarioconfig = Server.getScenarioConfig();
        gameStructureMessage.assignment = assignment;
        return gameStructureMessage;
    }

    /**
     * Returns null on a one-second timeout or an interrupt. An interrupt is swallowed, so only the
     * state ends the run loop.
     */
    private Tuple<Participant, Request[]> pollQueueAsync() {
        Tuple<Participant, Request[]> current = null;
        try {
            current = requestQueue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            // Silently ignore.
        }
        return current;
    }

    /**
     * Sends a message to all members of this lobby
     *
     * @param message the message
     */
    private void broadcast(BasicMessage message) {
        Logger.trace("Broadcasting message of type {} to all members of lobby", message.messageType);
        writeReplay(message);
        if (player1 != null) {
            player1.sendMessage(message);
        }
        if (player2 != null) {
            player2.sendMessage(message);
        }
        spectators.forEach(spectator -> spectator.sendMessage(message));
    }

    /**
     * Sends a message to all spectators in this lobby
     *
     * @param message the message
     */
    private void broadcastToSpectators(BasicMessage message) {
        Logger.trace("Broadcasting message of type {} to all spectators", message.messageType);
        writeReplay(message);
        spectators.forEach(spectator -> spectator.sendMessage(message));
    }

    /**
     * Appends what the spectators are sent as one JSON line to this game's replay file, if the
     * server was started with a replay folder.
     *
     * @param message the message
     */
    private void writeReplay(BasicMessage message) {
        String folder = Server.getFolderPath();
        if (folder == null) {
            return;
        }
        Optional<String> line = UserManager.getInstance().json.stringify(message);
        if (line.isEmpty()) {
            return;
        }
        try {
            Path file = Files.createDirectories(Path.of(folder)).resolve(gameID.replaceAll("[^A-Za-z0-9]", "_") + ".json");
            Files.writeString(file, line.get() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Logger.warn("Couldn't write replay of lobby '{}': {}", gameID, e.getMessage());
        }
    }

    /**
     * Sends a message to all members of this lobby except one participant
     *
     * @param except  the participant that should not receive a message
     * @param message the message
     */
    private void broadcastToAllExcept(Participant except, BasicMessage message) {
        // A non-null except requires both player slots to be filled. A null except sends to
        // everyone.
        Logger.trace("Sending message of type {} to all except participant with role {}",
                message.messageType, except == null ? "NONE" : except.type);
        if (except != null) {
            writeReplay(message);
            if (!except.equals(player1)) {
                player1.sendMessage(message);
            }
            if (!except.equals(player2)) {
                player2.sendMessage(message);
            }
            for (Participant spectator : spectators) {
                if (!except.equals(spectator)) {
                    spectator.sendMessage(message);
                }
            }
        } else {
            broadcast(message);
        }
    }

    /**
     * Sends events to one participant
     *
     * @param participant the participant to receive these events
     * @param events      the events
     */
    public void sendEvents(Participant participant, Event... events) {
        // A null participant is only logged and receives nothing.
        Logger.trace("Sending {} events to participant with role {}", events.length, participant == null ? "NONE" : participant.type);
        if (participant != null) {
            EventMessage message = new EventMessage();
            message.messages = events;

            participant.sendMessage(message);
        }
    }

    /**
     * Sends a list of events to all participants in this lobby
     *
     * @param events the events
     */
    public void broadcastEvents(List<Event> events) {
        broadcastEvents(events.toArray(new Event[0]));
    }

    /**
     * Sends event messages to all participants in this lobby
     *
     * @param events the event messages
     */
    public void broadcastEvents(Event... events) {
        Logger.trace("Broadcasting {} events", events.length);
        EventMessage message = new EventMessage();
        message.messages = events;

        broadcast(message);
    }

    /**
     * Sends event messages to all participants in this lobby except one.
     *
     * @param except the participant that should not receive events
     * @param events the events
     */
    public void broadcastToAllExcept(Participant except, Event... events) {
        Logger.trace("Broadcasting {} events to all except participant with role {}",
                events.length, except == null ? "NONE" : except.type);
        EventMessage message = new EventMessage();
        message.messages = events;

        broadcastToAllExcept(except, message);
    }
}
