package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;
import uulm.teamname.marvelous.server.lobbymanager.Participant;

/**
 * This is a mutable request list plus its sender. Segments edit the same instance in place, so
 * removals are visible to every later segment.
 */
public class Packet extends ArrayList<Request> {

    private final Participant origin;

    public Packet(Request[] requests, Participant origin) {
        super();

        this.origin = origin;
        this.addAll(Arrays.asList(requests));
    }

    /**
     * Returns false for an empty packet.
     */
    public boolean containsRequestOfType(RequestType requiredType) {
        for (Request r : this)
            if (r.type == requiredType)
                return true;
        return false;
    }

    /**
     * Removes any requests that are of any of the provided types
     * @param types The request types to be removed.
     */
    public void removeRequestsOfTypes(RequestType... types) {
        List<RequestType> listOfTypes = Arrays.asList(types);
        // Removes every matching request, duplicates included, and keeps the order of the rest.
        this.removeIf(request -> listOfTypes.contains(request.type));
    }

    /**
     * Removes any requests that are not of any of the provided types
     * @param types The request types to be kept.
     */
    public void removeRequestsNotOfTypes(RequestType... types) {
        List<RequestType> listOfTypes = Arrays.asList(types);
        this.removeIf(request -> !listOfTypes.contains(request.type));
    }

    public Participant getOrigin() {
        return origin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check means a Packet never equals a plain ArrayList holding the same requests.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Packet packet = (Packet) o;
        return Objects.equals(origin, packet.origin);
    }

    @Override
    public Object clone() {
        // The list is new, but the Request objects and the origin are shared with this packet.
        return new Packet(this.toArray(new Request[0]), origin);
    }

    @Override
    public int hashCode() {
        // The hash covers both the requests and the origin, matching equals.
        return Objects.hash(super.hashCode(), origin);
    }
}
