package uulm.teamname.marvelous.server.lobbymanager;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.server.netconnector.Client;
import uulm.teamname.marvelous.server.netconnector.SUID;

/**
 * A participant combines the information of a {@link Client} with a {@link LobbyConnection}.
 * Participants can only be part of one lobby, but one client can only belong to one participant.
 */
public class Participant {
    /**
     * The underlying client
     */
    private Client client;

    /**
     * The ID of this Participant (equal to the client's ID)
     */
    public final SUID id;

    /**
     * The ID of the lobby this Participant is associated with
     */
    public final String lobby;

    /**
     * Assigned on joining, Selected after a valid selection, Playing once the lobby runs.
     */
    public ParticipantState state = ParticipantState.Assigned;

    /**
     * The participant's type. i.e character assignment
     */
    public final ParticipantType type;

    /**
     * Whether they are disconnected at the moment. (dead client)
     */
    public boolean disconnected = false;

    /**
     * Whether this participant is an AI.
     */
    public final boolean isAI;

    public Participant(Client client, String lobby, ParticipantType type, boolean ai) {
        this.client = client;
        this.id = client.getId();
        this.lobby = lobby;
        this.type = type;
        isAI = ai;
    }

    public void setClient(Client client) {
        this.client = client;
    }
    public Client getClient() {
        return client;
    }

    public boolean sendError(String error) {
        // Nothing is sent while disconnected, and the client is not touched.
        if (disconnected) {
            return false;
        }
        return client.sendError(error);
    }

    /**
     * Sends a message to the client
     *
     * @param message the message
     * @return if successful
     */
    public boolean sendMessage(BasicMessage message) {
        if (disconnected) {
            return false;
        }
        return client.sendMessage(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Participant other = (Participant)o;

        // Equality and the hash are by id only, so the participant stays equal to itself, and is
        // found in a set, after setClient swaps the client.
        return other.id.equals(id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }
}
