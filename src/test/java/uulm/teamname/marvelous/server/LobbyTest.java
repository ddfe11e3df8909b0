/*
 * Drives a running server through TestClient connections and checks what each participant
 * receives: greetings and their errors, joining lobbies by path, character selection,
 * reconnection, answers to game requests, limits on refused requests, pause, winning and the
 * written replay. The server starts once for the whole class, so each test uses lobby paths and
 * client names of its own. startGame returns player one, player two and a spectator in that order;
 * player one is named after the path plus -one and the spectator plus -watcher, which the
 * reconnect tests rely on.
 */
package uulm.teamname.marvelous.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uulm.teamname.marvelous.server.TestClient.join;
import static uulm.teamname.marvelous.server.TestClient.startGame;
import static uulm.teamname.marvelous.server.TestClient.types;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.java_websocket.framing.CloseFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;
import uulm.teamname.marvelous.gamelibrary.config.FieldType;
import uulm.teamname.marvelous.gamelibrary.entities.CharacterEntity;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.messages.ErrorMessage;
import uulm.teamname.marvelous.gamelibrary.messages.RoleEnum;
import uulm.teamname.marvelous.gamelibrary.messages.client.HelloServerMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.PlayerReadyMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.ReconnectMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.ConfirmSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameAssignmentMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameStructureMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GeneralAssignmentMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GoodbyeClientMessage;
import uulm.teamname.marvelous.gamelibrary.requests.CharacterRequest;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.gamelibrary.requests.RequestBuilder;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

/**
 * Runs the server with the example match config, one started lobby at most and a replay folder,
 * and talks to it as clients do. Every test ends the game it starts, so the next one may start its
 * own. Its characters have 1 HP and hit across its board of 20 x 20 grass fields.
 */
class LobbyTest {
    /**
     * Shared by all tests; the server writes replays here, and the replay of lobby /end is
     * expected in _end.json.
     */
    @TempDir
    static Path replays;
    /**
     * Holds the character and scenario files written below.
     */
    @TempDir
    static Path configs;

    @BeforeAll
    static void start() throws Exception {
        // The 24 characters a character config needs, IDs 1 to 24; with 1 HP any single hit kills.
        String characters = IntStream.rangeClosed(1, 24).mapToObj(id -> ("{\"characterID\":%d,\"name\":\"Tester %d\",\"HP\":1,"
                + "\"MP\":2,\"AP\":6,\"meleeDamage\":1,\"rangeCombatDamage\":1,\"rangeCombatReach\":20}").formatted(id, id))
                .collect(Collectors.joining(","));
        // One row of 20 grass fields, repeated 20 times below for the board.
        String row = "[" + String.join(",", Collections.nCopies(20, "\"GRASS\"")) + "]";
        Files.writeString(configs.resolve("characters.json"), "{\"characters\":[" + characters + "]}");
        Files.writeString(configs.resolve("scenario.json"), "{\"scenario\":[" + String.join(",", Collections.nCopies(20, row)) + "]}");
        // Match settings come from configs/match.json, whose round time of 60 the selection test
        // checks.
        TestClient.startServer("-m", "configs/match.json", "-c", configs.resolve("characters.json").toString(),
                "-s", configs.resolve("scenario.json").toString(), "-L", "1", "-r", replays.toString(), "-l", "2");
    }

    @Test
    void handshakeErrorsKeepTheConnection() throws Exception {
        TestClient client = TestClient.hello("/hello", "hello", false);
        HelloServerMessage again = new HelloServerMessage();
        again.name = "hello";
        again.deviceID = "device-hello";
        // Each of the next four messages, a second greeting, text that is not JSON, an unknown
        // type and a greeting without name, must get an ErrorMessage.
        client.send(again);
        client.expect(ErrorMessage.class);
        client.send("not json");
        client.expect(ErrorMessage.class);
        client.send("{\"messageType\":\"NO_SUCH_TYPE\"}");
        client.expect(ErrorMessage.class);
        client.send("{\"messageType\":\"HELLO_SERVER\",\"deviceID\":\"device-hello\"}");
        assertTrue(client.expect(ErrorMessage.class).message.contains("name"));
        // The connection still works after the errors: a ready player is assigned to the lobby.
        PlayerReadyMessage ready = new PlayerReadyMessage();
        ready.startGame = true;
        ready.role = RoleEnum.PLAYER;
        client.send(ready);
        client.expect(GameAssignmentMessage.class);
        client.closeBlocking();
    }

