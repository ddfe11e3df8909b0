package uulm.teamname.marvelous.gamelibrary.gamelogic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.FieldType;
import uulm.teamname.marvelous.gamelibrary.entities.CharacterEntity;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.entities.StoneType;

/**
 * Everything that changes during a game. {@link GameInstance} applies the rules to it.
 */
public class GameState {
    /** The board, rows first. */
    FieldType[][] map = new FieldType[0][];
    ArrayList<CharacterEntity> characters = new ArrayList<>();
    /** The stones lying on the board. */
    EnumMap<StoneType, Position> stones = new EnumMap<>(StoneType.class);
    int roundCount;
    ArrayList<EntityID> turnOrder = new ArrayList<>();
    int turnIndex;
    EntityID activeCharacter;
    /** The stones used in this round. */
    EnumSet<StoneType> usedStones = EnumSet.noneOf(StoneType.class);
    EntityType winner;

    /**
     * @return the character whose turn it is, or null before the game has started
     */
    public EntityID getActiveCharacter() {
        return activeCharacter;
    }

    public boolean isWon() {
        return winner != null;
    }

    /**
     * The player holding more stones wins at the end of the game time; on a tie the one with more
     * HP in all; on a tie player one.
     *
     * @return the character 0 of that player
     */
    public EntityID getCurrentOvertimeWinner() {
        int stones = stonesOf(EntityType.P1) - stonesOf(EntityType.P2);
        boolean p2 = stones < 0 || stones == 0 && hpOf(EntityType.P2) > hpOf(EntityType.P1);
        return new EntityID(p2 ? EntityType.P2 : EntityType.P1, 0);
    }

    int stonesOf(EntityType player) {
        return characters.stream().filter(c -> c.id.type == player).mapToInt(c -> c.stones.size()).sum();
    }

    int hpOf(EntityType player) {
        return characters.stream().filter(c -> c.id.type == player).mapToInt(c -> c.HP).sum();
    }

    CharacterEntity getCharacter(EntityID id) {
        return characters.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    CharacterEntity getCharacterAt(Position field) {
        return characters.stream().filter(c -> c.position.equals(field)).findFirst().orElse(null);
    }

    StoneType getStoneAt(Position field) {
        for (Map.Entry<StoneType, Position> stone : stones.entrySet()) {
            if (stone.getValue().equals(field)) return stone.getKey();
        }
        return null;
    }

    boolean isOnBoard(Position field) {
        return field != null && field.y >= 0 && field.y < map.length && field.x >= 0 && field.x < map[field.y].length;
    }

    /**
     * @return whether a character could stand on the field: GRASS with no character on it
     */
    boolean isFree(Position field) {
        return isOnBoard(field) && map[field.y][field.x] == FieldType.GRASS && getCharacterAt(field) == null;
    }

    GameState snapshot() {
        GameState copy = new GameState();
        copy.restore(this);
        return copy;
    }

    /**
     * Makes this state a deep copy of the other.
     */
    void restore(GameState other) {
        map = new FieldType[other.map.length][];
        for (int y = 0; y < map.length; y++) {
            map[y] = other.map[y].clone();
        }
        characters = new ArrayList<>();
        other.characters.forEach(c -> characters.add(c.copy()));
        stones = new EnumMap<>(other.stones);
        roundCount = other.roundCount;
        turnOrder = new ArrayList<>(other.turnOrder);
        turnIndex = other.turnIndex;
        activeCharacter = other.activeCharacter;
        usedStones = EnumSet.copyOf(other.usedStones);
        winner = other.winner;
    }
}
