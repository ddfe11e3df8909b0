/*
 * Rejects a packet containing an EndRoundRequest unless the sender's side owns the character whose
 * turn it is. The active character is read through a supplier on every call, so it reflects the
 * game state at processing time.
 */
package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

// Aborts if an EndRoundRequest is sent by a player whose character is not the active one.
public class FilterEndRoundRequestSegment implements Segment{
    
    private final Supplier<EntityID> getActiveCharacterCallback;
    
    public FilterEndRoundRequestSegment(final Supplier<EntityID> getActiveCharacterCallback){
        this.getActiveCharacterCallback = getActiveCharacterCallback;
    }
    
    @Override
    public void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort) {
        Logger.trace("FilterEndRoundSegment has received {} requests",packet.size());
        
        if(packet.containsRequestOfType(RequestType.EndRoundRequest)){
            Logger.trace("Packet contains EndRoundRequest");
            // Only the owning side of the active character matters here, either P1 or P2, not
            // which character it is.
            EntityType active = getActiveCharacterCallback.get().type;
            // Any origin that is not PlayerOne maps to P2, including a spectator.
            EntityType from = packet.getOrigin().type == ParticipantType.PlayerOne ? EntityType.P1 : EntityType.P2;
            if(packet.containsRequestOfType(RequestType.EndRoundRequest)
                    && active != from ){
                Logger.trace("Invalid endRoundRequest. Expected {} but got {}. Aborting...",active,from);
                // The abort flag makes the pipeline stop and return an empty Optional, so no
                // requests in this packet are applied.
                abort.set(true);
            }
        }
        
    }
}
