package uulm.teamname.marvelous.gamelibrary.json;

import java.io.File;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import uulm.teamname.marvelous.gamelibrary.config.CharacterConfig;
import uulm.teamname.marvelous.gamelibrary.config.PartyConfig;
import uulm.teamname.marvelous.gamelibrary.config.ScenarioConfig;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

/**
 * Reads and writes the messages of the wire format and reads the config files. Every method
 * returns an empty Optional instead of throwing.
 */
public class JSON {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Messages carry characters by their full properties, so the character config is not needed
     * to read or write them.
     */
    public JSON(CharacterConfig characterConfig) {
    }

    /**
     * Reads a message into the class that its messageType names.
     */
    public Optional<BasicMessage> parse(String input) {
        try {
            JsonNode node = mapper.readTree(input);
            MessageType type = MessageType.valueOf(node.get("messageType").asText());
            return Optional.of(mapper.treeToValue(node, type.messageClass));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Optional<String> stringify(BasicMessage message) {
        try {
            return Optional.of(mapper.writeValueAsString(message));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static Optional<CharacterConfig> parseCharacterConfig(File source) {
        return parseFile(source, CharacterConfig.class);
    }

    public static Optional<PartyConfig> parsePartyConfig(File source) {
        return parseFile(source, PartyConfig.class);
    }

    public static Optional<ScenarioConfig> parseScenarioConfig(File source) {
        return parseFile(source, ScenarioConfig.class);
    }

    private static <T> Optional<T> parseFile(File source, Class<T> type) {
        try {
            return Optional.ofNullable(mapper.readValue(source, type));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
