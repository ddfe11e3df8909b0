/*
 * Carries a batch of game requests; @Valid extends validation into each element, so a missing
 * origin is reported with its path, such as messages[0].originEntity.
 */
package uulm.teamname.marvelous.gamelibrary.messages.client;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import uulm.teamname.marvelous.gamelibrary.requests.Request;
import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class RequestMessage extends BasicMessage {
    @NotNull
    @Valid
    public Request[] messages;

    public RequestMessage() {
        messageType = MessageType.REQUESTS;
    }
}