    @Test
    void joiningFillsPlayersThenSpectatorsAndRefusesTheRest() throws Exception {
        // KI counts as a player here: both it and PLAYER receive a GameAssignmentMessage.
        TestClient one = join("/join", "join-one", RoleEnum.PLAYER);
        TestClient two = join("/join", "join-two", RoleEnum.KI);
        TestClient watcher = join("/join", "join-watcher", RoleEnum.SPECTATOR);
        Set<Integer> offered = new HashSet<>();
        for (TestClient player : List.of(one, two)) {
            GameAssignmentMessage assignment = assertInstanceOf(GameAssignmentMessage.class, player.assignment);
            assertEquals("/join", assignment.gameID);
            assertEquals(12, assignment.characterSelection.length);
            Arrays.stream(assignment.characterSelection).forEach(c -> offered.add(c.characterID));
        }
        // Two offers of 12 with 24 distinct IDs split the configured characters between the
        // players without overlap.
        assertEquals(24, offered.size());
        assertEquals("/join", assertInstanceOf(GeneralAssignmentMessage.class, watcher.assignment).gameID);

        // Both player places are taken, so a third player is sent away and closed within five
        // seconds.
        TestClient third = join("/join", "join-three", RoleEnum.PLAYER);
        assertInstanceOf(GoodbyeClientMessage.class, third.assignment);
        assertTrue(third.closed.await(5, TimeUnit.SECONDS));

        // A client saying it does not want to start is sent away as well.
        TestClient leaving = TestClient.hello("/join", "join-leaving", false);
        PlayerReadyMessage notReady = new PlayerReadyMessage();
        notReady.startGame = false;
        leaving.send(notReady);
        leaving.expect(GoodbyeClientMessage.class);
        assertTrue(leaving.closed.await(5, TimeUnit.SECONDS));

        // The only started lobby allowed is running, so a new lobby is refused.
        TestClient[] game = startGame("/limit");
        TestClient late = join("/beyond-limit", "late", RoleEnum.SPECTATOR);
        assertInstanceOf(GoodbyeClientMessage.class, late.assignment);
        endGame(game);
        // The /join lobby never started a game, so it did not count against the limit.
        one.closeBlocking();
        two.closeBlocking();
    }

    @Test
    void twoPlayersReadyAtOnceShareOneNewLobby() throws Exception {
        PlayerReadyMessage message = new PlayerReadyMessage();
        message.startGame = true;
        message.role = RoleEnum.PLAYER;
        // Serialised once so both players send identical text back to back, with as little gap as
        // possible.
        String ready = TestClient.json.stringify(message).orElseThrow();
        // Thirty fresh lobby pairs give the two readies many chances to interleave in the server.
        for (int i = 0; i < 30; i++) {
            TestClient one = TestClient.hello("/same" + i, "same-one" + i, false);
            TestClient two = TestClient.hello("/same" + i, "same-two" + i, false);
            one.send(ready);
            two.send(ready);
            Set<Integer> offered = new HashSet<>();
            for (TestClient player : List.of(one, two)) {
                Arrays.stream(player.expect(GameAssignmentMessage.class).characterSelection).forEach(c -> offered.add(c.characterID));
            }
            // The test takes 24 distinct IDs as proof that both players share one lobby's split of
            // the characters.
            assertEquals(24, offered.size(), "pair " + i);
            one.closeBlocking();
            two.closeBlocking();
        }
    }

    @Test
    void selectionNeedsSixCharactersAndStartsTheGame() throws Exception {
        TestClient one = join("/select", "select-one", RoleEnum.PLAYER);
        // Choosing five and then seven characters is answered with an error each; a selection must
        // hold six.
        one.select(5);
        one.expect(ErrorMessage.class);
        one.select(7);
        one.expect(ErrorMessage.class);
        one.closeBlocking();

        TestClient[] game = startGame("/selected");
        GameStructureMessage structure = assertInstanceOf(GameStructureMessage.class,
                TestClient.json.parse(game[2].raw.get(2)).orElseThrow());
        assertEquals("Spectator", structure.assignment.name());
        // Player one's name is the lobby path with -one appended.
        assertEquals("/selected-one", structure.playerOneName);
        // 60 comes from configs/match.json, and the 20 rows from the scenario written in start.
        assertEquals(60, structure.matchconfig.maxRoundTime);
        assertEquals(20, structure.scenarioconfig.scenario.length);
        endGame(game);
    }

