package uulm.teamname.marvelous.server.lobby;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.config.CharacterConfig;
import uulm.teamname.marvelous.gamelibrary.config.PartyConfig;
import uulm.teamname.marvelous.gamelibrary.config.ScenarioConfig;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventBuilder;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.gamelogic.GameInstance;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.server.lobby.pipelining.DisconnectSegment;
import uulm.teamname.marvelous.server.lobby.pipelining.FilterEndRoundRequestSegment;
import uulm.teamname.marvelous.server.lobby.pipelining.GameLogicSegment;
import uulm.teamname.marvelous.server.lobby.pipelining.PauseSegment;
import uulm.teamname.marvelous.server.lobby.pipelining.Pipeline;
import uulm.teamname.marvelous.server.lobby.pipelining.PlayerFilterSegment;
import uulm.teamname.marvelous.server.lobby.pipelining.RequestGameStateSegment;
import uulm.teamname.marvelous.server.lobbymanager.LobbyConnection;
import uulm.teamname.marvelous.server.lobbymanager.Participant;

/**
 * Represents a lobby playing a game.
 */
public class Lobby {
  /**
   * Game-facing entry points are synchronized, so requests and timer callbacks from other threads
   * never run game logic at the same time.
   */
  private final String gameID;
  private final LobbyConnection connection;
  private final GameInstance game;
  private final Pipeline pipeline;
  private Participant activePlayer;
  /**
   * Rejected batches counted since the last accept or change of sender; reaching 5 removes the
   * sender.
   */
  private int badRequests;
  private PauseSegment pauseSegment;
  private final TurnTimeoutTimer turnTimeoutTimer;
  private final TimeoutTimer timeoutTimer;
  private final LifetimeTimer lifetimeTimer;

  /**
   * Constructor for instantiating a lobby.
   * 
   * @param gameID game's identifier
   * @param connection maintains connection to clients
   * @param partyConfig specifies game specific parameters
   * @param characterConfig specifies players' characters
   * @param scenarioConfig specifies game's scenario
   * @param player1Characters characters specifying player one
   * @param player2Characters characters specifying player two
   */
  public Lobby(String gameID, LobbyConnection connection,
      PartyConfig partyConfig, CharacterConfig characterConfig,
      ScenarioConfig scenarioConfig, List<Integer> player1Characters,
      List<Integer> player2Characters) {
    this.gameID = gameID;
    this.connection = connection;

    this.game = new GameInstance(partyConfig, characterConfig, scenarioConfig);

    // pauseSegment must exist before updateTurnTimer, because that method reads isPaused().
    this.pipeline = new Pipeline();

    var reqSegment = new RequestGameStateSegment(this.game);

    this.pauseSegment = new PauseSegment();

    var filterEndRoundRequestSegment =
        new FilterEndRoundRequestSegment(game.state::getActiveCharacter);

    var disconnectSegment = new DisconnectSegment(this);

    var playerFilterSegment = new PlayerFilterSegment();

    var gameLogicSegment = new GameLogicSegment(this.game);

    // The segments are chained in this order, with GameLogicSegment, which holds the game, added
    // last.
    pipeline.addSegment(reqSegment).addSegment(pauseSegment)
        .addSegment(filterEndRoundRequestSegment).addSegment(disconnectSegment)
        .addSegment(playerFilterSegment).addSegment(gameLogicSegment);

    Logger.trace("Instantiating timers...");

    this.turnTimeoutTimer =
        new TurnTimeoutTimer(partyConfig.maxRoundTime, this::turnTimeout);

    this.timeoutTimer = new TimeoutTimer(partyConfig.maxResponseTime,
        this::soonTimeout, this::timeout);
    // Both players must be non-null here; refreshTimeoutTimer reads participant.type.
    refreshTimeoutTimer(connection.getPlayer1());
    refreshTimeoutTimer(connection.getPlayer2());

    // The callback expects getCurrentOvertimeWinner to be a P1 or P2 character. Otherwise the
    // Optional is empty and get() throws.
    this.lifetimeTimer =
        new LifetimeTimer(partyConfig.maxGameTime,
            () -> triggerWin(getParticipantForEntityType(
                game.state.getCurrentOvertimeWinner()).get()));
    this.lifetimeTimer.startTimer();

    // The start events go to everyone only after all timers are set up. The turn timer starts
    // once startGame has made a character active.
    this.connection.broadcastEvents(game.startGame(player1Characters,player2Characters));
    updateTurnTimer();
  }

