/*
 * Describes one recording of a book, holding its feedbacks and its pages of sentences and clicks.
 * splitPages joins the current pages and cuts them again at new split points, then replaces
 * recordOfPages and sets version to 1. getRecordOfPagesJson serialises whatever pages are held
 * when it is called, so after splitPages it emits the new layout.
 */
package com.obviren.erc0127.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class RecordFile {

    @Getter
    @Setter
    private long localId;

    @Getter
    @Setter
    Long id;

    @Getter
    @Setter
    Long bookId;

    @Getter
    @Setter
    String bookTitle;

    @Getter
    @Setter
    Long datetime;

    @Getter
    @Setter
    int seconds;

    @Getter
    @Setter
    String fileName;

    @Getter
    @Setter
    long fileSize;

    @Getter
    @Setter
    String jsonZip;

    @Getter
    @Setter
    String bookImage;

    @Getter
    @Setter
    String bookYoutube;

    @Getter
    @Setter
    int line;

    @Setter
    List<RecordFeedback> feedbacks;

    @Getter
    @Setter
    List<RecordOfPage> recordOfPages;

    @Getter
    @Setter
    Integer version;    // 1:splitPagesで分割済み

    public String getRecordOfPagesJson() {
        return new Gson().toJson(this.recordOfPages);
    }

    public List<RecordFeedback> getFeedbacks() {
        // Never returns null: an unset list comes back as Collections.emptyList(), which cannot be
        // added to.
        return null == this.feedbacks ? Collections.emptyList() : this.feedbacks;
    }

    public RecordFeedback getFeedback(Long id) {
        // Linear search that returns the first feedback whose id equals the given id. It returns
        // null when none matches or the list is unset.
        if (this.feedbacks != null) {
            for (RecordFeedback recordFeedback : this.feedbacks) {
                if (recordFeedback.getId().equals(id)) {
                    return recordFeedback;
                }
            }
        }
        return null;
    }

    /**
     * ページ区切りに合わせて、クリックと文章をページごとに分け直す
     */
    public List<RecordOfPage> splitPages(List<Integer> pageSplits) {

        List<RecordOfPage> result = new ArrayList<>();

        List<RecordOfPageClick> allclicks = new ArrayList<>();
        List<Sentence> allsentences = new ArrayList<>();

        // recordOfPages must be set. Pages are joined in order, so positions in allsentences count
        // across the whole recording.
        for (RecordOfPage recordOfPage : this.recordOfPages) {
            allclicks.addAll(recordOfPage.getClicks());
            allsentences.addAll(recordOfPage.getSentences());
        }

        int splitPrev = 0;
        for (int split = 1; split <= pageSplits.size(); split++) {
            // Same ranges as RecordFeedback.splitPages: the first page starts at 0, pageSplits[0]
            // is unused and the last page ends at the sentence count. For example, splits [0, 4]
            // over 6 sentences give [0,4) and [4,6).
            int splitEnd = split < pageSplits.size() ? pageSplits.get(split) : allsentences.size();

            List<RecordOfPageClick> clickWithinPage = new ArrayList<>();

            for (int i = 0; i < allclicks.size(); i++) {
                RecordOfPageClick click = allclicks.get(i);

                // The existing sentenceIdx is read as an index into the flattened sentences;
                // sentencePageIdx becomes the sentence's place on its new page.
                if (click.getSentenceIdx() >= splitPrev && click.getSentenceIdx() < splitEnd) {
                    click.setSentencePageIdx(click.getSentenceIdx() - splitPrev);
                    clickWithinPage.add(click);
                }
            }

            // subList gives a view backed by allsentences, so every new page shares that one list
            // rather than the old pages' lists.
            List<Sentence> sentencesWithinPage = allsentences.subList(splitPrev, splitEnd);

            RecordOfPage recordOfPage = new RecordOfPage();
            recordOfPage.setClicks(clickWithinPage);
            recordOfPage.setSentences(sentencesWithinPage);

            result.add(recordOfPage);

            splitPrev = splitEnd;
        }

        // Pages are replaced only after every range is built, and the click objects moved into
        // them are the same instances as before.
        this.recordOfPages = result;
        this.setVersion(1);

        return result;
    }

}
