package uulm.teamname.marvelous.gamelibrary.gamelogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.CharacterConfig;
import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;
import uulm.teamname.marvelous.gamelibrary.config.FieldType;
import uulm.teamname.marvelous.gamelibrary.config.PartyConfig;
import uulm.teamname.marvelous.gamelibrary.config.ScenarioConfig;
import uulm.teamname.marvelous.gamelibrary.entities.CharacterEntity;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.entities.StoneType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventBuilder;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.requests.CharacterRequest;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

/**
 * One game: applies the rules to its {@link GameState}. The match config's time limits are kept
 * by the lobby, not here.
 */
public class GameInstance {
    /** The same object all game long. */
    public final GameState state = new GameState();
    private final CharacterConfig characterConfig;

    public GameInstance(PartyConfig partyConfig, CharacterConfig characterConfig, ScenarioConfig scenarioConfig) {
        this.characterConfig = characterConfig;
        GameState board = new GameState();
        board.map = scenarioConfig.scenario;
        state.restore(board);
    }

    /**
     * Puts the characters of both players and the six stones on random free grass fields and
     * starts round 1.
     *
     * @param player1 the character IDs of player one, which become P1 0 to 5 in this order
     * @param player2 the same for player two
     * @return RoundSetupEvent, TurnEvent and GameStateEvent
     */
    public List<Event> startGame(List<Integer> player1, List<Integer> player2) {
        List<Position> grass = new ArrayList<>();
        for (int y = 0; y < state.map.length; y++) {
            for (int x = 0; x < state.map[y].length; x++) {
                if (state.map[y][x] == FieldType.GRASS) grass.add(new Position(x, y));
            }
        }
        Collections.shuffle(grass);
        Iterator<Position> fields = grass.iterator();
        Map<Integer, CharacterProperties> properties = characterConfig.getIDMap();
        for (int i = 0; i < player1.size(); i++) {
            state.characters.add(new CharacterEntity(new EntityID(EntityType.P1, i), properties.get(player1.get(i)), fields.next()));
        }
        for (int i = 0; i < player2.size(); i++) {
            state.characters.add(new CharacterEntity(new EntityID(EntityType.P2, i), properties.get(player2.get(i)), fields.next()));
        }
        for (StoneType stone : StoneType.values()) {
            state.stones.put(stone, fields.next());
        }
        List<Event> events = startRound();
        events.add(getGameStateEvent());
        return events;
    }

    /**
     * Applies all requests in order, or none: if one is refused, the state stays as it was.
     *
     * @return the events of the applied requests, or empty if one was refused
     */
    public Optional<List<Event>> checkRequestsAndApply(List<Request> requests) {
        GameState backup = state.snapshot();
        List<Event> events = new ArrayList<>();
        for (Request request : requests) {
            if (request.type == RequestType.EndRoundRequest) {
                events.addAll(endTurn());
            } else {
                Event event = apply(request);
                if (event == null) {
                    state.restore(backup);
                    return Optional.empty();
                }
                events.add(event);
            }
            if (checkWin(events)) break;
        }
        return Optional.of(events);
    }

    /**
     * Makes the next living character in the turn order active, or starts a new round past the
     * last.
     */
    public List<Event> endTurn() {
        for (int i = state.turnIndex + 1; i < state.turnOrder.size(); i++) {
            if (state.getCharacter(state.turnOrder.get(i)).HP > 0) {
                state.turnIndex = i;
                state.activeCharacter = state.turnOrder.get(i);
                List<Event> events = new ArrayList<>();
                events.add(new EventBuilder(EventType.TurnEvent).withActiveCharacter(state.activeCharacter).buildGameEvent());
                return events;
            }
        }
        return startRound();
    }

    public Event getGameStateEvent() {
        GameState copy = state.snapshot();
        EventBuilder builder = new EventBuilder(EventType.GameStateEvent)
                .withRoundCount(copy.roundCount)
                .withTurnOrder(copy.turnOrder.toArray(new EntityID[0]))
                .withActiveCharacter(copy.activeCharacter)
                .withEntities(copy.characters.toArray(new CharacterEntity[0]))
                .withStones(copy.stones)
                .withMap(copy.map);
        if (copy.winner != null) {
            builder.withPlayerWon(copy.winner == EntityType.P1 ? 1 : 2);
        }
        return builder.buildGameEvent();
    }

