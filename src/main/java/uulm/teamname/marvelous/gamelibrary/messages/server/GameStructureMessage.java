/*
 * Describes a game to one receiver: assignment is the place that receiver holds, followed by both
 * players' names and characters and the match and scenario configs. LobbyTest expects it after a
 * spectator's assignment and after a reconnect, and as the first line of a replay, where it shows
 * assignment Spectator.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;
import uulm.teamname.marvelous.gamelibrary.config.PartyConfig;
import uulm.teamname.marvelous.gamelibrary.config.ScenarioConfig;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class GameStructureMessage extends BasicMessage {
    public ParticipantType assignment;
    public String playerOneName;
    public String playerTwoName;
    public CharacterProperties[] playerOneCharacters;
    public CharacterProperties[] playerTwoCharacters;
    public PartyConfig matchconfig;
    public ScenarioConfig scenarioconfig;

    public GameStructureMessage() {
        messageType = MessageType.GAME_STRUCTURE;
    }
}
