/*
 * Holds two values of possibly different types; CharacterConfig returns its two disjoint character
 * sets in one.
 */
package uulm.teamname.marvelous.gamelibrary;

/**
 * An immutable pair of two values.
 */
public class Tuple<X, Y> {
    public final X item1;
    public final Y item2;

    public Tuple(X item1, Y item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <X, Y> Tuple<X, Y> of(X item1, Y item2) {
        return new Tuple<>(item1, item2);
    }
}