    /**
     * Turn order P1 0, P2 0, P1 1, P2 1, ... of the characters above 0 HP, which get their MP and
     * AP back. Every stone may be used once again.
     */
    private List<Event> startRound() {
        state.roundCount++;
        state.usedStones.clear();
        state.turnOrder.clear();
        for (int i = 0; i < state.characters.size(); i++) {
            for (EntityType player : EntityType.values()) {
                CharacterEntity character = state.getCharacter(new EntityID(player, i));
                if (character != null && character.HP > 0) {
                    character.MP = character.properties.MP;
                    character.AP = character.properties.AP;
                    state.turnOrder.add(character.id);
                }
            }
        }
        state.turnIndex = 0;
        state.activeCharacter = state.turnOrder.get(0);
        List<Event> events = new ArrayList<>();
        events.add(new EventBuilder(EventType.RoundSetupEvent).withRoundCount(state.roundCount)
                .withTurnOrder(state.turnOrder.toArray(new EntityID[0])).buildGameEvent());
        events.add(new EventBuilder(EventType.TurnEvent).withActiveCharacter(state.activeCharacter).buildGameEvent());
        return events;
    }

    /**
     * Applies a request of the active character, which pays 1 MP for a move and 1 AP for anything
     * else.
     *
     * @return its event, or null if it is refused
     */
    private Event apply(Request request) {
        if (!(request instanceof CharacterRequest r) || !r.originEntity.equals(state.activeCharacter)) {
            return null;
        }
        CharacterEntity origin = state.getCharacter(r.originEntity);
        if (r.type == RequestType.MoveRequest ? origin.MP < 1 : origin.AP < 1) {
            return null;
        }
        if (r.type == RequestType.MoveRequest) origin.MP--; else origin.AP--;
        CharacterProperties stats = origin.properties;
        return switch (r.type) {
            case MoveRequest -> move(origin, r.targetField);
            case MeleeAttackRequest -> attack(origin, r, 1, 1, stats.meleeDamage, EventType.MeleeAttackEvent);
            case RangedAttackRequest -> attack(origin, r, 2, stats.rangeCombatReach, stats.rangeCombatDamage, EventType.RangedAttackEvent);
            case ExchangeInfinityStoneRequest -> exchange(origin, r);
            case UseInfinityStoneRequest -> useStone(origin, r);
            default -> null;
        };
    }

    private Event move(CharacterEntity origin, Position target) {
        if (target == null || origin.position.distance(target) != 1 || !state.isFree(target)) {
            return null;
        }
        Position from = origin.position;
        placeOn(origin, target);
        return new EventBuilder(EventType.MoveEvent).withOriginEntity(origin.id).withOriginField(from)
                .withTargetField(origin.position).buildGameEvent();
    }

    /**
     * Hits an enemy in sight at a distance from min to max: 1 to 1 for melee, 2 to the reach for a
     * ranged attack.
     */
    private Event attack(CharacterEntity origin, CharacterRequest r, int min, int max, int damage, EventType type) {
        CharacterEntity target = getTarget(origin, r, true, true);
        if (target == null) return null;
        int distance = origin.position.distance(target.position);
        if (distance < min || distance > max || !inSight(origin.position, target.position)) return null;
        hit(target, damage);
        return new EventBuilder(type).withOriginEntity(origin.id).withTargetEntity(target.id).withAmount(damage)
                .buildGameEvent();
    }

    private Event exchange(CharacterEntity origin, CharacterRequest r) {
        CharacterEntity target = getTarget(origin, r, false, true);
        if (!origin.stones.contains(r.stoneType) || target == null || origin.position.distance(target.position) != 1) {
            return null;
        }
        origin.stones.remove(r.stoneType);
        target.stones.add(r.stoneType);
        return new EventBuilder(EventType.ExchangeInfinityStoneEvent).withOriginEntity(origin.id)
                .withTargetEntity(target.id).withStoneType(r.stoneType).buildGameEvent();
    }

