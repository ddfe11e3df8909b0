package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.server.lobbymanager.Participant;

/**
 * Segments run in the order they were added and share one packet, one carrier and one abort flag.
 */
public class Pipeline {

    private final ArrayList<Segment> segments;

    public Pipeline() {
        segments = new ArrayList<>();
    }

    /**
     * Does what it says on the tin, it processes through all segments and handles the individual requests.
     * If you require more info about a specific segment's behavior, you should consult the respective JavaDoc
     * comment for details.
     *
     * @param requests incoming requests array
     * @param origin   the origin participant
     * @return list of events acting as responses (or an empty optional in case a segment aborts)
     */
    public Optional<List<Event>> processRequests(Request[] requests, Participant origin) {
        Logger.trace("Pipeline started RequestProcessing");
        // With no segments, an empty list is returned. With an empty request array, the first
        // segment still runs once before the loop stops.
        Packet packet = new Packet(requests, origin);
        List<Event> carrier = new ArrayList<>();
        AtomicBoolean abort = new AtomicBoolean(false);

        Logger.trace("Iterating through segments");
        for (Segment segment : segments) {
            segment.processRequests(packet, carrier, abort);
            // An emptied packet ends processing normally, and events already in the carrier are
            // still returned.
            if (packet.isEmpty() || abort.get()) break;
        }

        // Abort throws away every event in the carrier, including those added by earlier segments.
        if (abort.get()) {
            Logger.debug("Abort triggered in Pipeline");
            return Optional.empty();
        }
        Logger.trace("Pipeline executed normally. Returning {} events.", carrier.size());
        return Optional.of(carrier);
    }

    /**
     * You can append the segment of your liking.
     * <p>
     * <em>Note:</em> All segments are executed in top-down order here.
     *
     * @param toAdd the segment you'd like to add.
     * @return returns a pipeline to allow chaining
     */
    public Pipeline addSegment(Segment toAdd) {
        segments.add(toAdd);
        return this;
    }

    /**
     * Compared by reference for the segment classes here, since none of them overrides equals.
     */
    public boolean contains(Segment segment) {
        return segments.contains(segment);
    }
}
