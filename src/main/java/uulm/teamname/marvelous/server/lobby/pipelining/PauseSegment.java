package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventBuilder;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.requests.RequestBuilder;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

/**
 * Pause state lives in this instance and carries over between packets, so the same instance has to
 * be used for the whole game.
 */
public class PauseSegment implements Segment {

    private boolean paused = false;

    /**
     * Does nothing if already paused. No event is added here; events come only from
     * processRequests.
     */
    public void pauseGame() {
        if (!paused) {
            paused = true;
            Logger.debug("Game paused.");
        }
    }

    public void pauseEnd() {
        if (paused) {
            paused = false;
            Logger.debug("Game unpaused.");
        }
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort) {
        Logger.trace("PauseSegment received {} requests. PausedState is {}", packet.size(), paused);

        // We have to handle the stop and start of the game before removing those particular requests from the Packet.
        if (packet.contains(new RequestBuilder(RequestType.PauseStartRequest).buildGameRequest())) {
            Logger.trace("PauseStartRequest found");
            // A pause request from a spectator or an AI aborts the whole packet, not just that
            // request.
            if (packet.getOrigin().type == ParticipantType.Spectator || packet.getOrigin().isAI) {
                // Spectators and AIs cannot send PauseStartRequest
                Logger.trace("Invalid pause start request. Aborting");
                abort.set(true);
                return;
            } else {
                // A second pause is an error rather than being ignored, and the state stays
                // paused.
                if (paused) { // is game already paused? then abort
                    Logger.info("PauseStartRequest sent even though the game was already paused. Error triggered.");
                    abort.set(true);
                    return;
                } else { // this is normal case
                    pauseGame();
                    carrier.add(new EventBuilder(EventType.PauseStartEvent).buildGameEvent());// this has to be added, so that
                    // clients know, that game has just been paused by this client
                    Logger.trace("Added PauseStartEvent to pipeline carrier");
                }
            }
        } else if (packet.contains(new RequestBuilder(RequestType.PauseStopRequest).buildGameRequest())) {
            Logger.trace("PauseStopRequest found");
            if (packet.getOrigin().type == ParticipantType.Spectator || packet.getOrigin().isAI) {
                Logger.trace("Invalid pause stop request. Aborting");
                abort.set(true);
                return;
            } else {
                if (!paused) { // is game not paused? then abort
                    Logger.info("PauseStopRequest sent even though the game wasn't paused. Error triggered.");
                    abort.set(true);
                    return;
                } else { // this is normal case
                    pauseEnd();
                    Logger.debug("Game unpaused.");
                    carrier.add(new EventBuilder(EventType.PauseStopEvent).buildGameEvent());
                    Logger.trace("Added PauseStopEvent to pipeline carrier");
                }
            }
        }

        // remove request if game is paused
        if (this.paused) {
            Logger.trace("As the game is paused, Requests are removed.");
            packet.removeRequestsOfTypes(RequestType.MeleeAttackRequest,
                    RequestType.RangedAttackRequest,
                    RequestType.MoveRequest,
                    RequestType.ExchangeInfinityStoneRequest,
                    RequestType.UseInfinityStoneRequest,
                    RequestType.EndRoundRequest);
        }
        // prevent any Pause end/ Start Requests from being sent to the next segments
        packet.removeRequestsOfTypes(RequestType.PauseStopRequest, RequestType.PauseStartRequest);
    }
}
