/*
 * Ties each wire type name to the class its messages are read into. Every message class listed
 * here sets its own constant in its constructor, so a message's messageType and its class agree.
 * The first five constants belong to the client package, the next seven to the server package, and
 * ERROR to the shared ErrorMessage. A new message type needs its constant here and a BasicMessage
 * subclass whose constructor sets it.
 */
package uulm.teamname.marvelous.gamelibrary.messages;

import uulm.teamname.marvelous.gamelibrary.messages.client.CharacterSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.HelloServerMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.PlayerReadyMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.ReconnectMessage;
import uulm.teamname.marvelous.gamelibrary.messages.client.RequestMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.ConfirmSelectionMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.EventMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameAssignmentMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GameStructureMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GeneralAssignmentMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.GoodbyeClientMessage;
import uulm.teamname.marvelous.gamelibrary.messages.server.HelloClientMessage;

/**
 * The message types of the wire format, each with the class a message of that type is read into.
 */
public enum MessageType {
    HELLO_SERVER(HelloServerMessage.class),
    RECONNECT(ReconnectMessage.class),
    PLAYER_READY(PlayerReadyMessage.class),
    CHARACTER_SELECTION(CharacterSelectionMessage.class),
    REQUESTS(RequestMessage.class),
    HELLO_CLIENT(HelloClientMessage.class),
    GAME_ASSIGNMENT(GameAssignmentMessage.class),
    GENERAL_ASSIGNMENT(GeneralAssignmentMessage.class),
    CONFIRM_SELECTION(ConfirmSelectionMessage.class),
    GAME_STRUCTURE(GameStructureMessage.class),
    EVENTS(EventMessage.class),
    GOODBYE_CLIENT(GoodbyeClientMessage.class),
    ERROR(ErrorMessage.class);

    /**
     * Set once per constant and never null for the constants here; LobbyTest expects an unknown
     * type name such as NO_SUCH_TYPE to be answered with an ErrorMessage.
     */
    public final Class<? extends BasicMessage> messageClass;

    MessageType(Class<? extends BasicMessage> messageClass) {
        this.messageClass = messageClass;
    }
}