    @Test
    void aPlayerLeavingAnUnstartedLobbyEndsItAndFreesItsName() throws Exception {
        TestClient one = join("/left", "left-one", RoleEnum.PLAYER);
        TestClient two = join("/left", "left-two", RoleEnum.PLAYER);
        TestClient watcher = join("/left", "left-watcher", RoleEnum.SPECTATOR);
        // The first player leaving before the game starts ends the lobby for everyone left in it.
        one.closeBlocking();
        two.expect(GoodbyeClientMessage.class);
        watcher.expect(GoodbyeClientMessage.class);
        // The freed path /left can host a new game at once.
        endGame(startGame("/left"));
    }

    @Test
    void aDroppedPlayerReconnects() throws Exception {
        TestClient[] game = startGame("/re");
        // The game keeps going without player one, so the same name can come back to it.
        game[0].closeBlocking();
        TestClient back = reconnect("/re", "/re-one");
        // A reconnected player gets its place back, PlayerOne, in a fresh game structure.
        assertEquals("PlayerOne", back.expect(GameStructureMessage.class).assignment.name());
        back.request(RequestType.Req);
        assertEquals(List.of(EventType.GameStateEvent), types(back.events()));
        // back takes player one's place in the trio endGame expects.
        endGame(back, game[1], game[2]);
    }

    @Test
    void aReconnectedSpectatorLeavesItsGameForGood() throws Exception {
        // Waits in /next as its first player while /gone runs its game.
        TestClient waiting = join("/next", "next-one", RoleEnum.PLAYER);
        TestClient[] game = startGame("/gone");
        game[2].closeBlocking();
        TestClient back = reconnect("/gone", "/gone-watcher");
        back.expect(GameStructureMessage.class);
        // A spectator's DisconnectRequest is answered with goodbye and sends it away from /gone.
        back.request(RequestType.DisconnectRequest);
        back.expect(GoodbyeClientMessage.class);
        // The end of its first game leaves its place in the next one alone.
        TestClient again = join("/next", "/gone-watcher", RoleEnum.PLAYER);
        endGame(game);
        // The first player of /next has not chosen, so the selection cannot be complete.
        again.select(6);
        assertEquals(false, again.expect(ConfirmSelectionMessage.class).selectionComplete);
        waiting.closeBlocking();
        // The first player leaving ends the unstarted /next, so the reconnected name is sent away
        // from there too.
        again.expect(GoodbyeClientMessage.class);
    }

    @Test
    void reqAnswersTheSenderAlone() throws Exception {
        TestClient[] game = startGame("/req");
        game[1].request(RequestType.Req);
        // Req is answered with the state alone, without an Ack.
        assertEquals(List.of(EventType.GameStateEvent), types(game[1].events()));
        // Neither the other player nor the spectator got that state.
        game[0].request(RequestType.EndRoundRequest);
        // An accepted request is answered with Ack and the events; the others receive the events
        // without Ack.
        assertEquals(List.of(EventType.Ack, EventType.TurnEvent, EventType.GameStateEvent), types(game[0].events()));
        assertEquals(List.of(EventType.TurnEvent, EventType.GameStateEvent), types(game[2].events()));
        endGame(game);
    }

