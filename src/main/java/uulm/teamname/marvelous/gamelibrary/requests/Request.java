/*
 * Base of every game request; its type field is both the request's kind and the JSON property
 * Jackson reads to pick the class, and EXISTING_PROPERTY with visible keeps that value on the
 * object read. Equality looks at class and type alone.
 */
package uulm.teamname.marvelous.gamelibrary.requests;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotNull;

/**
 * A request without a character: its type says it all. The five character requests are read
 * into {@link CharacterRequest}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true)
@JsonSubTypes({
        // Five type names map to CharacterRequest and the other five to Request itself; JSONTest
        // expects a name in neither list, such as Jump, to make parsing fail.
        @JsonSubTypes.Type(value = CharacterRequest.class, names = {"MoveRequest", "MeleeAttackRequest",
                "RangedAttackRequest", "ExchangeInfinityStoneRequest", "UseInfinityStoneRequest"}),
        @JsonSubTypes.Type(value = Request.class, names = {"EndRoundRequest", "PauseStartRequest",
                "PauseStopRequest", "DisconnectRequest", "Req"})
})
public class Request {
    @NotNull
    public RequestType type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return type == ((Request) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}
