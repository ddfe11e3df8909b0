/*
 * Checks the server's timers end to end. A single in-process server is started once for the whole
 * class, and each test plays its own game in a separate lobby, so the games do not mix. The tests
 * cover a turn ending on time or held by a pause, a silent player being warned and then timed out,
 * the game time deciding the winner, and timers of an ended game not reaching the players' next
 * game. keepAlive keeps chosen players active by sending a request from each of them every 500 ms.
 */
package uulm.teamname.marvelous.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uulm.teamname.marvelous.server.TestClient.startGame;
import static uulm.teamname.marvelous.server.TestClient.types;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.ErrorMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.EventMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GoodbyeClientMessage;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

/**
 * The match config of these games: 1 s a turn, 6 s to answer (the warning comes after 5 s), 8 s a
 * game.
 */
class TimerTest {
    @BeforeAll
    static void start() throws Exception {
        // The match file with the short timers is a test resource; the other two are the example
        // configs.
        TestClient.startServer("-m", "src/test/resources/timers.json", "-c", "configs/characters.json",
                "-s", "configs/scenario.json", "-l", "2");
    }

    @Test
    void theRoundTimeEndsATurnUnlessPaused() throws Exception {
        TestClient[] game = startGame("/turn");
        // The first turn after the start must belong to character 0 of player two.
        assertEquals(new EntityID(EntityType.P2, 0), game[1].awaitEvent(EventType.TurnEvent).activeCharacter);
        // Player one pauses the game, so while player two stays silent, the only timer that can
        // fire is player two's response time.
        game[0].request(RequestType.PauseStartRequest);
        game[1].awaitEvent(EventType.PauseStartEvent);
        // No turn ends before player two's response warning, 5 s after the start.
        assertEquals(List.of(EventType.TimeoutWarningEvent), types(game[1].events()));
        // Player two's disconnect ends the game, and player one must be told it won.
        game[1].request(RequestType.DisconnectRequest);
        game[0].awaitEvent(EventType.WinEvent);
    }

    @Test
    void aSilentPlayerIsWarnedThenTimedOut() throws Exception {
        TestClient[] game = startGame("/silent");
        // Only player two is kept active, so player one alone runs out of response time.
        ScheduledExecutorService keepAlive = keepAlive(game[1]);
        // With 6 s to answer and the warning after 5 s, the warning must report 1 s left.
        assertEquals(1, game[0].awaitEvent(EventType.TimeoutWarningEvent).timeLeft);
        game[0].awaitEvent(EventType.TimeoutEvent);
        game[0].expect(GoodbyeClientMessage.class);
        // Player one is timed out and said goodbye to, so player two (2) must win.
        assertEquals(2, game[1].awaitEvent(EventType.WinEvent).playerWon);
        keepAlive.shutdownNow();
    }

    @Test
    void theGameTimeEndsTheGameWithTheOvertimeWinner() throws Exception {
        TestClient[] game = startGame("/long");
        // The reply to this request carries a game state from which the current HP totals are
        // taken.
        game[0].request(RequestType.Req);
        Event state = game[0].awaitEvent(EventType.GameStateEvent);
        // Only entities whose ID type is P1 or P2 count toward each side's HP total.
        int hpOne = Arrays.stream(state.entities).filter(c -> c.id.type == EntityType.P1).mapToInt(c -> c.HP).sum();
        int hpTwo = Arrays.stream(state.entities).filter(c -> c.id.type == EntityType.P2).mapToInt(c -> c.HP).sum();
        ScheduledExecutorService keepAlive = keepAlive(game[0], game[1]);
        // Player two is expected to win only if its total is strictly higher; a tie such as 500 to
        // 500 goes to player one. The spectator's copy of the win event is the one checked.
        assertEquals(hpTwo > hpOne ? 2 : 1, game[2].awaitEvent(EventType.WinEvent).playerWon);
        keepAlive.shutdownNow();
    }

    @Test
    void anEndedGameDoesNotTimeOutItsPlayersInTheirNextGame() throws Exception {
        // Both games use the prefix "again", so the same player names play twice.
        TestClient[] first = startGame("/first", "again");
        // Player two's disconnect ends the first game, and every client of it must be closed
        // within 5 s.
        first[1].request(RequestType.DisconnectRequest);
        for (TestClient client : first) {
            assertTrue(client.closed.await(5, TimeUnit.SECONDS));
        }
        // The threads of its lobby and of its timers end.
        for (int i = 0; Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Lobby-/first")); i++) {
            assertTrue(i < 50, "a thread of the ended lobby is still alive");
            Thread.sleep(100);
        }
        TestClient[] second = startGame("/second", "again");
        ScheduledExecutorService keepAlive = keepAlive(second[0], second[1]);
        // Past the first game's response time, until the game time ends the second game.
        BasicMessage message;
        // Reads every message player one gets until an event message contains a win event, and
        // fails if any message along the way is an error.
        while (!((message = second[0].next()) instanceof EventMessage events
                && types(events.messages).contains(EventType.WinEvent))) {
            assertFalse(message instanceof ErrorMessage, "a request of the second game was refused");
        }
        keepAlive.shutdownNow();
    }

    private static ScheduledExecutorService keepAlive(TestClient... players) {
        // One scheduler thread sends a Req request from each player that is still open every 500
        // ms, first after 500 ms; closed players are skipped. The caller shuts the scheduler down
        // when its game is over.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> Arrays.stream(players).filter(TestClient::isOpen)
                .forEach(player -> player.request(RequestType.Req)), 500, 500, TimeUnit.MILLISECONDS);
        return timer;
    }
}
