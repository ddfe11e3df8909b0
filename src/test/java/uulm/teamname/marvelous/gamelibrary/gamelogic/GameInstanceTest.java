/*
 * Checks the game rules through GameInstance. setUp builds a fresh game from known stats, clears
 * the stones and lines both teams up, and each test then edits state fields directly to build its
 * case. Requests go in batches through checkRequestsAndApply, which the tests expect to return the
 * events of an accepted batch and an empty result for a refused one, leaving state as it was;
 * endTurn moves the turn on without a request.
 */
package uulm.teamname.marvelous.gamelibrary.gamelogic;

import static org.junit.jupiter.api.Assertions.*;
import static uulm.teamname.marvelous.gamelibrary.config.FieldType.*;
import static uulm.teamname.marvelous.gamelibrary.entities.StoneType.*;
import static uulm.teamname.marvelous.gamelibrary.events.EventType.*;
import static uulm.teamname.marvelous.gamelibrary.requests.RequestType.*;

import java.util.*;

import org.junit.jupiter.api.*;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.*;
import uulm.teamname.marvelous.gamelibrary.entities.*;
import uulm.teamname.marvelous.gamelibrary.events.*;
import uulm.teamname.marvelous.gamelibrary.requests.*;

/** Character i+1: Ci, HP 50+i, MP 2, AP 2, melee 10, ranged 7 at 3. */
class GameInstanceTest {
    /**
     * Player one's first character, expected to act first; the attack, exchange and stone helpers
     * all act with it.
     */
    static final EntityID A = p1(0);
    static final Request END = new RequestBuilder(EndRoundRequest).buildGameRequest();
    GameInstance game;
    GameState state;
    List<Event> start;

    @BeforeEach
    void setUp() {
        CharacterConfig config = new CharacterConfig();
        config.characters = new CharacterProperties[12];
        for (int i = 0; i < 12; i++) {
            CharacterProperties p = config.characters[i] = new CharacterProperties();
            p.characterID = i + 1;
            p.name = "C" + i;
            p.HP = 50 + i;
            p.MP = p.AP = 2;
            p.meleeDamage = 10;
            p.rangeCombatDamage = 7;
            p.rangeCombatReach = 3;
        }
        ScenarioConfig scenario = new ScenarioConfig();
        // A 10 x 10 grass board indexed map[y][x], its row y = 9 all rock.
        scenario.scenario = new FieldType[10][10];
        for (FieldType[] row : scenario.scenario) Arrays.fill(row, GRASS);
        Arrays.fill(scenario.scenario[9], ROCK);
        game = new GameInstance(new PartyConfig(), config, scenario);
        state = game.state;
        // Player one takes IDs 1 to 6 and player two 7 to 12, so p2(i) is config index i + 6:
        // p2(0) is C6 with 56 HP.
        start = game.startGame(List.of(1, 2, 3, 4, 5, 6), List.of(7, 8, 9, 10, 11, 12));
        state.stones.clear();
        // Player one's character i stands at (i, 7) beside player two's at (i, 8); tests move
        // those they use.
        for (int i = 0; i < 6; i++) {
            put(p1(i), i, 7);
            put(p2(i), i, 8);
        }
    }

    static EntityID p1(int i) { return new EntityID(EntityType.P1, i); }
    static EntityID p2(int i) { return new EntityID(EntityType.P2, i); }
    static Position at(int x, int y) { return new Position(x, y); }

    // fetch anew: a refusal restores a copy
    CharacterEntity ch(EntityID id) { return state.getCharacter(id); }
    CharacterEntity me() { return ch(A); }

    /**
     * Returns the character fetched again so a caller can set a field next, as put(A, 2, 2).AP =
     * 10 does.
     */
    CharacterEntity put(EntityID id, int x, int y) {
        ch(id).position = at(x, y);
        return ch(id);
    }

