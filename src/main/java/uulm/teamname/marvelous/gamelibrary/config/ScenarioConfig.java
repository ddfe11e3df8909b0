package uulm.teamname.marvelous.gamelibrary.config;

import jakarta.validation.constraints.NotNull;

/**
 * The board, rows first: scenario[y][x].
 */
public class ScenarioConfig {
    @NotNull
    public FieldType[][] scenario;
}
