/*
 * Plain holder of study progress in a book: step, sentence index, time, free-form data and last
 * sentence index.
 */
package com.obviren.erc0127.model;

import lombok.Getter;
import lombok.Setter;

public class StudyInfo {
    @Getter
    @Setter
    long bookId;
    @Getter
    @Setter
    String step;
    @Getter
    @Setter
    long sentenceIdx;
    @Getter
    @Setter
    long time;
    @Getter
    @Setter
    String data;

    @Getter
    @Setter
    int lastSentenceIdx;
}
