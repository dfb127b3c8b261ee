/*
 * One click on a sentence, holding its whole-list and on-page sentence indexes, start and end
 * times, and optionally a recording file path.
 */
package com.obviren.erc0127.model;

import lombok.Getter;
import lombok.Setter;

public class RecordOfPageClick {

    @Getter
    @Setter
    long startMillis;

    @Getter
    @Setter
    long endMillis;

    @Getter
    @Setter
    int sentenceIdx;

    @Getter
    @Setter
    int sentencePageIdx;    // sentenceのページ内のindex

    @Getter
    @Setter
    String recordFile;

    public RecordOfPageClick(int sentenceIdx, int sentencePageIdx, long startMillis) {
        this.sentenceIdx = sentenceIdx;
        this.sentencePageIdx = sentencePageIdx;
        this.startMillis = startMillis;
    }

    public RecordOfPageClick(int sentenceIdx, int sentencePageIdx, long startMillis, String recordFile) {
        this.sentenceIdx = sentenceIdx;
        this.sentencePageIdx = sentencePageIdx;
        this.startMillis = startMillis;
        this.recordFile = recordFile;
    }

    /**
     * An open click has endMillis 0 by default, so a start of 1000 gives -1000.
     */
    public long getDuration() {
        return this.endMillis - this.startMillis;
    }
}
