/*
 * Holds a character's live state. The constructor starts HP, MP and AP at the maxima in its
 * properties. copy gives a duplicate that game-state snapshots can change independently.
 */
package uulm.teamname.marvelous.gamelibrary.entities;

import java.util.ArrayList;

import com.fasterxml.jackson.annotation.JsonIgnore;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;

/**
 * A character on the board, with its current points and the stones it holds.
 */
public class CharacterEntity {
    public EntityID id;
    public String name;
    public Position position;
    public int HP;
    public int MP;
    public int AP;
    public ArrayList<StoneType> stones = new ArrayList<>();
    /** The maximum points and the damage values. */
    @JsonIgnore
    public CharacterProperties properties;

    public CharacterEntity() {
    }

    public CharacterEntity(EntityID id, CharacterProperties properties, Position position) {
        this.id = id;
        this.name = properties.name;
        this.properties = properties;
        this.position = position;
        this.HP = properties.HP;
        this.MP = properties.MP;
        this.AP = properties.AP;
    }

    public CharacterEntity copy() {
        // A fresh Position and stones list keep changes to the copy from reaching the original;
        // the properties object is shared.
        CharacterEntity copy = new CharacterEntity(id, properties, new Position(position.x, position.y));
        // The constructor set full points, so the current ones are copied over here.
        copy.HP = HP;
        copy.MP = MP;
        copy.AP = AP;
        copy.stones = new ArrayList<>(stones);
        return copy;
    }
}
