/*
 * Drives the in-process server over WebSocket in the game tests. startServer runs Server.main in
 * this JVM on a free port and stores it in the static port that every client URI is built from, so
 * it must run before any client is created. hello, join and startGame build on each other: connect
 * and greet, then take a role, then bring two players and a spectator to the first turn events.
 * Every text frame from the server is kept raw and parsed into a queue, and next, expect, events
 * and awaitEvent consume that queue in arrival order.
 */
package uulm.teamname.marvelous.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.json.JSON;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.RoleEnum;
import uulm.teamname.marvelous.gamelibrary.messages.client.CharacterSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.HelloServerMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.PlayerReadyMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.RequestMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.ConfirmSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.EventMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameStructureMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.HelloClientMessage;
import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.gamelibrary.requests.RequestBuilder;
import uulm.teamname.marvelous.gamelibrary.requests.RequestType;

/**
 * A WebSocket client for the tests: keeps what the server sends, raw and parsed.
 */
public class TestClient extends WebSocketClient {
    /**
     * One parser is shared by all clients, both for stringifying sent messages and for parsing
     * received ones.
     */
    static final JSON json = new JSON(null);
    static int port;

    /**
     * onMessage runs on the client's own thread while the test thread reads, so both collections
     * are thread-safe.
     */
    final List<String> raw = new CopyOnWriteArrayList<>();
    final BlockingQueue<BasicMessage> received = new LinkedBlockingQueue<>();
    /**
     * Counted down once by onClose; tests wait on it to see the server close the connection.
     */
    final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Holds the server's reply to the ready message in join, whatever its type.
     */
    BasicMessage assignment;

    /**
     * Starts the server in this JVM on a free loopback port and waits until it accepts clients.
     */
    static void startServer(String... args) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(List.of("-p", String.valueOf(port)));
        // The probe loop below only runs once main returns, while the server keeps running in the
        // background.
        Server.main(all.toArray(new String[0]));
        // Up to 50 tries, each waiting at most 1 s to connect and 200 ms after a failure, so about
        // 60 s at worst; a fresh probe client is used for each try and is closed as soon as it
        // connects.
        for (int i = 0; i < 50; i++) {
            TestClient probe = new TestClient("/probe");
            if (probe.connectBlocking(1, TimeUnit.SECONDS)) {
                probe.closeBlocking();
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("server did not start");
    }

    TestClient(String lobby) throws Exception {
        super(new URI("ws://127.0.0.1:" + port + lobby));
    }

    /**
     * Connects and says hello; the answer tells whether a game of the name runs.
     */
    static TestClient hello(String lobby, String name, boolean runningGame) throws Exception {
        TestClient client = new TestClient(lobby);
        // The name also gives the device ID, and the first message received must be the hello
        // answer with the expected runningGame flag.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        HelloServerMessage hello = new HelloServerMessage();
        hello.name = name;
        hello.deviceID = "device-" + name;
        client.send(hello);
        assertEquals(runningGame, client.expect(HelloClientMessage.class).runningGame);
        return client;
    }

    /**
     * Connects, says hello, joins the lobby in the role and waits for the answer, which it keeps
     * as assignment.
     */
    static TestClient join(String lobby, String name, RoleEnum role) throws Exception {
        // Joining always expects that no game is running for the name.
        TestClient client = hello(lobby, name, false);
        PlayerReadyMessage ready = new PlayerReadyMessage();
        ready.startGame = true;
        ready.role = role;
        client.send(ready);
        client.assignment = client.next();
        return client;
    }

    /**
     * Joins two players and a spectator, lets both players pick their first six characters and
     * checks the game structure and the start events everyone gets.
     *
     * @return player one, player two, the spectator
     */
    static TestClient[] startGame(String lobby) throws Exception {
        // The lobby path is also used as the prefix of the player names.
        return startGame(lobby, lobby);
    }

    /**
     * The same, with names that begin with the given one.
     */
    static TestClient[] startGame(String lobby, String names) throws Exception {
        // The join order decides the roles: the first joiner must become player one and the second
        // player two, which the playerTwoName check confirms.
        TestClient[] clients = {join(lobby, names + "-one", RoleEnum.PLAYER), join(lobby, names + "-two", RoleEnum.PLAYER),
                join(lobby, names + "-watcher", RoleEnum.SPECTATOR)};
        // Player one chooses first, so the selection is not complete yet; once player two chooses,
        // the next message for each of the three clients must be the game structure.
        clients[0].select(6);
        assertEquals(false, clients[0].expect(ConfirmSelectionMessage.class).selectionComplete);
        clients[1].select(6);
        for (TestClient client : clients) {
            GameStructureMessage structure = client.expect(GameStructureMessage.class);
            assertEquals(names + "-two", structure.playerTwoName);
            assertEquals(6, structure.playerOneCharacters.length);
            // Right after the structure, each client must get one event message with exactly these
            // three events in this order.
            assertEquals(List.of(EventType.RoundSetupEvent, EventType.TurnEvent, EventType.GameStateEvent),
                    types(client.events()));
        }
        return clients;
    }

    void select(int count) {
        CharacterSelectionMessage selection = new CharacterSelectionMessage();
        // Twelve flags, of which the first count are true; for count 6, indices 0 to 5 are chosen
        // and 6 to 11 are not, and a count of 12 or more chooses all of them.
        selection.characters = new Boolean[12];
        for (int i = 0; i < 12; i++) {
            selection.characters[i] = i < count;
        }
        send(selection);
    }

    void request(Request... requests) {
        // All given requests go to the server together in one message.
        RequestMessage message = new RequestMessage();
        message.messages = requests;
        send(message);
    }

    void request(RequestType type) {
        request(new RequestBuilder(type).buildGameRequest());
    }

    void send(BasicMessage message) {
        // stringify returns an Optional, and an empty result throws here instead of sending
        // nothing.
        send(json.stringify(message).orElseThrow());
    }

    BasicMessage next() throws InterruptedException {
        // Waits up to 10 s and fails the test if nothing arrives.
        BasicMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "no message within 10 s");
        return message;
    }

    <T extends BasicMessage> T expect(Class<T> type) throws InterruptedException {
        // Consumes exactly one message and fails if it has another type; nothing is skipped.
        return assertInstanceOf(type, next());
    }

    Event[] events() throws InterruptedException {
        return expect(EventMessage.class).messages;
    }

    /**
     * Skips messages until an event of the type arrives.
     */
    Event awaitEvent(EventType type) throws InterruptedException {
        // Non-event messages, events of other types and any events after the match in the same
        // message are consumed and lost; the loop ends only on a match or when next fails after 10
        // s of silence.
        while (true) {
            if (next() instanceof EventMessage message) {
                for (Event event : message.messages) {
                    if (event.type == type) return event;
                }
            }
        }
    }

    static List<EventType> types(Event[] events) {
        return Arrays.stream(events).map(event -> event.type).toList();
    }

    @Override
    public void onMessage(String message) {
        // Stored raw before parsing, so a message that cannot be parsed stays in raw but never
        // reaches the queue, and a waiting next then fails on timeout.
        raw.add(message);
        received.add(json.parse(message).orElseThrow());
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        closed.countDown();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    /**
     * Errors are not recorded, so connection problems show up in the tests as timeouts or missing
     * messages.
     */
    @Override
    public void onError(Exception ex) {
    }
}
