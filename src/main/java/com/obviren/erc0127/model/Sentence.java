/*
 * Holds one sentence of a book: two texts a and b, plus start and duration timings in general,
 * male and female variants. It also stores the paragraph, role and video range. Identity rests
 * only on bookId and idx, so sentences with different text or timings are equal and hash alike
 * when those two match, which matters in sets and maps.
 */
package com.obviren.erc0127.model;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

public class Sentence {

    @Setter
    @Getter
    Long sid;

    @Setter
    @Getter
    Long bookId;

    String a;

    String b;

    @Getter
    @Setter
    long duration;

    @Getter
    @Setter
    long start;

    @Getter
    @Setter
    long durationMale;

    @Getter
    @Setter
    long startMale;

    @Getter
    @Setter
    long durationFemale;

    @Getter
    @Setter
    long startFemale;

    @Getter
    @Setter
    int pid;

    @Getter
    @Setter
    String role;

    @Getter
    @Setter
    String paragraph;

    @Getter
    @Setter
    int idx;

    @Getter
    @Setter
    int videoStart;

    @Getter
    @Setter
    int videoEnd;

    public Sentence() {
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getA() {
        return this.a;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getB() {
        // A null b reads as an empty string here, but getReadableB reads the field directly.
        if (null == this.b) {
            return getEmpty();
        } else {
            return this.b;
        }
    }

    /**
     * Shifts idx down by one; for example, idx 3 gives 2.
     */
    public int getIdxFromZero() {
        return this.idx - 1;
    }

    /**
     * 素材文。表で使わない記号文字を除く
     */
    public String getReadableA() {
        return this.a.replace("|", "").replace(";", "");
    }

    /**
     * Removes only ';', while getReadableA also removes '|'.
     */
    public String getReadableB() {
        return this.b.replace(";", "");
    }

    private String getEmpty() {
        return "";
    }

    @Override
    public String toString() {
        return "Sentence{bookId=" + bookId + ", sid=" + sid + ", idx=" + idx + ", a='" + a + "', b='" + b
                + "', duration=" + duration + ", start=" + start + ", durationMale=" + durationMale + ", startMale="
                + startMale + ", durationFemale=" + durationFemale + ", startFemale=" + startFemale + ", pid=" + pid
                + ", role='" + role + "', paragraph='" + paragraph + "', videoStart=" + videoStart + ", videoEnd="
                + videoEnd + "}";
    }

    // 同じ本の同じidxなら同じ文とみなす
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Sentence sentence = (Sentence) o;
        // bookId goes through Objects.equals, so two null bookIds count as the same book.
        return idx == sentence.getIdx() && Objects.equals(bookId, sentence.getBookId());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal sentences always share a hash
        // code.
        return Objects.hash(bookId, idx);
    }
}
