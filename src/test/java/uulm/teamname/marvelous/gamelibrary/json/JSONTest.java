/*
 * Checks JSON reading and writing together with ValidationUtility. Reading a message picks each
 * request's class by its type name, and validating afterwards catches fields that parsing let
 * through, naming their path. Writing an event leaves out unset fields, and a character config
 * read from a file needs 24 characters to validate.
 */
package uulm.teamname.marvelous.gamelibrary.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import uulm.teamname.marvelous.gamelibrary.config.CharacterConfig;
import uulm.teamname.marvelous.gamelibrary.entities.EntityType;
import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.events.EventBuilder;
import uulm.teamname.marvelous.gamelibrary.events.EventType;
import uulm.teamname.marvelous.gamelibrary.messages.client.RequestMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.EventMessage;
import uulm.teamname.marvelous.gamelibrary.requests.CharacterRequest;
import uulm.teamname.marvelous.gamelibrary.requests.Request;

class JSONTest {
    private final JSON json = new JSON(null);

    @Test
    void requestsParseByTypeAndACharacterRequestNeedsItsOrigin() {
        RequestMessage message = assertInstanceOf(RequestMessage.class, json.parse("{\"messageType\":\"REQUESTS\",\"messages\":["
                + "{\"type\":\"MoveRequest\",\"originEntity\":{\"type\":\"P2\",\"id\":3},\"targetField\":{\"x\":3,\"y\":4}},"
                + "{\"type\":\"EndRoundRequest\"}]}").orElseThrow());
        CharacterRequest move = assertInstanceOf(CharacterRequest.class, message.messages[0]);
        assertEquals(EntityType.P2, move.originEntity.type);
        assertEquals(4, move.targetField.y);
        // Exactly Request, not a subclass, for a type outside the character list.
        assertEquals(Request.class, message.messages[1].getClass());
        assertTrue(ValidationUtility.validate(message).isEmpty());

        // With the origin removed, validate reports it with the path through the message's array,
        // which the @Valid on messages makes possible.
        move.originEntity = null;
        assertEquals("messages[0].originEntity must not be null", ValidationUtility.validate(message).orElseThrow());
        // A type name outside both lists fails at parsing.
        assertTrue(json.parse("{\"messageType\":\"REQUESTS\",\"messages\":[{\"type\":\"Jump\"}]}").isEmpty());
    }

    @Test
    void eventsLeaveOutWhatTheirTypeDoesNotSet() {
        EventMessage message = new EventMessage();
        message.messages = new Event[] {
            new EventBuilder(EventType.WinEvent).withPlayerWon(2).buildGameEvent()};
        // Only type and playerWon are written; every field the builder left unset is omitted.
        assertEquals("{\"messageType\":\"EVENTS\",\"messages\":[{\"type\":\"WinEvent\",\"playerWon\":2}]}",
                json.stringify(message).orElseThrow());
    }

    @Test
    void aCharacterConfigNeedsTwelveCharactersForEachPlayer() {
        CharacterConfig config = JSON.parseCharacterConfig(new File("configs/characters.json")).orElseThrow();
        // Keeps the first 23 entries, one short of the 24 the config needs.
        config.characters = Arrays.copyOf(config.characters, 23);
        assertTrue(ValidationUtility.validate(config).orElseThrow().startsWith("characters size must be between 24"));
        // configs/none.json is expected to give an empty result rather than an exception.
        assertTrue(JSON.parseCharacterConfig(new File("configs/none.json")).isEmpty());
    }
}
