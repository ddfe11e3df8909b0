package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uulm.teamname.marvelous.gamelibrary.events.Event;

/**
 * This interface is used to describe a single task for the server. The pipeline then executes this sequentially
 * with any incoming {@link uulm.teamname.marvelous.gamelibrary.requests.Request}s.
 */
public interface Segment {

    /**
     * Does what it says on the tin: Handles the individual requests based on the segment's definition.
     *
     * @param packet  the packet containing incoming requests
     * @param carrier resulting events, returned to parent function as a list of events
     * @param abort   indicates, whether any error occurred. Should be set to `true` in case of error.
     */
    void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort);
}
