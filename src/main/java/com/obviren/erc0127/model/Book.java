package com.obviren.erc0127.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A book as the book table keeps it. The server's book2 answer also carries the book's
 * sentences, dictionary words, basic forms and roles, so one download stores a whole book.
 */
@Getter
@Setter
public class Book {
    Long bookId;
    String mainTitle;
    String subTitle;
    int level;
    int line;
    String studyTypes;
    String desc;
    String media;
    int length;
    String image;
    int mediaSize;
    String youtube;
    String audioFileMale;
    String audioFileFemale;
    int audioSeconds;
    int videoSeconds;
    String show;
    String genre;

    List<Sentence> sentences;
    List<DicWord> dicWords;
    List<BasicForm> basicForms;
    List<Role> roles;

    public String getSimpleTitle() {
        return mainTitle != null ? mainTitle : subTitle;
    }

    /**
     * Song books show each sentence on a line of its own.
     */
    public boolean isPopsong() {
        return "popsong".equalsIgnoreCase(genre);
    }
}
