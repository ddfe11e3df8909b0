/*
 * Sent to a spectator and to a reconnecting client, with gameID set to the lobby's name.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class GeneralAssignmentMessage extends BasicMessage {
    public String gameID;

    public GeneralAssignmentMessage() {
        messageType = MessageType.GENERAL_ASSIGNMENT;
    }
}
