/*
 * Collects one page's sentences and the clicks made on it. A click counts as open while its
 * endMillis is 0 or less. Each closing step touches only the last click and leaves an already
 * ended one unchanged, so clicks at 1000 then 2500 give the first a 1500 ms span.
 */
package com.obviren.erc0127.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class RecordOfPage {

    @Getter
    @Setter
    long startMillis;

    @Getter
    long endMillis;

    @Setter
    @Getter
    List<Sentence> sentences = new ArrayList<>();

    @Getter
    @Setter
    List<RecordOfPageClick> clicks = new ArrayList<>();

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;

        if (clicks.size() > 0) {
            RecordOfPageClick currentClick = clicks.get(clicks.size() - 1);
            if (currentClick.getEndMillis() <= 0)
                currentClick.setEndMillis(endMillis);
        }
    }

    public void addSentence(Sentence sentence) {
        sentences.add(sentence);
    }

    public void addClick(int sentenceIdx, int sentencePageIdx, long startMillis) {

        if (clicks.size() > 0) {
            RecordOfPageClick currentClick = clicks.get(clicks.size() - 1);
            if (currentClick.getEndMillis() <= 0)
                currentClick.setEndMillis(startMillis);
        }

        clicks.add(new RecordOfPageClick(sentenceIdx, sentencePageIdx, startMillis));
    }

    /**
     * Returns true whenever any click exists, even one already closed. It returns false only for a
     * page with no clicks.
     */
    public boolean closeClick(long currentTime) {

        if (clicks.size() > 0) {
            RecordOfPageClick currentClick = clicks.get(clicks.size() - 1);
            if (currentClick.getEndMillis() <= 0)
                currentClick.setEndMillis(currentTime);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the three-argument addClick, this one does not close the previous click; it only
     * stores the file's absolute path.
     */
    public void addClick(int sentenceIdx, int sentencePageIdx, long startMillis, File file) {
        clicks.add(new RecordOfPageClick(sentenceIdx, sentencePageIdx, startMillis, file.getAbsolutePath()));
    }

}