  /**
   * Processes deserialized JSON requests.
   *
   * @param requests Array of deserialized requests
   * @param source Originator of the requests
   */
  public synchronized void receiveRequests(Request[] requests, Participant source) {
    // Timeouts are refreshed before the pipeline runs, so even a rejected batch counts as
    // activity.
    Logger.trace("Received {} requests from participant '{}' of type {}", requests.length, source.id.getName(), source.type);
    // Refresh timers
    refreshTimeoutTimer(source);

    // Reset "bad requests" counter if another participant sends, a spectator too, so that only
    // one sender's batches count as in a row
    if (activePlayer != source) {
      Logger.trace("Resetting bad requests as new participant sent data");
      activePlayer = source;
      badRequests = 0;
    }

    Logger.info("got {} requests from participant {}",requests.length,source.id.getName());

    // Run requests through pipeline.
    Logger.trace("Processing requests through pipeline");
    Optional<List<Event>> resultingEvents =
        pipeline.processRequests(requests, source);
    Logger.debug("generated {} events from the pipeline",
        resultingEvents.map(List::size).orElse(0));

    Logger.trace("Checking whether resultingEvents (an optional) is empty");
    // An empty Optional means the pipeline refused the batch. A present but empty list is still
    // accepted and resets the counter, but sends nothing.
    if (resultingEvents.isEmpty()) {
      // reject
      Logger.debug("Rejecting requests from participant '{}'", source.id.getName());
      reject(source);
    } else if (game.state.isWon()) {
      // won -> disconnect
      Logger.info("Game is won, terminating lobby");
      // The list must be modifiable, because the disconnect event is appended to it. This path
      // returns before updateTurnTimer, so a won game gets no new turn timer.
      List<Event> events = resultingEvents.get();
      events.add(new EventBuilder(EventType.DisconnectEvent).buildGameEvent());
      accept(source, events);
      connection.terminate();
      return;
    } else {
      // accept
      accept(source, resultingEvents.get());
    }

    // update turn-timer
    updateTurnTimer();
  }

  /**
   * Handles a participant's disconnect. Currently does nothing. Not synchronized, as it is called
   * while the closing connection's lock is held, which a Lobby ending its game waits for.
   *
   * @param source Source of the disconnect
   */
  public void handleDisconnect(Participant source) {
  }

  /**
   * Handles a participant's reconnect. Currently does nothing.
   * 
   * @param source Source of the reconnect
   */
  public void handleReconnect(Participant source) {
  }

  /**
   * Starts the turn timer for the currently active participant.
   * Clears the timer if the game is paused or the next turn belongs to an NPC.
   */
  void updateTurnTimer() {
    // Pause takes priority over the active player. With no active character, or an NPC active, the
    // timer is cleared.
    var currentlyActiveParticipant = getParticipantForEntityType(this.game.state.getActiveCharacter());
    Logger.trace("Updating turnTimer...");
    if (pauseSegment.isPaused()) {
      Logger.trace("Game is paused, clearing turnTimer");
      turnTimeoutTimer.clear();
    } else if (currentlyActiveParticipant.isPresent()) {
      Logger.trace("Scheduling turnTimer for Player1");
      turnTimeoutTimer.startTurnTimer(currentlyActiveParticipant.get());
    } else {
      Logger.trace("Currently active participant was NPC, clearing TurnTimer");
      turnTimeoutTimer.clear();
    }
  }

