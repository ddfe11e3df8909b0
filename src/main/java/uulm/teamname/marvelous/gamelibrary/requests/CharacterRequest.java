/*
 * Adds to a request the acting character and an optional target character, field and stone. Only
 * originEntity must be non-null, and @Valid carries validation into it. equals builds on
 * Request.equals, which checks class and type first, and hashCode covers the same five values, so
 * equal requests hash alike.
 */
package uulm.teamname.marvelous.gamelibrary.requests;

import java.util.Objects;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import uulm.teamname.marvelous.gamelibrary.Position;
import uulm.teamname.marvelous.gamelibrary.entities.EntityID;
import uulm.teamname.marvelous.gamelibrary.entities.StoneType;

/**
 * A request made by the character originEntity; which of the other fields count depends on the
 * type.
 */
public class CharacterRequest extends Request {
    @NotNull
    @Valid
    public EntityID originEntity;
    public EntityID targetEntity;
    public Position targetField;
    public StoneType stoneType;

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        CharacterRequest that = (CharacterRequest) o;
        return Objects.equals(originEntity, that.originEntity) && Objects.equals(targetEntity, that.targetEntity)
                && Objects.equals(targetField, that.targetField) && stoneType == that.stoneType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, originEntity, targetEntity, targetField, stoneType);
    }
}
