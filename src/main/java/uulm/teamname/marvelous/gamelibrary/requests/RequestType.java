/*
 * Request kinds; the first five go with a character, as Request's JSON type mapping reads them.
 */
package uulm.teamname.marvelous.gamelibrary.requests;

public enum RequestType {
    MoveRequest,
    MeleeAttackRequest,
    RangedAttackRequest,
    ExchangeInfinityStoneRequest,
    UseInfinityStoneRequest,
    EndRoundRequest,
    PauseStartRequest,
    PauseStopRequest,
    DisconnectRequest,
    Req
}
