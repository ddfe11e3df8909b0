/*
 * Answers a game-state request by sending the current state event straight to the requesting
 * participant. It then ends processing of the packet.
 */
package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.gamelogic.GameInstance;
import uulm.teamname.marvelous.gamelibrary.messages.server.EventMessage;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

public class RequestGameStateSegment implements Segment {

    private final GameInstance game;

    public RequestGameStateSegment(GameInstance game) {
        this.game = game;
    }

    @Override
    public void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort) {
        Logger.trace("RequestGameStateSegment received {} requests", packet.size());
        if (packet.containsRequestOfType(RequestType.Req)) {
            Logger.trace("Req event found. Returning Gamestate, and clearing entire RequestList");
            EventMessage gamestateEventMessage = new EventMessage();
            gamestateEventMessage.messages = new Event[]{game.getGameStateEvent()};
            // The state goes only to the requester, not into the carrier, so other participants
            // are not sent it.
            packet.getOrigin().sendMessage(gamestateEventMessage);
            // Events already added by earlier segments are dropped. With the packet emptied, the
            // pipeline returns an empty event list rather than an abort.
            carrier.clear();
            packet.clear();
        }
    }
}
