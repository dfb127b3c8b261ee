/*
 * Pairs a book id with its list of StudyStep entries, kept as the list that was passed in.
 */
package com.obviren.erc0127.model;

import java.util.List;

public class BookStudySet {
    Long bookId;
    List<StudyStep> studySteps;

    public BookStudySet(Long bookId, List<StudyStep> studySteps) {
        this.bookId = bookId;
        this.studySteps = studySteps;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public List<StudyStep> getStudySteps() {
        return studySteps;
    }

    public void setStudySteps(List<StudyStep> studySteps) {
        this.studySteps = studySteps;
    }
}
