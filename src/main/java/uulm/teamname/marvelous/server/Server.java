/*
 * Starts the game server from the command line. Arguments are parsed with JCommander and tinylog
 * logging is configured. The scenario, character and party JSON files are then read and checked,
 * and the process exits on the first failure. After that the configs are stored in static fields
 * and MarvelousServer listens on the chosen port. The static getters return null until main has
 * assigned the matching field, so other code can rely on them only after startup.
 */
package uulm.teamname.marvelous.server;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.tinylog.Logger;
import org.tinylog.configuration.Configuration;

import uulm.teamname.marvelous.gamelibrary.config.CharacterConfig;
import uulm.teamname.marvelous.gamelibrary.config.FieldType;
import uulm.teamname.marvelous.gamelibrary.config.PartyConfig;
import uulm.teamname.marvelous.gamelibrary.config.ScenarioConfig;
import uulm.teamname.marvelous.gamelibrary.json.JSON;
import uulm.teamname.marvelous.gamelibrary.json.ValidationUtility;
import uulm.teamname.marvelous.server.args.ServerArgs;
import uulm.teamname.marvelous.server.netconnector.MarvelousServer;

public class Server {

    /**
     * Written once by main, and only after all three config files have passed parsing and
     * validation.
     */
    private static PartyConfig partyConfig;
    private static ScenarioConfig scenarioConfig;
    private static CharacterConfig characterConfig;
  
    /**
     * Boxed from the int that ServerArgs returns. It is set before any config file is read.
     */
    private static Integer maxLobbies;

    /**
     * Null when no replay option was given, because ServerArgs leaves that field without a
     * default.
     */
    private static String folderPath;

    public Server() {
    }

    public static void main(String[] args) {
        var serverArgs = new ServerArgs();
        var jc = JCommander.newBuilder().addObject(serverArgs).build();
        try {
            jc.parse(args);
        } catch (ParameterException e) {
            Logger.error("Invalid parameters: {}", e.getMessage());
            System.exit(1);
            return;
        }
        // The help parameter is declared with help = true, so JCommander skips the required config
        // options when it is given. Because of that, help can be shown without naming any files.
        if (serverArgs.isHelp()) {
            jc.usage();
            System.exit(0);
            return;
        }

        maxLobbies = serverArgs.getMaxLobbies();
        folderPath = serverArgs.getFolderPath();

        // Both verbose mode and config checking force level 5 (trace), so every validation step is
        // logged.
        if (serverArgs.isVerbose() || serverArgs.isCheckConfig()) {
            setLogLevel(5);
        } else {
            setLogLevel(serverArgs.getLogLevel());
        }

        // Files are read in the order scenario, character, party. Each reader exits with status 1
        // on its first failure, so later files are not read.
        ScenarioConfig scenarioConfig = readScenarioConfig(serverArgs.getScenarioConfigFile());
        CharacterConfig characterConfig = readCharacterConfig(serverArgs.getCharacterConfigFile());
        PartyConfig partyConfig = readPartyConfig(serverArgs.getMatchConfigFile());

        // Status 0 is reached only after all three readers have returned, meaning every file
        // passed.
        if (serverArgs.isCheckConfig()) {
            Logger.info("Exiting as configuration file check is done");
            System.exit(0);
            return;
        }

        Logger.info("populating static Server variables with config objects");
        // The locals shadow the static fields, so these need the Server. prefix.
        Server.scenarioConfig = scenarioConfig;
        Server.characterConfig = characterConfig;
        Server.partyConfig = partyConfig;

        // A port-only InetSocketAddress uses the wildcard address, so the server listens on all
        // local interfaces.
        var inetAddress = new InetSocketAddress(
                serverArgs.getPort());

        Logger.trace("Inet address {} created", inetAddress);

        Logger.trace("Instantiating MarvelousServer...");

        var netConnector = new MarvelousServer(inetAddress);

        Logger.trace("Starting MarvelousServer...");

        netConnector.start();

        Logger.trace("End of Main reached. Exiting main thread.");
    }

    /**
     * Maps levels 0 to 5 onto tinylog names, and any other value falls back to "info" (for
     * example, 7 gives info). The console writer and the file writer at ./logs/server.log get the
     * same level.
     */
    private static void setLogLevel(int logLevel) {
        Map<String, String> map = new HashMap<>();
        Configuration.replace(map);

        String logLevelDescriptor =
                switch (logLevel) {
                case 0 -> "off";
                case 1 -> "error";
                case 2 -> "warn";
                case 3 -> "info";
                case 4 -> "debug";
                case 5 -> "trace";
                default -> "info";
            };

        map.put("writer1", "console");
        map.put("writer1.level", logLevelDescriptor);
        map.put("writer1.format", "[{thread}] {level}: {message}");

        map.put("writer2", "file");
        map.put("writer2.level", logLevelDescriptor);
        map.put("writer2.file", "./logs/server.log");

        Configuration.replace(map);

        Logger.info("Log level set to '{}'", logLevelDescriptor);
    }