    private Event useStone(CharacterEntity origin, CharacterRequest r) {
        if (!origin.stones.contains(r.stoneType) || state.usedStones.contains(r.stoneType)) {
            return null;
        }
        EventBuilder event = new EventBuilder(EventType.UseInfinityStoneEvent).withOriginEntity(origin.id)
                .withStoneType(r.stoneType);
        CharacterEntity target;
        switch (r.stoneType) {
            case SpaceStone -> {
                if (!state.isFree(r.targetField)) return null;
                placeOn(origin, r.targetField);
                event.withTargetField(origin.position);
            }
            case MindStone -> {
                target = getTarget(origin, r, true, true);
                if (target == null || !inSight(origin.position, target.position)) return null;
                hit(target, origin.properties.rangeCombatDamage);
                event.withTargetEntity(target.id);
            }
            case RealityStone -> {
                Position field = r.targetField;
                if (!state.isOnBoard(field) || state.getCharacterAt(field) != null || state.getStoneAt(field) != null) {
                    return null;
                }
                state.map[field.y][field.x] = state.map[field.y][field.x] == FieldType.ROCK ? FieldType.GRASS : FieldType.ROCK;
                event.withTargetField(new Position(field.x, field.y));
            }
            case PowerStone -> {
                target = getTarget(origin, r, true, true);
                if (target == null || origin.position.distance(target.position) != 1) return null;
                hit(target, 2 * origin.properties.meleeDamage);
                event.withTargetEntity(target.id);
            }
            case TimeStone -> {
                origin.MP = origin.properties.MP;
                origin.AP = origin.properties.AP;
            }
            case SoulStone -> {
                target = getTarget(origin, r, false, false);
                if (target == null || origin.position.distance(target.position) != 1) return null;
                target.HP = target.properties.HP;
                event.withTargetEntity(target.id);
            }
        }
        state.usedStones.add(r.stoneType);
        return event.buildGameEvent();
    }

    /**
     * @return the request's target if it is an enemy (or an own character) above (or at) 0 HP as
     *         asked, else null
     */
    private CharacterEntity getTarget(CharacterEntity origin, CharacterRequest r, boolean enemy, boolean alive) {
        CharacterEntity target = r.targetEntity == null ? null : state.getCharacter(r.targetEntity);
        if (target == null || (target.id.type != origin.id.type) != enemy || (target.HP > 0) != alive) {
            return null;
        }
        return target;
    }

    private void hit(CharacterEntity target, int damage) {
        target.HP = Math.max(0, target.HP - damage);
    }

    /**
     * Moves the character to the field and lets it pick up a stone lying there.
     */
    private void placeOn(CharacterEntity character, Position field) {
        character.position = new Position(field.x, field.y);
        StoneType stone = state.getStoneAt(field);
        if (stone != null) {
            state.stones.remove(stone);
            character.stones.add(stone);
        }
    }

    /**
     * @return whether no ROCK and no character lies on the fields of the straight line between
     */
    private boolean inSight(Position from, Position to) {
        int steps = from.distance(to);
        for (int i = 1; i < steps; i++) {
            Position field = new Position(from.x + Math.round((to.x - from.x) * i / (float) steps),
                    from.y + Math.round((to.y - from.y) * i / (float) steps));
            if (!state.isFree(field)) return false;
        }
        return true;
    }

    /**
     * A player whose characters hold all six stones wins; a player with no character above 0 HP
     * loses. Adds the WinEvent then.
     */
    private boolean checkWin(List<Event> events) {
        int stones = StoneType.values().length;
        if (state.stonesOf(EntityType.P1) == stones || state.hpOf(EntityType.P2) == 0) {
            state.winner = EntityType.P1;
        } else if (state.stonesOf(EntityType.P2) == stones || state.hpOf(EntityType.P1) == 0) {
            state.winner = EntityType.P2;
        } else {
            return false;
        }
        events.add(new EventBuilder(EventType.WinEvent).withPlayerWon(state.winner == EntityType.P1 ? 1 : 2).buildGameEvent());
        return true;
    }
}
