package uulm.teamname.marvelous.gamelibrary.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import uulm.teamname.marvelous.gamelibrary.Tuple;

/**
 * All characters that can be offered to the players. Two disjoint sets of 12 need at least 24.
 */
public class CharacterConfig {
    @NotNull
    @Size(min = 24)
    @Valid
    public CharacterProperties[] characters;

    public HashMap<Integer, CharacterProperties> getIDMap() {
        HashMap<Integer, CharacterProperties> map = new HashMap<>();
        for (CharacterProperties character : characters) {
            map.put(character.characterID, character);
        }
        return map;
    }

    /**
     * Picks 2 * size characters at random and splits them in two.
     */
    public Tuple<CharacterProperties[], CharacterProperties[]> getDisjointSetsOfPropertiesOfSize(int size) {
        List<CharacterProperties> shuffled = new ArrayList<>(Arrays.asList(characters));
        Collections.shuffle(shuffled);
        return Tuple.of(
                shuffled.subList(0, size).toArray(new CharacterProperties[0]),
                shuffled.subList(size, 2 * size).toArray(new CharacterProperties[0]));
    }
}
