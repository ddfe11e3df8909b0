package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.requests.CharacterRequest;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.server.lobbymanager.Participant;

public class PlayerFilterSegment implements Segment{

    @Override
    public void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort) {
        Logger.trace("PlayerFilterSegment received {} requests", packet.size());
        // The first invalid request aborts and stops the scan. No request is removed from the
        // packet here.
        for (Request request : packet) { // search through requests, to find and validate Movement-based requests
            // validate the given request. Movement (Range- and Meleeattacks and infinityStone Modifications) based
            // requests are only allowed on your own
            // character
            boolean validRequest = switch (request.type) {
                case MeleeAttackRequest, RangedAttackRequest, MoveRequest, ExchangeInfinityStoneRequest,
                     UseInfinityStoneRequest -> isValid((CharacterRequest) request, packet.getOrigin());
                // Other types, such as EndRoundRequest, pause requests, Req or DisconnectRequest,
                // are not checked here.
                default -> true;
            };
            if (!validRequest) { // abort the result here
                Logger.debug("Invalid request of type {} of enemy player found, setting abort flag", request.type);
                abort.set(true);
                break;
            }
        }
    }

    private boolean isValid(CharacterRequest request, Participant participant) {
        /* these conditions are used to validate movement requests depending on who sent the request
         * PlayerOne is only allowed to move a P1 entity
         * PlayerTwo is only allowed to move a P2 entity
         * Spectators can't send movement requests
         */
        EntityType resolved = switch (participant.type) {
            case PlayerOne -> EntityType.P1;
            case PlayerTwo -> EntityType.P2;
            case Spectator -> null;
        };
        if (resolved == null) {
            Logger.warn("Some spectator-sent movement requests arrived in the PlayerFilterSegment.\nHave you " +
                    "ordered your segments properly?");
            return false;
        }
        // For example, a request from PlayerOne whose originEntity is a P2 character returns
        // false.
        return request.originEntity.type.equals(resolved);
    }
}
