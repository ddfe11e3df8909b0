package uulm.teamname.marvelous.gamelibrary.entities;

import java.util.Objects;

import jakarta.validation.constraints.NotNull;

/**
 * A character on the board: the player it belongs to and its index (0 to 5) in that player's
 * selection.
 */
public class EntityID {
    @NotNull
    public EntityType type;
    public int id;

    public EntityID() {
    }

    public EntityID(EntityType type, int id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityID entityID = (EntityID) o;
        return id == entityID.id && type == entityID.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}
