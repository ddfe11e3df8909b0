/*
 * Hands the remaining requests to the game logic. It either forwards the resulting events into the
 * carrier or flags an abort when the game logic rejects the packet.
 */
package uulm.teamname.marvelous.server.lobby.pipelining;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.gamelogic.GameInstance;

public class GameLogicSegment implements Segment{

    private GameInstance game;

    public GameLogicSegment(GameInstance game){
        this.game = game;
    }

    @Override
    public void processRequests(Packet packet, List<Event> carrier, AtomicBoolean abort) {
        Logger.trace("GameStateSegment received {} requests.",packet.size());

        // Send to game logic
        Optional<List<Event>> result = game.checkRequestsAndApply(packet);
        Logger.trace("GameLogic generated {} events", result.map(List::size).orElse(0));
        if(result.isPresent()){ // everything was correct, send the changes back to the clients
            Logger.trace("Result from GameLogic is present. Adding requests to carrier.");
            carrier.addAll(result.get());
            // Clearing the packet ends the pipeline here, so segments added after this one see no
            // requests.
            packet.clear();
        } else { // something was wrong. Trigger the Abort flag
            Logger.debug("Result from GameLogic is invalid. Triggering error.");
            // A rejected packet contributes no events; the pipeline discards everything and
            // returns an empty Optional.
            abort.set(true);
        }
    }
}