    static Request req(RequestType type, EntityID o, EntityID t, Position f, StoneType s) {
        CharacterRequest r = new CharacterRequest();
        r.type = type;
        r.originEntity = o;
        r.targetEntity = t;
        r.targetField = f;
        r.stoneType = s;
        return r;
    }

    static Request move(EntityID o, int x, int y) { return req(MoveRequest, o, null, at(x, y), null); }
    static Request melee(EntityID t) { return req(MeleeAttackRequest, A, t, null, null); }
    static Request ranged(EntityID t) { return req(RangedAttackRequest, A, t, null, null); }
    static Request use(StoneType s, EntityID t, Position f) { return req(UseInfinityStoneRequest, A, t, f, s); }
    static Request give(EntityID t, StoneType s) { return req(ExchangeInfinityStoneRequest, A, t, null, s); }
    static List<EventType> types(List<Event> ev) { return ev.stream().map(e -> e.type).toList(); }

    /**
     * Sends the requests as one batch; an empty result means the whole batch was refused.
     */
    Optional<List<Event>> send(Request... r) { return game.checkRequestsAndApply(List.of(r)); }
    void no(Request... r) { assertTrue(send(r).isEmpty()); }

    /**
     * Expects one event named after the request: a MoveRequest must give exactly [MoveEvent].
     */
    Event ok(Request r) {
        List<Event> ev = send(r).orElseThrow();
        assertEquals(List.of(EventType.valueOf(r.type.name().replace("Request", "Event"))), types(ev));
        return ev.get(0);
    }

    @Test
    void startGame() {
        assertEquals(List.of(RoundSetupEvent, TurnEvent, GameStateEvent), types(start));
        Event r = start.get(0);
        assertEquals(List.of(1, 12), List.of(r.roundCount, r.turnOrder.length));
        // Place i holds entity i / 2 of the type values()[i % 2], so the teams alternate and place
        // 5 is player two's character 2.
        for (int i = 0; i < 12; i++) assertEquals(new EntityID(EntityType.values()[i % 2], i / 2), r.turnOrder[i]);
        assertEquals(List.of(A, A), List.of(start.get(1).activeCharacter, state.getActiveCharacter()));
        Event s = start.get(2);
        assertEquals(List.of(12, 6), List.of(s.entities.length, s.stones.size()));
        Set<Position> fields = new HashSet<>(s.stones.values());
        for (CharacterEntity c : s.entities) {
            int n = c.id.id + (c.id.type == EntityType.P1 ? 0 : 6);
            assertEquals(List.of("C" + n, 50 + n, 2, 2), List.of(c.name, c.HP, c.MP, c.AP));
            fields.add(c.position);
        }
        // Twelve characters and six stones on 18 distinct fields share none, and all must be
        // grass, so none is on the rock row.
        assertEquals(18, fields.size());
        fields.forEach(f -> assertEquals(GRASS, s.map[f.y][f.x]));
    }

    @Test
    void move() {
        put(A, 2, 2);
        put(p2(0), 1, 1);
        state.map[2][3] = ROCK;
        state.stones.put(SpaceStone, at(3, 3));
        // From A at (2, 2): (4, 2) is two fields off though A has 2 MP, (3, 2) is rock and (1, 1)
        // holds p2(0).
        no(move(A, 4, 2));
        no(move(A, 3, 2));
        no(move(A, 1, 1));
        no(move(p2(0), 0, 0)); // not active
        Event e = ok(move(A, 3, 3));
        assertEquals(List.of(A, at(2, 2), at(3, 3)), List.of(e.originEntity, e.originField, e.targetField));
        // The diagonal step costs one MP and picks up the stone, taking it off the board.
        assertEquals(List.of(at(3, 3), 1, List.of(SpaceStone), Map.of()), List.of(me().position, me().MP, me().stones, state.stones));
        me().MP = 0;
        no(move(A, 3, 4));
    }

