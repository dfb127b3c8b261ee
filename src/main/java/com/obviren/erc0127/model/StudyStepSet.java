/*
 * Holds one study course: descriptive fields, display flags and the ordered list of StudyStep
 * objects that make it up. Steps are appended with addStudyStep or replaced all at once with
 * setStudySteps. getStudyStepsJson turns the current list into a JSON array string by calling each
 * step's toJsonObject. The fields are package-private, so other classes in this package can read
 * and write them without the accessors.
 */
package com.obviren.erc0127.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StudyStepSet {
    int stepId;
    String stepInfo;
    String stepName;
    /**
     * Stored as given; nothing in this class parses it or derives it from studySteps.
     */
    String stepJson;
    int notifyDurationMillis;
    boolean isStudyContinuable, isStaticParagraph;
    boolean isPopsong, isVideoStudy, isFavorite;
    boolean isRepeat;
    /**
     * Null until setStudySteps or the first addStudyStep.
     */
    List<StudyStep> studySteps;
    String imageURL;
    boolean canBeScrapStudy;
    int paragraphCount;
    public int getStepId() {
        return stepId;
    }
    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public String getStepInfo() {
        return stepInfo;
    }
    public void setStepInfo(String stepInfo) {
        this.stepInfo = stepInfo;
    }

    public String getStepName() {
        return stepName;
    }
    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepJson() {
        return stepJson;
    }
    public void setStepJson(String stepJson) {
        this.stepJson = stepJson;
    }

    /**
     * Returns the value stored by setParagraphCount.
     */
    public int getParagraphSentenceCount() {
        return paragraphCount;
    }

    public void setParagraphCount(int paragraphCount) {
        this.paragraphCount = paragraphCount;
    }

    public List<StudyStep> getStudySteps() {
        return studySteps;
    }
    public void setStudySteps(List<StudyStep> studySteps) {
        this.studySteps = studySteps;
    }

    public int getNotifyDurationMillis() {
        return notifyDurationMillis;
    }
    public void setNotifyDurationMillis(int notifyDurationMillis) {
        this.notifyDurationMillis = notifyDurationMillis;
    }

    public boolean isStudyContinuable() {
        return isStudyContinuable;
    }
    public void setStudyContinuable(boolean studyContinuable) {
        isStudyContinuable = studyContinuable;
    }

    public boolean isStaticParagraph() {
        return isStaticParagraph;
    }

    public void setStaticParagraph(boolean staticParagraph) {
        isStaticParagraph = staticParagraph;
    }

    public boolean isPopsong() {
        return isPopsong;
    }

    public void setPopsong(boolean popsong) {
        isPopsong = popsong;
    }

    public boolean isVideoStudy() {
        return isVideoStudy;
    }

    public void setVideoStudy(boolean videoStudy) {
        isVideoStudy = videoStudy;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public boolean isCanBeScrapStudy() {
        return canBeScrapStudy;
    }

    public void setCanBeScrapStudy(boolean canBeScrapStudy) {
        this.canBeScrapStudy = canBeScrapStudy;
    }

    /**
     * Creates the list on first use and returns the same step it was given, so a caller can add a
     * step and keep configuring it in one expression.
     */
    public StudyStep addStudyStep(StudyStep subStep) {
        if(studySteps == null) {
            studySteps = new ArrayList<>();
        }
        studySteps.add(subStep);
        return subStep;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }

    /**
     * Serializes each step in order as a JSON object inside one array. A JSONException from any
     * step is logged, and the whole result becomes the empty string rather than a partial array.
     * The step list must be set first, because iterating a null studySteps throws
     * NullPointerException.
     */
    public String getStudyStepsJson() {
        JSONArray j = new JSONArray();
        try {
            for (StudyStep s : studySteps) {
                j.put(s.toJsonObject());
            }
        } catch (JSONException e) {
            Log.w("obviren", "json error", e);
            return "";
        }

        return j.toString();
    }
}
