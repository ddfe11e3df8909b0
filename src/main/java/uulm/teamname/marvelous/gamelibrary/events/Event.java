package uulm.teamname.marvelous.gamelibrary.events;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.FieldType;
import uulm.teamname.marvelous.gamelibrary.entities.CharacterEntity;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.StoneType;

/**
 * Every event type in one class. Only the fields that its type uses are set; the others stay null
 * and are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Event {
    public EventType type;

    public Integer timeLeft;
    public String message;
    public Integer playerWon;

    public EntityID originEntity;
    public EntityID targetEntity;
    public Position originField;
    public Position targetField;
    public Integer amount;
    public StoneType stoneType;

    public Integer roundCount;
    public EntityID[] turnOrder;
    public EntityID activeCharacter;

    /** The characters of a GameStateEvent. */
    public CharacterEntity[] entities;
    /** The stones lying on the board, with their fields. */
    public Map<StoneType, Position> stones;
    /** The board as it is now, rows first. */
    public FieldType[][] map;
}
