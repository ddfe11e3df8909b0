/*
 * Sent to each player of a lobby with gameID set to the lobby's name and the characters it may
 * choose from; LobbyTest expects twelve each, none shared.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.config.CharacterProperties;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class GameAssignmentMessage extends BasicMessage {
    public String gameID;
    public CharacterProperties[] characterSelection;

    public GameAssignmentMessage() {
        messageType = MessageType.GAME_ASSIGNMENT;
    }
}