    @Test
    void attacks() {
        put(A, 2, 2).AP = 10;
        put(p1(1), 1, 1);
        put(p2(0), 3, 2);
        put(p2(1), 2, 4);
        put(p2(2), 5, 5);
        put(p2(3), 6, 4);
        put(p2(4), 1, 3);
        // Refused: ranged at a neighbour, melee two fields off, melee at a teammate, and ranged
        // with an x gap of 4 beyond reach 3.
        no(ranged(p2(0)));
        no(melee(p2(1)));
        no(melee(p1(1)));
        no(ranged(p2(3)));
        me().properties.rangeCombatReach = 1;
        no(ranged(p2(0))); // a reach of 1 reaches no one
        me().properties.rangeCombatReach = 3;
        assertEquals(10, ok(melee(p2(0))).amount);
        assertEquals(7, ok(ranged(p2(1))).amount);
        ok(ranged(p2(2)));
        // p2(0) 56 - 10, p2(1) 57 - 7, p2(2) 58 - 7, and A's AP 10 - 3; (5, 5) counts as in reach
        // 3, both gaps being 3.
        assertEquals(List.of(46, 50, 51, 7), List.of(ch(p2(0)).HP, ch(p2(1)).HP, ch(p2(2)).HP, me().AP));
        put(p1(2), 2, 3);
        no(ranged(p2(1))); // a character in the way
        state.map[4][4] = ROCK;
        no(ranged(p2(2)));
        ch(p2(0)).HP = 4;
        ok(melee(p2(0)));
        // 10 damage on 4 HP leaves 0, not less, and a character at 0 HP is no longer a target.
        assertEquals(0, ch(p2(0)).HP);
        no(melee(p2(0)));
        me().AP = 0;
        no(melee(p2(4)));
    }

    @Test
    void exchange() {
        put(A, 2, 2).stones.add(MindStone);
        put(p1(1), 3, 3).HP = 0;
        put(p1(2), 4, 2);
        put(p2(0), 1, 1);
        // Refused for p1(1)'s 0 HP; once revived, refused for a stone A lacks, a teammate two
        // fields off and an enemy.
        no(give(p1(1), MindStone));
        ch(p1(1)).HP = 5;
        no(give(p1(1), SpaceStone));
        no(give(p1(2), MindStone));
        no(give(p2(0), MindStone));
        ok(give(p1(1), MindStone));
        assertEquals(List.of(List.of(), List.of(MindStone), 1), List.of(me().stones, ch(p1(1)).stones, me().AP));
    }

    @Test
    void stones() {
        put(A, 2, 2).AP = 20;
        me().stones.addAll(List.of(MindStone, RealityStone, PowerStone, SoulStone, SpaceStone));
        state.stones.put(TimeStone, at(6, 0));
        put(p2(0), 7, 2);
        put(p2(1), 3, 3);
        put(p1(1), 1, 1);
        no(use(TimeStone, null, null));
        state.map[2][5] = ROCK;
        no(use(MindStone, p2(0), null));
        state.map[2][5] = GRASS;
        ok(use(MindStone, p2(0), null));
        no(use(MindStone, p2(0), null)); // used this round
        ok(use(RealityStone, null, at(4, 4)));
        assertEquals(ROCK, state.map[4][4]);
        ok(use(PowerStone, p2(1), null));
        ch(p1(1)).HP = 0;
        ok(use(SoulStone, p1(1), null));
        // p2(0) 56 to 49 by the MindStone across five fields, p2(1) 57 to 37 by the PowerStone,
        // p1(1) revived to its full 51.
        assertEquals(List.of(49, 37, 51), List.of(ch(p2(0)).HP, ch(p2(1)).HP, ch(p1(1)).HP));
        me().stones.remove(SoulStone);
        no(use(SpaceStone, null, at(4, 4)));
        ok(use(SpaceStone, null, at(6, 0)));
        assertEquals(List.of(at(6, 0), true), List.of(me().position, me().stones.contains(TimeStone)));
        me().MP = 0;
        ok(use(TimeStone, null, null));
        // The TimeStone sets MP and AP to the configured 2, lowering the AP from the 20 set above.
        assertEquals(List.of(2, 2), List.of(me().MP, me().AP));
    }

