/*
 * Groups one user's per-book lists: study progress, scraps, saved words and record files, each
 * possibly null.
 */
package com.obviren.erc0127.model;

import java.util.List;

public class BookUserData {
    List<StudyInfo> studyInfos;
    List<UserScrap> scraps;
    List<PocketWord> pocketWords;
    List<RecordFile> recordFiles;

    /**
     * Each call first copies every StudyInfo's last sentence index into its current sentence
     * index, so a later setSentenceIdx is overwritten on the next read.
     */
    public List<StudyInfo> getStudyInfos() {
        if(studyInfos != null)
        for(StudyInfo studyInfo : studyInfos)
            studyInfo.setSentenceIdx(studyInfo.getLastSentenceIdx());
        return studyInfos;
    }

    public void setStudyInfos(List<StudyInfo> studyInfos) {
        this.studyInfos = studyInfos;
    }

    public List<UserScrap> getScraps() {
        return scraps;
    }

    public void setScraps(List<UserScrap> scraps) {
        this.scraps = scraps;
    }

    public List<PocketWord> getPocketWords() {
        return pocketWords;
    }

    public void setPocketWords(List<PocketWord> pocketWords) {
        this.pocketWords = pocketWords;
    }

    public List<RecordFile> getRecordFiles() {
        return recordFiles;
    }

    public void setRecordFiles(List<RecordFile> recordFiles) {
        this.recordFiles = recordFiles;
    }

    /**
     * Inner, non-static class, so an instance belongs to an enclosing BookUserData.
     */
    public class UserScrap{
        Long id;
        Long bookId;
        String note;
        long datetime;
        int scrapType;
        Long userId;
        int sentenceIdx;

        /**
         * The sentence carries only the index and the book id. sentenceIdx is zero-based, as
         * postScrap sends it, and a sentence's idx counts from 1.
         */
        public Sentence toSentence(){
            Sentence sentence = new Sentence();
            sentence.setIdx(sentenceIdx + 1);
            sentence.setBookId(bookId);
            return sentence;
        }
    }

}