    @Test
    void requestsAreAckedOrNackedAndFiveBadOnesLose() throws Exception {
        TestClient[] game = startGame("/play");
        // Req gives the current state, from which the active character and a free field next to it
        // are taken.
        game[0].request(RequestType.Req);
        Event state = game[0].events()[0];
        CharacterEntity active = active(state);
        Position free = freeNeighbour(state, active.position);

        game[0].request(move(active.id, free));
        assertEquals(List.of(EventType.Ack, EventType.MoveEvent, EventType.GameStateEvent), types(game[0].events()));
        for (TestClient other : List.of(game[1], game[2])) {
            assertEquals(List.of(EventType.MoveEvent, EventType.GameStateEvent), types(other.events()));
        }

        game[1].request(RequestType.EndRoundRequest);
        // A turn end out of turn gets a Nack with the state; player one's next events show it got
        // nothing from this.
        assertEquals(List.of(EventType.Nack, EventType.GameStateEvent), types(game[1].events()));
        game[0].request(RequestType.EndRoundRequest);
        assertEquals(List.of(EventType.Ack, EventType.TurnEvent, EventType.GameStateEvent), types(game[0].events()));
        assertEquals(List.of(EventType.TurnEvent, EventType.GameStateEvent), types(game[1].events()));

        // Player two's character is active now: each of these is refused.
        EntityID twoActive = new EntityID(EntityType.P2, 0);
        // Refused: a character that is not active, player one's character, and three moves off the
        // board to (-5, -5).
        CharacterRequest[] bad = {move(new EntityID(EntityType.P2, 1), free), move(active.id, free),
            move(twoActive, new Position(-5, -5)), move(twoActive, new Position(-5, -5)),
            move(twoActive, new Position(-5, -5))};
        for (CharacterRequest request : bad) {
            game[1].request(request);
            assertEquals(List.of(EventType.Nack, EventType.GameStateEvent), types(game[1].events()));
        }
        // After the fifth Nack player two is sent away, its side loses, and player one then gets
        // its own goodbye.
        game[1].expect(GoodbyeClientMessage.class);
        assertEquals(List.of(EventType.WinEvent, EventType.DisconnectEvent), types(game[0].events()));
        // The spectator read nothing since the move, so its WinEvent comes after earlier events.
        assertEquals(1, game[2].awaitEvent(EventType.WinEvent).playerWon);
        game[0].expect(GoodbyeClientMessage.class);
    }

    @Test
    void fiveBadRequestsOfASpectatorRemoveItAlone() throws Exception {
        TestClient[] game = startGame("/watch");
        game[0].request(RequestType.Req);
        // Reads the Req answer so it is not mistaken for a later one.
        game[0].events();
        // Player one's bad request after four of the spectator's is no fifth in a row, and the
        // spectator's five after it remove the spectator.
        for (int i = 0; i < 10; i++) {
            TestClient source = game[i == 4 ? 0 : 2];
            // PauseStopRequest without a pause is refused for either sender.
            source.request(RequestType.PauseStopRequest);
            assertEquals(List.of(EventType.Nack, EventType.GameStateEvent), types(source.events()));
        }
        game[2].expect(GoodbyeClientMessage.class);
        // The game goes on.
        game[0].request(RequestType.PauseStopRequest);
        assertEquals(List.of(EventType.Nack, EventType.GameStateEvent), types(game[0].events()));
        endGame(game);
    }

    @Test
    void pauseStopsAndResumesTheGame() throws Exception {
        TestClient[] game = startGame("/pause");
        game[0].request(RequestType.PauseStartRequest);
        // The pause reaches player two too; only the sender also gets an Ack.
        assertEquals(List.of(EventType.Ack, EventType.PauseStartEvent, EventType.GameStateEvent), types(game[0].events()));
        assertEquals(List.of(EventType.PauseStartEvent, EventType.GameStateEvent), types(game[1].events()));
        game[1].request(RequestType.PauseStartRequest);
        // A second pause start while paused is refused.
        assertEquals(EventType.Nack, game[1].events()[0].type);
        // Dropped while paused: no answer, and the turn stays.
        game[0].request(RequestType.EndRoundRequest);
        game[0].request(RequestType.PauseStopRequest);
        Event[] resumed = game[0].events();
        assertEquals(List.of(EventType.Ack, EventType.PauseStopEvent, EventType.GameStateEvent), types(resumed));
        // The active character is still player one's first, so the dropped turn end changed
        // nothing.
        assertEquals(new EntityID(EntityType.P1, 0), resumed[2].activeCharacter);
        game[0].request(RequestType.PauseStopRequest);
        // Stopping a pause that is not running is refused.
        assertEquals(EventType.Nack, game[0].events()[0].type);
        endGame(game);
    }

