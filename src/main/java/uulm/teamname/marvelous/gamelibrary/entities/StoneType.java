/*
 * One player's characters holding all six stones wins the game.
 */
package uulm.teamname.marvelous.gamelibrary.entities;

public enum StoneType {
    SpaceStone,
    MindStone,
    RealityStone,
    PowerStone,
    TimeStone,
    SoulStone
}
