/*
 * Contract for a video player: load a video by id at a start position in ms, play, pause, seek,
 * play up to an end position, and report to a delegate through a Handler.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.os.Handler;

import com.obviren.erc0127.model.Sentence;

import java.util.List;

public interface IObvirenPlayer {
    void setSentences(List<Sentence> sentences);
    void setDelegate(IObvirenPlayerDelegate delegate, Handler handler);
    void loadVideo(Context context, String videoId, int playMs);
    void playResume();
    void pause(boolean manually);
    void seekTo(int ms);
    boolean isPlaying();
    void playUntilEndPos(int endPos);
    boolean isReady();
    void release();
}