    @Test
    void killingEveryEnemyWinsAndEndsTheLobby() throws Exception {
        TestClient[] game = startGame("/win");
        game[0].request(RequestType.Req);
        Event[] answer = game[0].events();
        int player;
        // The active character attacks four living enemies at most, as a fifth refused request
        // would remove its player, then moves, so that no one stays out of sight, and ends its turn.
        turns: while (true) {
            // Each answer the loop reads ends with a GameStateEvent, which holds the board after
            // the request before.
            Event state = answer[answer.length - 1];
            CharacterEntity active = active(state);
            // Index into game of the client owning the active character.
            player = active.id.type == EntityType.P1 ? 0 : 1;
            List<Request> turn = new ArrayList<>();
            for (CharacterEntity enemy : state.entities) {
                if (enemy.id.type != active.id.type && enemy.HP > 0 && turn.size() < 4) {
                    CharacterRequest attack = new CharacterRequest();
                    // Neighbours take melee and the rest ranged, since ranged attacks refuse
                    // neighbours, as GameInstanceTest expects.
                    attack.type = active.position.distance(enemy.position) == 1 ? RequestType.MeleeAttackRequest : RequestType.RangedAttackRequest;
                    attack.originEntity = active.id;
                    attack.targetEntity = enemy.id;
                    turn.add(attack);
                }
            }
            turn.add(move(active.id, freeNeighbour(state, active.position)));
            turn.add(new RequestBuilder(RequestType.EndRoundRequest).buildGameRequest());
            for (Request request : turn) {
                answer = answer(game[player], request);
                // The win may come from any request, so the labelled break leaves both loops at
                // once.
                if (types(answer).contains(EventType.WinEvent)) break turns;
            }
        }
        assertEquals(EventType.Ack, answer[0].type);
        // After the Ack and the attack's own event come the win, the disconnect and the state.
        assertEquals(List.of(EventType.WinEvent, EventType.DisconnectEvent, EventType.GameStateEvent),
                types(answer).subList(2, answer.length));
        game[player].expect(GoodbyeClientMessage.class);
        for (TestClient other : List.of(game[1 - player], game[2])) {
            // Both the loser and the spectator learn the winner as player + 1.
            assertEquals(player + 1, other.awaitEvent(EventType.WinEvent).playerWon);
            other.expect(GoodbyeClientMessage.class);
        }
    }

    @Test
    void aDisconnectRequestLetsTheOtherWinAndIsReplayed() throws Exception {
        TestClient[] game = startGame("/end");
        game[0].request(RequestType.Req);
        Event state = game[0].events()[0];
        // A move first, so the replay holds a game event between the start and the end.
        game[0].request(move(state.activeCharacter, freeNeighbour(state, active(state).position)));
        assertEquals(EventType.Ack, game[0].events()[0].type);
        game[0].request(RequestType.DisconnectRequest);
        game[0].expect(GoodbyeClientMessage.class);
        for (TestClient stays : List.of(game[1], game[2])) {
            assertEquals(List.of(EventType.MoveEvent, EventType.GameStateEvent), types(stays.events()));
            Event[] events = stays.events();
            assertEquals(List.of(EventType.WinEvent, EventType.DisconnectEvent), types(events));
            // Player one left, so player two wins.
            assertEquals(2, events[0].playerWon);
            stays.expect(GoodbyeClientMessage.class);
        }
        List<String> replay = Files.readAllLines(replays.resolve("_end.json"));
        // The replay must equal what the spectator received from the game structure on, without
        // the final goodbye.
        List<String> watched = game[2].raw.subList(2, game[2].raw.size() - 1);
        assertEquals(watched, replay);
        assertTrue(replay.get(0).contains("\"assignment\":\"Spectator\""));
        assertTrue(replay.get(2).contains("MoveEvent"));
        // Four lines: the structure first, the move third, and the win and disconnect last.
        assertEquals(4, replay.size());
    }

