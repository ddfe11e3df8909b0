/*
 * Ack, Nack, then state, disconnect, timeout, pause and round events; the last five match the
 * character actions GameInstance applies.
 */
package uulm.teamname.marvelous.gamelibrary.events;

public enum EventType {
    Ack,
    Nack,
    GameStateEvent,
    DisconnectEvent,
    TimeoutWarningEvent,
    TimeoutEvent,
    WinEvent,
    PauseStartEvent,
    PauseStopEvent,
    RoundSetupEvent,
    TurnEvent,
    MoveEvent,
    MeleeAttackEvent,
    RangedAttackEvent,
    ExchangeInfinityStoneEvent,
    UseInfinityStoneEvent
}
