/*
 * Handles a participant leaving the game: it removes the sender from the lobby's connection and,
 * if the sender was a player, awards the win to whoever remains.
 */
package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;
import uulm.teamname.marvelous.server.lobby.Lobby;

public class DisconnectSegment implements Segment {

    private final Lobby parent;

    public DisconnectSegment(Lobby parent) {
        this.parent = parent;
    }

    @Override
    public void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort) {
        Logger.trace("DisconnectSegment received {} requests.", packet.size());

        // Removes the participant that sent this request, and triggers a win for the remaining player.
        if (packet.containsRequestOfType(RequestType.DisconnectRequest)) {
            Logger.debug("Player of Type {} sent DisconnectRequest", packet.getOrigin().type);

            parent.getConnection().removeParticipant(packet.getOrigin());
            // Player one's slot is checked before player two's. Because the leaver was removed
            // just before this check, the first slot still filled is the opponent. A disconnecting
            // spectator triggers no win.
            if (packet.getOrigin().type != ParticipantType.Spectator) // one player disconnecting means that
                // the other player wins
                if (parent.getConnection().hasPlayer1())
                    parent.triggerWin(parent.getConnection().getPlayer1());
                else if (parent.getConnection().hasPlayer2())
                    parent.triggerWin(parent.getConnection().getPlayer2());

            // Emptying the packet makes the pipeline stop after this segment and return the events
            // collected so far.
            packet.clear();
        }
    }
}