  /**
   * Retrieves {@link Optional<Participant>} belonging to the type of the given {@link EntityID}.
   *
   * @param entityID id of the participant's character, may be null
   * @return {@link Optional<Participant>} with {@link Participant}
   *         if it exists
   */
  Optional<Participant> getParticipantForEntityType(EntityID entityID) {
    // A null ID means no character is active.
    if (entityID == null) {
      Logger.trace("cannot get participant for empty EntityType, returning empty Optional");
      return Optional.empty();
    }
    return getParticipantForEntityType(entityID.type);
  }
  
  /**
   * Only P1 and P2 map to participants. Any other type, or an empty player slot in the connection,
   * gives an empty Optional.
   */
  Optional<Participant> getParticipantForEntityType(EntityType type) {
    if (type == EntityType.P1) {
      return Optional.ofNullable(connection.getPlayer1());
    } else if (type == EntityType.P2) {
      return Optional.ofNullable(connection.getPlayer2());
    } else {
      return Optional.empty();
    }
  }

  /**
   * Updates (or initiates) timer for given participant.
   * 
   * @param participant Participant whose timer shall be reset
   */
  void refreshTimeoutTimer(Participant participant) {
    // Spectators never get a timeout timer.
    if (participant.type == ParticipantType.Spectator) {
      Logger.trace("Tried to refresh timeoutTimer for Spectator, ignoring...");
    } else {
      Logger.debug("Refreshing timeoutTimer for Participant '{}'", participant.id.getName());
      timeoutTimer.refreshTimer(participant);
    }
  }


  /**
   * Sends generated events to client(s).
   *
   * @param source Source of the original request
   * @param accepted List of events that are going to be sent to the clients
   */
  private void accept(Participant source, List<Event> accepted) {
    // The game state is appended before the broadcast, so everyone gets it. The Ack is inserted
    // afterwards, so only the source sees it. For events [A, B], the others get [A, B, State] and
    // the source gets [Ack, A, B, State]. The list must be modifiable.
    if (!accepted.isEmpty()) {
      Logger.debug("Accepting requests from participant '{}', broadcasting events to all except source", source.id.getName());
      accepted.add(game.getGameStateEvent());
      connection.broadcastToAllExcept(source, accepted.toArray(new Event[0]));
      Logger.trace("Adding ack and sending back to originParticipant");
      accepted.add(0, new EventBuilder(EventType.Ack).buildGameEvent());
      connection.sendEvents(source, accepted.toArray(new Event[0]));
    }
    badRequests = 0;
  }

  /**
   * Sends bad-request-events to client.
   *
   * @param source Source of the bad request
   */
  private void reject(Participant source) {
    // The current game state is sent with the Nack so the client can resync.
    connection.sendEvents(source,
            new EventBuilder(EventType.Nack).buildGameEvent(),
            game.getGameStateEvent());
    badRequests++;
    // On the fifth consecutive reject the source is removed. A removed spectator ends nothing, and
    // the count starts again. For a removed player, Player 1 is checked before Player 2 for the win.
    // If neither remains, no win is triggered.
    if (badRequests >= 5) {
      Logger.info("Participant '{}' has sent too many bad requests, disconnecting...", source.id.getName());
      connection.removeParticipant(source);
      if (source.type == ParticipantType.Spectator) {
        badRequests = 0;
      } else if (connection.hasPlayer1()) {
        Logger.debug("Triggering win for Player 1");
        triggerWin(connection.getPlayer1());
      } else if (connection.hasPlayer2()) {
        Logger.debug("Triggering win for Player 2");
        triggerWin(connection.getPlayer2());
      }
    }
  }

  /**
   * Warns participant of upcoming timeout.
   *
   * @param source   Source participant of the original request
   * @param timeLeft Time left until timeout
   */
  public synchronized void soonTimeout(Participant source,
                                       int timeLeft) {
    connection.sendEvents(source,
        new EventBuilder(EventType.TimeoutWarningEvent)
            .withTimeLeft(timeLeft)
            .withMessage("If you do not send a message soon, you will be time-outed")
            .buildGameEvent());
  }

