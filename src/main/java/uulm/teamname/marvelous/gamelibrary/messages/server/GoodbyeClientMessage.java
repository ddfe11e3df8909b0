/*
 * Ends a client's stay with a text; LobbyTest expects the socket closed soon after it when a join
 * is refused.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class GoodbyeClientMessage extends BasicMessage {
    public String message;

    public GoodbyeClientMessage() {
        messageType = MessageType.GOODBYE_CLIENT;
    }
}
