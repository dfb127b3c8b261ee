/*
 * Holds one tutor's feedback on a recording. The clicks arrive as Base64 zipped JSON, and
 * getClicks decodes them once and caches them in clicks. splitPages then reads that cached field
 * with the book's sentences and builds one RecordOfPage per split. Because splitPages reads the
 * field directly, clicks must be filled first, by getClicks or by other means.
 */
package com.obviren.erc0127.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obviren.erc0127.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class RecordFeedback {

    @Getter
    @Setter
    Long localRecordFileId;

    @Getter
    @Setter
    Long id;

    @Getter
    @Setter
    Long recordFileId;

    @Getter
    @Setter
    String fileName;

    @Getter
    @Setter
    Long fileSize;

    @Getter
    @Setter
    Long datetime;

    @Getter
    @Setter
    int seconds;

    @Getter
    @Setter
    int line;

    @Getter
    @Setter
    int point;

    @Getter
    @Setter
    Long tutorId;

    @Getter
    @Setter
    String tutorName;

    @Getter
    @Setter
    String clicksJsonZip;

    List<RecordOfPageClick> clicks;

    /**
     * Decodes only while clicks is still null and clicksJsonZip is set. Later changes to
     * clicksJsonZip are not seen. If both fields are null, it returns null.
     */
    public List<RecordOfPageClick> getClicks() {

        if (clicks == null && clicksJsonZip != null) {
            ByteArrayInputStream inputStream = StringUtil.unzipBase64ZipString(this.clicksJsonZip);
            InputStreamReader reader = new InputStreamReader(inputStream);
            Gson gson = new Gson();
            clicks = gson.fromJson(reader, new TypeToken<List<RecordOfPageClick>>() {
            }.getType());
        }

        return clicks;
    }

    /**
     * Maps point values 1 to 10 to labels from Normal up to Excellent++. Any other value,
     * including 0, gives an empty string.
     */
    public String getPointString() {
        switch (point) {
            case 1:
                return "Normal";
            case 2:
                return "Good";
            case 3:
                return "Good+";
            case 4:
                return "Nice";
            case 5:
                return "Nice+";
            case 6:
                return "Great";
            case 7:
                return "Great+";
            case 8:
                return "Excellent";
            case 9:
                return "Excellent+";
            case 10:
                return "Excellent++";
            default:
                return "";
        }
    }

    /**
     * Each page runs from the previous split end up to pageSplits[k], and the last page runs to
     * the end of sentences. pageSplits[0] is never read: with splits [0, 3, 5] and 7 sentences,
     * the pages are [0,3), [3,5) and [5,7). An empty pageSplits gives no pages.
     */
    public List<RecordOfPage> splitPages(List<Sentence> sentences, List<Integer> pageSplits) {

        List<RecordOfPage> recordOfPages = new ArrayList<>();

        int splitPrev = 0;
        for (int split = 1; split <= pageSplits.size(); split++) {

            // 最終ページの終わりは文章の末尾
            int splitEnd = split < pageSplits.size() ? pageSplits.get(split) : sentences.size();

            List<RecordOfPageClick> clickWithinPage = new ArrayList<>();

            for (int i = 0; i < clicks.size(); i++) {
                RecordOfPageClick click = clicks.get(i);

                // Each click's sentenceIdx is overwritten with its position in clicks, so clicks
                // are assigned to pages by list order.
                click.setSentenceIdx(i);

                if (click.getSentenceIdx() >= splitPrev && click.getSentenceIdx() < splitEnd) {

                    // Numbered from 0 in the order the clicks are kept on this page.
                    click.setSentencePageIdx(clickWithinPage.size());
                    clickWithinPage.add(click);
                }
            }

            List<Sentence> sentencesWithinPage = sentences.subList(splitPrev, splitEnd);

            RecordOfPage recordOfPage = new RecordOfPage();
            recordOfPage.setClicks(clickWithinPage);
            recordOfPage.setSentences(sentencesWithinPage);

            recordOfPages.add(recordOfPage);

            splitPrev = splitEnd;
        }

        return recordOfPages;
    }
}
