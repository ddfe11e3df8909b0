/*
 * Builds an Event step by step. The constructor fixes the type, each with-method sets one field
 * and returns the same builder for chaining, and buildGameEvent hands back the event. Fields never
 * set stay null and are left out of the JSON. A builder wraps a single Event, so with-calls made
 * after buildGameEvent still change the event already returned.
 */
package uulm.teamname.marvelous.gamelibrary.events;

import java.util.Map;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.FieldType;
import uulm.teamname.marvelous.gamelibrary.entities.CharacterEntity;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.StoneType;

public class EventBuilder {
    private final Event event = new Event();

    public EventBuilder(EventType type) {
        event.type = type;
    }

    /**
     * The int setters box into Integer fields, so a value set to 0 is still written, unlike a
     * field never set.
     */
    public EventBuilder withTimeLeft(int timeLeft) {
        event.timeLeft = timeLeft;
        return this;
    }

    public EventBuilder withMessage(String message) {
        event.message = message;
        return this;
    }

    public EventBuilder withPlayerWon(int playerWon) {
        event.playerWon = playerWon;
        return this;
    }

    public EventBuilder withOriginEntity(EntityID originEntity) {
        event.originEntity = originEntity;
        return this;
    }

    public EventBuilder withTargetEntity(EntityID targetEntity) {
        event.targetEntity = targetEntity;
        return this;
    }

    public EventBuilder withOriginField(Position originField) {
        event.originField = originField;
        return this;
    }

    public EventBuilder withTargetField(Position targetField) {
        event.targetField = targetField;
        return this;
    }

    public EventBuilder withAmount(int amount) {
        event.amount = amount;
        return this;
    }

    public EventBuilder withStoneType(StoneType stoneType) {
        event.stoneType = stoneType;
        return this;
    }

    public EventBuilder withRoundCount(int roundCount) {
        event.roundCount = roundCount;
        return this;
    }

    /**
     * The array is stored as given, not copied; GameInstance passes fresh arrays from toArray.
     */
    public EventBuilder withTurnOrder(EntityID[] turnOrder) {
        event.turnOrder = turnOrder;
        return this;
    }

    public EventBuilder withActiveCharacter(EntityID activeCharacter) {
        event.activeCharacter = activeCharacter;
        return this;
    }

    /**
     * The array is stored as given; GameInstance passes characters from a snapshot, so later moves
     * do not alter an event already built.
     */
    public EventBuilder withEntities(CharacterEntity[] entities) {
        event.entities = entities;
        return this;
    }

    public EventBuilder withStones(Map<StoneType, Position> stones) {
        event.stones = stones;
        return this;
    }

    public EventBuilder withMap(FieldType[][] map) {
        event.map = map;
        return this;
    }

    public Event buildGameEvent() {
        return event;
    }
}
