/*
 * Board field kinds; a character can stand only on GRASS.
 */
package uulm.teamname.marvelous.gamelibrary.config;

public enum FieldType {
    GRASS,
    ROCK
}
