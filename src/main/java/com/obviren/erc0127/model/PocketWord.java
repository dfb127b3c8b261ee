/*
 * Represents a word the user saved, with its meaning, book, read count and an example sentence
 * stored as JSON text. getSampleSentence() parses that text into a Sentence on first use and
 * caches it, filling in a role and sid when they are missing. Equality and hashing use only the
 * word.
 */
package com.obviren.erc0127.model;

import com.google.gson.Gson;

import java.util.Objects;

public class PocketWord {
    int localId;
    Long serverId;
    String word;
    String meaning;
    String sentenceJson;
    Sentence sampleSentence;

    long datetime;
    long bookId;

    int readCount;

    public PocketWord() {

    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getSentenceJson() {
        return sentenceJson;
    }

    public void setSentenceJson(String sentenceJson) {
        this.sentenceJson = sentenceJson;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    /**
     * A missing role becomes the word and a missing sid becomes 0. A null or empty JSON string
     * leaves the cache null, so each later call checks again.
     */
    public Sentence getSampleSentence() {
        if (sampleSentence == null) {
            if (sentenceJson != null && sentenceJson.length() > 0) {
                sampleSentence = new Gson().fromJson(sentenceJson, Sentence.class);
                if(sampleSentence.getRole() == null){
                    sampleSentence.setRole(getWord());
                }
                if(sampleSentence.getSid() == null){
                    sampleSentence.setSid(0l);
                }
            } else {
                sampleSentence = null;
            }
        }
        return sampleSentence;
    }

    public void setSampleSentence(Sentence sampleSentence) {
        this.sampleSentence = sampleSentence;
    }

    /**
     * Serializes the cached object, not sentenceJson; if the sentence was never parsed or set, the
     * result is the text "null".
     */
    public String getSampleSentenceToJson() {
        return new Gson().toJson(sampleSentence);
    }

    /**
     * Readable text A and B on two lines, or "" when there is no sample sentence.
     */
    public String getSampleSentenceString() {
        Sentence sentence = getSampleSentence();
        if (sentence != null) {
            return String.format("%s\n%s", sentence.getReadableA(), sentence.getReadableB());
        }
        return "";
    }

    public DicWord toDicWord() {
        DicWord dicWord = new DicWord();
        dicWord.setWord(getWord());
        dicWord.setMeaning(getMeaning());
        return dicWord;
    }

    /**
     * Two entries with the same word are equal even across books, so a set keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PocketWord that = (PocketWord) o;
        return Objects.equals(word, that.getWord());
    }

    @Override
    public int hashCode() {
        return Objects.hash(word);
    }
}
