package uulm.teamname.marvelous.gamelibrary.config;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

/**
 * The stats of one character as the character config gives them.
 */
public class CharacterProperties {
    public int characterID;
    @NotNull
    public String name;
    @Positive
    public int HP;
    @Positive
    public int MP;
    @Positive
    public int AP;
    @Positive
    public int meleeDamage;
    @Positive
    public int rangeCombatDamage;
    @Positive
    public int rangeCombatReach;
}
