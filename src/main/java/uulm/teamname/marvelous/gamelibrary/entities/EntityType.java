/*
 * The two players; an EntityID pairs one with a selection index.
 */
package uulm.teamname.marvelous.gamelibrary.entities;

public enum EntityType {
    P1,
    P2
}