  /**
   * Disconnects participant on timeout and lets the remaining player win.
   *
   * @param source Participant whose connect timed out
   */
  public synchronized void timeout(Participant source) {
    // The TimeoutEvent is sent before removal so it still reaches the participant. Exactly one
    // player must remain afterwards, or this throws IllegalStateException.
    connection.sendEvents(source, new EventBuilder(EventType.TimeoutEvent).buildGameEvent());
    connection.removeParticipant(source);

    if (connection.hasPlayer1() && !connection.hasPlayer2()) {
      triggerWin(connection.getPlayer1());
    } else if (!connection.hasPlayer1() && connection.hasPlayer2()) {
      triggerWin(connection.getPlayer2());
    } else {
      throw new IllegalStateException("Spectator was time-outed which is impossible");
    }
  }

  /**
   * Runs on the turn-timer callback: ends the current turn, broadcasts the result with fresh state
   * and rearms the timer for whoever acts next.
   */
  private synchronized void turnTimeout(Participant source){
    var nextTurnEvents = this.game.endTurn();
    nextTurnEvents.add(this.game.getGameStateEvent());
    this.connection.broadcastEvents(nextTurnEvents.toArray(new Event[0]));
    updateTurnTimer();
  }

  /**
   * Triggers win event and closes lobby.
   *
   * @param winner Participant who won the game
   */
  public synchronized void triggerWin(Participant winner) {
    Logger.debug("Triggering win. Building events and broadcasting for winner of type '{}'", winner);
    // Only PlayerOne maps to 1; any other participant type is reported as player 2. The win and
    // disconnect events go out before the connection is terminated.
    connection.broadcastEvents(
        new EventBuilder(EventType.WinEvent)
            .withPlayerWon(winner.type.equals(ParticipantType.PlayerOne) ? 1 : 2)
            .buildGameEvent(),
        new EventBuilder(EventType.DisconnectEvent).buildGameEvent());
    connection.terminate();
  }

  /**
   * Stops all three timers and ends their threads, so no callback of this game runs once its lobby
   * has ended.
   */
  public void clearTimers() {
    turnTimeoutTimer.shutdown();
    timeoutTimer.clear();
    lifetimeTimer.clear();
  }

  public PauseSegment getPauseSegment() {
    return pauseSegment;
  }

  public String getGameID() {
    return gameID;
  }

  public LobbyConnection getConnection() {
    return connection;
  }

  public GameInstance getGame() {
    return game;
  }

  public Pipeline getPipeline() {
    return pipeline;
  }

  public Participant getActivePlayer() {
    return activePlayer;
  }

  /**
   * Compares only game-related fields; connection, timeoutTimer and lifetimeTimer are ignored.
   * badRequests and activePlayer change during play, so the hash changes too. A Lobby must not be
   * used as a hash key while the game runs.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Lobby lobby = (Lobby) o;
    return badRequests == lobby.badRequests && Objects.equals(gameID, lobby.gameID)
        && Objects.equals(this.game, lobby.game)
        && Objects.equals(pipeline, lobby.pipeline)
        && Objects.equals(activePlayer, lobby.activePlayer)
        && Objects.equals(pauseSegment, lobby.pauseSegment)
        && Objects.equals(turnTimeoutTimer, lobby.turnTimeoutTimer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(gameID, this.game, pipeline, activePlayer, badRequests, pauseSegment, turnTimeoutTimer);
  }

  @Override
  public String toString() {
    return "Lobby{" + "gameID='" + gameID + '\'' + ", game=" + this.game + ", pipeline=" + pipeline + ", activePlayer=" + activePlayer + ", badRequests=" + badRequests + ", pauseSegment=" + pauseSegment + ", turnTimer=" + turnTimeoutTimer + '}';
  }
}
