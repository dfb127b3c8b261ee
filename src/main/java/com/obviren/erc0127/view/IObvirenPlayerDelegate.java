/*
 * Callbacks a player sends to its listener: readiness, reaching a play-until position, the current
 * sentence index, time checks in milliseconds, state changes using the nested enum, and errors.
 */
package com.obviren.erc0127.view;

public interface IObvirenPlayerDelegate {
    enum IObvirenPlayerState {
        kMTPlayerStateUnstarted,
        kMTPlayerStateEnded,
        kMTPlayerStatePlaying,
        kMTPlayerStatePaused,
        kMTPlayerStateBuffering,
        kMTPlayerStateUnknown
    }

    void onPlayerBecomeReady(IObvirenPlayer player);
    void onPlayerPlayUntil(IObvirenPlayer player, int milliseconds);
    void onPlayerSentenceIdx(int sentenceIdx);
    void onPlayerCheckTime(int milliseconds);
    void onPlayerChangeToState(IObvirenPlayer player, IObvirenPlayerState state);
    void onPlayerReceivedError(Error error);
}
