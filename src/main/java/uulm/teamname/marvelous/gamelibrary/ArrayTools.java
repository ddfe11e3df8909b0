package uulm.teamname.marvelous.gamelibrary;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayTools {
    /**
     * Copies the array into a new, modifiable list.
     */
    public static <T> ArrayList<T> toArrayList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