    /**
     * Renders board, stones, turn, used stones and every character's values, so two states compare
     * as strings.
     */
    String dump() {
        return Arrays.deepToString(state.map) + state.stones + state.activeCharacter + state.turnIndex + state.usedStones + state.characters
                .stream().map(c -> List.of(c.position, c.HP, c.MP, c.AP, c.stones)).toList();
    }

    @Test
    void allOrNothing() {
        put(A, 2, 2).stones.add(RealityStone);
        put(p2(0), 5, 5);
        state.stones.put(MindStone, at(3, 2));
        String before = dump();
        // The last request moves p2(0) two fields and is refused, and the pickup, stone use and
        // end of turn before it must be undone too.
        no(move(A, 3, 2), use(RealityStone, null, at(4, 4)), END, move(p2(0), 5, 3));
        assertEquals(before, dump());
        no(new RequestBuilder(PauseStartRequest).buildGameRequest());
        assertEquals(List.of(MoveEvent, TurnEvent), types(send(move(A, 3, 2), END).orElseThrow()));
    }

    @Test
    void turnsAndRounds() {
        me().stones.add(RealityStone);
        ok(use(RealityStone, null, at(4, 4)));
        me().MP = 0;
        ch(p1(1)).HP = 0;
        assertEquals(p2(0), send(END).orElseThrow().get(0).activeCharacter);
        assertEquals(p2(1), game.endTurn().get(0).activeCharacter);
        // Eight turns cover places 4 to 11 of the order; the next endTurn starts round 2.
        for (int i = 0; i < 8; i++) assertEquals(List.of(TurnEvent), types(game.endTurn()));
        List<Event> ev = game.endTurn();
        assertEquals(List.of(RoundSetupEvent, TurnEvent), types(ev));
        Event setup = ev.get(0);
        assertEquals(List.of(2, 11, false), List.of(setup.roundCount, setup.turnOrder.length, List.of(setup.turnOrder).contains(p1(1))));
        assertEquals(List.of(A, 2, 2), List.of(ev.get(1).activeCharacter, me().MP, me().AP));
        // Round 2 makes the RealityStone usable again, and it turns the rock at (4, 4) back into
        // grass.
        ok(use(RealityStone, null, at(4, 4)));
        assertEquals(GRASS, state.map[4][4]);
        assertEquals(p2(0), game.endTurn().get(0).activeCharacter);
    }

    @Test
    void win() {
        for (int k = 0; k < 4; k++) { // P1, P2 holds all six stones; P1, P2 has none alive
            setUp();
            for (int i = 0; i < 6; i++) {
                CharacterEntity c = ch(new EntityID(EntityType.values()[k % 2], i));
                if (k < 2) c.stones.add(StoneType.values()[i]);
                else c.HP = 0;
            }
            List<Event> ev = send(END, END).orElseThrow();
            assertEquals(List.of(TurnEvent, WinEvent), types(ev));
            // Holding every stone wins and losing every character loses: k = 0 and 3 give player
            // 1, k = 1 and 2 player 2.
            int won = k == 0 || k == 3 ? 1 : 2;
            assertEquals(List.of(won, won, true), List.of(ev.get(1).playerWon, game.getGameStateEvent().playerWon, state.isWon()));
        }
    }

    @Test
    void overtimeWinner() {
        state.characters.forEach(c -> c.HP = 10);
        assertEquals(A, state.getCurrentOvertimeWinner());
        ch(p2(5)).HP = 11;
        assertEquals(p2(0), state.getCurrentOvertimeWinner());
        ch(p1(2)).stones.add(MindStone);
        assertEquals(A, state.getCurrentOvertimeWinner());
        me().HP = 30;
        ch(p2(1)).stones.addAll(List.of(TimeStone, SoulStone));
        // Stones weigh first: two to one win for player two though player one has 80 HP to 61.
        assertEquals(p2(0), state.getCurrentOvertimeWinner());
    }
}
