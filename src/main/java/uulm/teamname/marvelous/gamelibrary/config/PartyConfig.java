package uulm.teamname.marvelous.gamelibrary.config;

import jakarta.validation.constraints.Positive;

/**
 * The match config: time limits in seconds.
 */
public class PartyConfig {
    @Positive
    public int maxRoundTime;
    @Positive
    public int maxResponseTime;
    @Positive
    public int maxGameTime;
}