    @Test
    void aPlayerWhoLeavesAndClosesAtOnceFreezesNoOne() throws Exception {
        // Ten rounds, since the order in which the server sees the request and the close may
        // differ from run to run.
        for (int i = 0; i < 10; i++) {
            TestClient[] game = startGame("/quit" + i);
            // Player two's requests keep the lobby busy while its close is handled.
            for (int j = 0; j < 20; j++) {
                game[1].request(RequestType.Req);
            }
            game[1].request(RequestType.DisconnectRequest);
            // The close frame follows the request at once. close() could end this client's
            // reading and its socket before the server has read the request.
            game[1].sendFrame(new CloseFrame());
            // The DisconnectRequest sent just before the close frame still ends the game with
            // player one as winner.
            assertEquals(1, game[0].awaitEvent(EventType.WinEvent).playerWon);
            game[0].expect(GoodbyeClientMessage.class);
            // A new client can still greet and close, showing the server goes on.
            TestClient.hello("/new" + i, "new" + i, false).closeBlocking();
        }
    }

    @Test
    void spectatorsJoiningWhileThePauseChangesStopNothing() throws Exception {
        TestClient[] game = startGame("/crowd");
        // Twenty rounds of pause changes, each with a spectator joining, to catch a join racing
        // with them.
        for (int i = 0; i < 20; i++) {
            game[0].request(RequestType.PauseStartRequest);
            game[0].request(RequestType.PauseStopRequest);
            // The game structure comes first, the assignment once the spectator is added.
            join("/crowd", "crowd" + i, RoleEnum.SPECTATOR).expect(GeneralAssignmentMessage.class);
        }
        endGame(game);
    }

    /**
     * Player two leaves, so player one wins and the lobby ends.
     */
    private static void endGame(TestClient... game) throws Exception {
        // Only game[0] and game[1] are used, so a spectator may be passed along unread.
        game[1].request(RequestType.DisconnectRequest);
        assertEquals(1, game[0].awaitEvent(EventType.WinEvent).playerWon);
        game[0].expect(GoodbyeClientMessage.class);
    }

    /**
     * Says hello again with the name and device ID, asks to reconnect and checks the assignment.
     */
    private static TestClient reconnect(String lobby, String name) throws Exception {
        TestClient back = TestClient.hello(lobby, name, true);
        ReconnectMessage reconnect = new ReconnectMessage();
        reconnect.reconnect = true;
        back.send(reconnect);
        // A reconnect is answered with a GeneralAssignmentMessage naming the lobby; the game
        // structure follows for the caller to read.
        assertEquals(lobby, back.expect(GeneralAssignmentMessage.class).gameID);
        return back;
    }

    /**
     * Sends the request and skips what the other player's requests brought until its answer.
     */
    private static Event[] answer(TestClient player, Request request) throws Exception {
        player.request(request);
        Event[] events;
        // Batches from the other player's requests carry no Ack or Nack first and are skipped
        // until the sender's own answer. Req is answered without either, so it must not be sent
        // through here or this would keep waiting.
        do {
            events = player.events();
        } while (events[0].type != EventType.Ack && events[0].type != EventType.Nack);
        return events;
    }

    private static CharacterEntity active(Event state) {
        // Throws if no entity has the active ID.
        return Arrays.stream(state.entities).filter(c -> c.id.equals(state.activeCharacter)).findFirst().orElseThrow();
    }

    private static CharacterRequest move(EntityID origin, Position target) {
        CharacterRequest request = new CharacterRequest();
        request.type = RequestType.MoveRequest;
        request.originEntity = origin;
        request.targetField = target;
        return request;
    }

    private static Position freeNeighbour(Event state, Position from) {
        // Scans the 3 x 3 block row by row from the top left; the centre is the character's own
        // field and fails the occupancy check.
        for (int y = from.y - 1; y <= from.y + 1; y++) {
            for (int x = from.x - 1; x <= from.x + 1; x++) {
                Position field = new Position(x, y);
                // Off-board fields are skipped before map is read, so a character at (0, 0) gets
                // (1, 0) if that field is free.
                if (y >= 0 && y < state.map.length && x >= 0 && x < state.map[y].length
                        && state.map[y][x] == FieldType.GRASS
                        && Arrays.stream(state.entities).noneMatch(c -> c.position.equals(field))) {
                    return field;
                }
            }
        }
        // Every neighbour is rock, off the board or taken.
        throw new IllegalStateException("no free neighbour");
    }
}
