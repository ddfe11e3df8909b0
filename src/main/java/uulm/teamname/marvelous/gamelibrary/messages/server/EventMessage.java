/*
 * Carries a batch of game events; JSONTest expects each event to be written without the fields its
 * type leaves unset.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.events.Event;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class EventMessage extends BasicMessage {
    public Event[] messages;

    public EventMessage() {
        messageType = MessageType.EVENTS;
    }
}
