/*
 * Server message of type HELLO_CLIENT carrying the single flag runningGame; like the other
 * messages, its constructor sets its type.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class HelloClientMessage extends BasicMessage {
    public boolean runningGame;

    public HelloClientMessage() {
        messageType = MessageType.HELLO_CLIENT;
    }
}