    /**
     * Runs four checks in order: the file exists, it parses, ValidationUtility accepts it, and the
     * scenario has enough grass. Each failing check calls System.exit(1), which does not return,
     * so the later get() calls never meet an empty Optional.
     */
    private static ScenarioConfig readScenarioConfig(File source) {

        if (!source.exists()) {
            Logger.error("Scenario Configuration file not found. Exiting...");
            System.exit(1);
        }
        Optional<ScenarioConfig> configOptional = JSON.parseScenarioConfig(source);
        if (configOptional.isEmpty()) {
            Logger.error("Scenario Configuration couldn't be parsed. Exiting...");
            System.exit(1);
        }

        Logger.trace("Validating configuration file...");
        Optional<String> result = ValidationUtility.validate(configOptional.get());
        if (result.isPresent()) {
            Logger.error("Scenario Configuration vas invalid: {}", result.get());
            System.exit(1);
        }

        // scenario needs to have more than 18 grass fields
        int grassFields = 0;
        // Counts GRASS cells row by row and stops after the first row that brings the total above
        // 18. For example, rows with 10 and then 9 grass cells give 19 and end the loop.
        for (FieldType[] row: configOptional.get().scenario) {
            for (FieldType type: row) {
                if (type == FieldType.GRASS) grassFields++;
            }
            if (grassFields > 18) break;
        }
        // At least 19 grass fields are needed to pass. A scenario with exactly 18 is rejected.
        if (grassFields <= 18) {
            Logger.error("Scenario Configuration vas invalid: Only {} grass fields found, which is less than 18", grassFields);
            System.exit(1);
        }
        Logger.info("Scenario Config file loaded");

        return configOptional.get();
    }

    /**
     * Uses the same exists, parse and validate sequence as the scenario reader, but without the
     * grass check.
     */
    private static CharacterConfig readCharacterConfig(File source) {

        if (!source.exists()) {
            Logger.error("Character Configuration file not found. Exiting...");
            System.exit(1);
        }
        Optional<CharacterConfig> configOptional = JSON.parseCharacterConfig(source);
        if (configOptional.isEmpty()) {
            Logger.error("Character Configuration couldn't be parsed. Exiting...");
            System.exit(1);
        }

        Optional<String> result = ValidationUtility.validate(configOptional.get());
        if (result.isPresent()) {
            Logger.error("Character Configuration vas invalid: {}", result.get());
            System.exit(1);
        }
        Logger.info("Character Config file loaded");
        return configOptional.get();
    }

    /**
     * Uses the same exists, parse and validate sequence as the character reader, with exit status
     * 1 on each failure.
     */
    private static PartyConfig readPartyConfig(File source) {
        if (!source.exists()) {
            Logger.error("Party Configuration file not found. Exiting...");
            System.exit(1);
        }
        Optional<PartyConfig> configOptional = JSON.parsePartyConfig(source);
        if (configOptional.isEmpty()) {
            Logger.error("Party Configuration couldn't be parsed. Exiting...");
            System.exit(1);
        }

        Optional<String> result = ValidationUtility.validate(configOptional.get());
        if (result.isPresent()) {
            Logger.error("Party Configuration vas invalid: {}", result.get());
            System.exit(1);
        }
        Logger.info("Party Config file loaded");
        return configOptional.get();
    }

    /**
     * Retrieves the {@link PartyConfig} deserialized from Json.
     * 
     * @return specified PartyConfig
     */
    public static PartyConfig getPartyConfig() {
        return partyConfig;
    }

    /**
     * Retrieves the {@link ScenarioConfig} deserialized from Json.
     * 
     * @return specified ScenarioConfig
     */
    public static ScenarioConfig getScenarioConfig() {
        return scenarioConfig;
    }

    /**
     * Retrieves the {@link CharacterConfig} deserialized from Json.
     * 
     * @return specified CharacterConfig
     */
    public static CharacterConfig getCharacterConfig() {
        return characterConfig;
    }

    /**
     * Retrieves the maximum number of lobbies specified by args flag on startup.
     * 
     * @return specified maximum number of lobbies.
     */
    public static Integer getMaxLobbies() {
        // Null if called before main has parsed the arguments.
        return maxLobbies;
    }

    /**
     * Retrieves the folder for replay files specified by args flag on startup.
     *
     * @return the folder, or null if no replays are written
     */
    public static String getFolderPath() {
        return folderPath;
    }
}
