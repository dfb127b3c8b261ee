/*
 * Describes one paragraph as a range of sentence indexes, stored 1-based, along with start and end
 * times and two strings. It can be read from a Parcel in field order, or from JSON by
 * Deserializer, which reads only the zero-based start and end keys and adds 1. The range getters
 * convert back to zero-based.
 */
package com.obviren.erc0127.model;

import android.os.Parcel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class Paragraph {
    private int idx;
    private int startIdx;
    private int endIdx;
    private int startTime;
    private int endTime;
    private String startA;
    private String endA;

    public Paragraph() {

    }

    /**
     * Fields are read in declaration order; the writer must write them in the same order.
     */
    public Paragraph(Parcel in) {
        idx = in.readInt();
        startIdx = in.readInt();
        endIdx = in.readInt();
        startTime = in.readInt();
        endTime = in.readInt();
        startA = in.readString();
        endA = in.readString();
    }


    /**
     * Stored values are 1-based, so startIdx 3 returns 2.
     */
    public int getStartIdxFromZero() {
        return startIdx - 1;
    }

    public void setStartIdx(int startIdx) {
        this.startIdx = startIdx;
    }

    public int getEndIdxFromZero() {
        return endIdx - 1;
    }

    public void setEndIdx(int endIdx) {
        this.endIdx = endIdx;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getStartA() {
        return startA;
    }

    public void setStartA(String startA) {
        this.startA = startA;
    }

    public String getEndA() {
        return endA;
    }

    public void setEndA(String endA) {
        this.endA = endA;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    /**
     * {"startIdxZero":0,"endIdxZero":4} gives startIdx 1 and endIdx 5; times, idx and the strings
     * keep their defaults.
     */
    public static class Deserializer implements JsonDeserializer {
        @Override
        public Paragraph deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            Paragraph paragraph = new Paragraph();
            paragraph.setStartIdx(jsonObject.get("startIdxZero").getAsInt() + 1);
            paragraph.setEndIdx(jsonObject.get("endIdxZero").getAsInt() + 1);
            return paragraph;
        }
    }

    /**
     * Inclusive count: startIdx 1 and endIdx 5 give 5 sentences.
     */
    public int getSentenceCount(){
        return endIdx-startIdx+1;
    }


}
