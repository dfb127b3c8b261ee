/*
 * Describes one step of a study sequence: a StudyStepType plus playback and display settings
 * (volume, mute time, voice speed, voice flags, original and translation visibility, read
 * settings) and an optional nested list of sub-steps. Steps are built three ways: the new*
 * factories, fromJson with the per-type defaults of studyStepWithType, and fromJsonObject, which
 * reads back what toJsonObject writes. setType also resets volume, so any explicit setVolume must
 * come after it. Steps cross Android component boundaries as Parcelables, with nested sub-steps
 * written and read recursively through CREATOR. Several methods map the type or short name to
 * fixed labels or numeric codes.
 */
package com.obviren.erc0127.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyStep implements Parcelable {

    /**
     * Values of the short names that shortNameHumanReadableLong and studyTypeFromShortName compare
     * as literals, alongside "W", which has no constant here.
     */
    public static final String RAF = "Raf";
    public static final String RAL = "Ral";
    public static final String ROL = "Rol";
    public static final String RTR = "Rtr";

    private String shortName;
    /**
     * Set through setType, which also overwrites volume; writeToParcel and toJsonObject
     * dereference it, so it must be set before either runs.
     */
    private StudyStepType type;
    private float volume;   // 1.0 : 100%, 0.5: 50%,,
    /**
     * toString and getPrintName compare this with 2 to choose a label; the factories use 1.0 and
     * 500.0.
     */
    private float muteTimeFloat;
    private float voiceSpeedFloat;
    private boolean isFemaleVoice;
    private boolean isMaleVoice;
    /**
     * Whether the original text and the translation are shown; the factories take these as showEng
     * and showKor.
     */
    private boolean isShowOrg, isShowTrans;
    private int readViewSetting;
    private int readTransSetting;
    /**
     * Null until setSubStudySteps or the first addSubStep.
     */
    private List<StudyStep> subStudySteps;
    /**
     * Used by isFemaleVoice as a fallback when the female flag itself is false.
     */
    private boolean isWomanUserDefault;
    /**
     * Volume starts at full, but type stays null until setType is called.
     */
    public StudyStep() {
        volume = 1.0f;
    }

    /**
     * Both JSON readers and the Parcel constructor restore the type with valueOf on these constant
     * names, so renaming a constant stops stored JSON and parcels from reading back.
     */
    public enum StudyStepType {
        LISTEN, SPEAK, SPEAK_SMALL,
        Video, Sentence, Test,
        Read, Record, Sentence_VIDEO,
        Sentence_AUDIO, Sentence_MUTE, Sentence_READ,
        Sentence_WRITE, Sentence_RECORD,
        Ask_REVIEW, Ask_Continue,
        Finished, Finished_NOPLAY, Video_Review, ReviewVideo;
    }

    public StudyStep(StudyStepType t) {
        setType(t);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans carried as ints
     * where 1 means true. A null shortName comes back as the empty string because the writer
     * substitutes it. type is assigned directly rather than through setType, so the parcelled
     * volume is kept, and sub-steps are read recursively with CREATOR into a fresh list.
     */
    public StudyStep(Parcel in) {
        this.readViewSetting = in.readInt();
        this.readTransSetting = in.readInt();
        this.volume = in.readFloat();
        this.muteTimeFloat = in.readFloat();
        this.voiceSpeedFloat = in.readFloat();
        this.isWomanUserDefault = in.readInt() == 1;
        this.isShowTrans = in.readInt() == 1;
        this.isShowOrg = in.readInt() == 1;
        this.isMaleVoice = in.readInt() == 1;
        this.isFemaleVoice = in.readInt() == 1;
        this.shortName = in.readString();
        this.type = StudyStepType.valueOf(in.readString());
        this.subStudySteps = new ArrayList<>();
        in.readTypedList(this.subStudySteps, CREATOR);

    }

    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel data carries no field names, so any field added or reordered here must be mirrored in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.readViewSetting);
        dest.writeInt(this.readTransSetting);
        dest.writeFloat(this.volume);
        dest.writeFloat(this.muteTimeFloat);
        dest.writeFloat(this.voiceSpeedFloat);
        dest.writeInt(this.isWomanUserDefault ? 1 : 0);
        dest.writeInt(this.isShowTrans ? 1 : 0);
        dest.writeInt(this.isShowOrg ? 1 : 0);
        dest.writeInt(this.isMaleVoice ? 1 : 0);
        dest.writeInt(this.isFemaleVoice ? 1 : 0);
        dest.writeString(this.shortName == null ? "" : this.shortName);
        // Written as the enum constant name so StudyStepType.valueOf can read it back.
        dest.writeString(this.type.toString());
        dest.writeTypedList(subStudySteps);
    }

    /**
     * Serves both top-level steps and the nested sub-steps handled by writeTypedList and
     * readTypedList.
     */
    public static final Creator<StudyStep> CREATOR = new Creator<StudyStep>() {
        @Override
        public StudyStep createFromParcel(Parcel source) {
            return new StudyStep(source);
        }

        @Override
        public StudyStep[] newArray(int size) {
            return new StudyStep[size];
        }
    };

    /**
     * Builds a step from the per-type defaults of studyStepWithType, then overrides only the keys
     * present under keyValue. type and keyValue are required: a missing one makes getString or
     * getJSONObject throw JSONException, and an unknown type name makes valueOf throw
     * IllegalArgumentException. shortName falls back to the empty string. Sub-steps are parsed
     * recursively, so each nested object needs the same keys.
     */
    public static StudyStep fromJson(JSONObject jobj) throws JSONException {
        String jsonStepName = jobj.getString("type");
        String shortName = jobj.optString("shortName");
        StudyStep step = studyStepWithType(StudyStepType.valueOf(jsonStepName));
        step.setShortName(shortName);

        JSONObject jobjKey = jobj.getJSONObject("keyValue");
        if(jobjKey.has("showTrans")) step.setIsShowTrans(jobjKey.getBoolean("showTrans"));
        if(jobjKey.has("showOrg")) step.setIsShowOrg(jobjKey.getBoolean("showOrg"));
        if(jobjKey.has("readViewSetting")) step.setReadViewSetting(jobjKey.getInt("readViewSetting"));
        if(jobjKey.has("readTransSetting")) step.setReadTransSetting(jobjKey.getInt("readTransSetting"));
        if(jobjKey.has("muteTimeFloat")) step.setMuteTimeFloat((float)jobjKey.getDouble("muteTimeFloat"));

        if(jobj.has("subSteps")) {
            //are there substep?
            JSONArray jSubSteps = jobj.getJSONArray("subSteps");
            List<StudyStep> subs = new ArrayList<>();
            for(int i = 0; i < jSubSteps.length(); i++) {
                subs.add(StudyStep.fromJson( jSubSteps.getJSONObject(i) ));
            }
            step.setSubStudySteps(subs);
        }
        return step;
    }

    /**
     * Applies per-type defaults. setVolume(1.0f) runs after setType and replaces the 0 that
     * setType gives Sentence_READ, so a Sentence_READ step from here has volume 1.0. Only the
     * Sentence_MUTE branch sets volume back to 0 and its mute time to 1.0.
     */
    private static StudyStep studyStepWithType(StudyStepType type) {
        StudyStep s = new StudyStep();
        s.setType(type);
        s.setVoiceSpeedFloat(1.0f);
        s.setVolume(1.0f);
        if(type == StudyStepType.Video) {
            s.setIsShowTrans(true);
        }
        else if (type == StudyStepType.Sentence) {

        }
        else if (type == StudyStepType.Read) {
            s.setReadViewSetting(1);
            s.setReadTransSetting(1);
        }
        else if (type == StudyStepType.Sentence_VIDEO) {
            s.setIsShowTrans(true);
            s.setIsShowOrg(true);
        }
        else if (type == StudyStepType.Sentence_AUDIO) {
            s.setIsShowTrans(true);
            s.setIsShowOrg(true);
        }
        else if (type == StudyStepType.Sentence_MUTE) {
            s.setVolume(0f);
            s.setIsShowTrans(true);
            s.setIsShowOrg(true);
            s.setMuteTimeFloat(1.0f);
        }
        return s;
    }

    /**
     * Reads the keys toJsonObject writes. Missing booleans default to false, voiceSpeedFloat to
     * 1.0 and muteTimeFloat to 0.0, and volume comes only from setType. A missing type yields the
     * empty string, which valueOf rejects with IllegalArgumentException. An absent or empty
     * subSteps array leaves the sub-step list null rather than empty.
     */
    public static StudyStep fromJsonObject(JSONObject step) {
        StudyStep s = new StudyStep();
        String stepType = step.optString("type");
        s.setType(StudyStepType.valueOf(stepType));
        s.setIsShowTrans(step.optBoolean("isShowTrans", false));
        s.setIsShowOrg(step.optBoolean("isShowOrg", false));
        s.setVoiceSpeedFloat((float) step.optDouble("voiceSpeedFloat", 1.0));
        s.setMuteTimeFloat((float) step.optDouble("muteTimeFloat", 0.0));
        JSONArray a = step.optJSONArray("subSteps");
        if(a != null && a.length() > 0) {
            List<StudyStep> subSteps = new ArrayList<>();
            // The list is attached before it is filled, so the step holds the same list the loop
            // adds to.
            s.setSubStudySteps(subSteps);
            for(int i = 0; i < a.length(); i++) {
                subSteps.add(StudyStep.fromJsonObject(a.optJSONObject(i)));
            }
        }
        return s;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setIsShowTrans(boolean isShowTrans) {
        this.isShowTrans = isShowTrans;
    }

    public boolean getIsShowTrans() {
        return isShowTrans;
    }

    public void setIsShowOrg(boolean isShowOrg) {
        this.isShowOrg = isShowOrg;
    }

    public boolean getIsShowOrg() {
        return isShowOrg;
    }

    public void setReadViewSetting(int readViewSetting) {
        this.readViewSetting = readViewSetting;
    }

    public int getReadViewSetting() {
        return readViewSetting;
    }

    public void setReadTransSetting(int readTransSetting) {
        this.readTransSetting = readTransSetting;
    }

    public int getReadTransSetting() {
        return readTransSetting;
    }

    public void setMuteTimeFloat(float muteTimeFloat) {
        this.muteTimeFloat = muteTimeFloat;
    }

    /**
     * Widens the stored float to double, and toJsonObject writes that double.
     */
    public double getMuteTimeFloat() {
        return muteTimeFloat;
    }

    public void setSubStudySteps(List<StudyStep> subStudySteps) {
        this.subStudySteps = subStudySteps;
    }

    public List<StudyStep> getSubStudySteps() {
        return subStudySteps;
    }

    /**
     * Resets volume on every call: 0 for Sentence_MUTE and Sentence_READ, 1.0 for every other
     * type, discarding any earlier setVolume.
     */
    public void setType(StudyStepType type) {
        this.type = type;
        this.volume = 1.0f;
        if(type == StudyStepType.Sentence_MUTE || type == StudyStepType.Sentence_READ) this.volume = 0f;
    }

    public StudyStepType getType() {
        return type;
    }

    public void setVoiceSpeedFloat(float voiceSpeedFloat) {
        this.voiceSpeedFloat = voiceSpeedFloat;
    }

    public float getVoiceSpeedFloat() {
        return voiceSpeedFloat;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Compares the short name with "W" and the values of the RTR, RAF, RAL and ROL constants and
     * returns a fixed label, or a fallback label for any other name; a null short name throws
     * NullPointerException from equals.
     */
    public String shortNameHumanReadableLong() {
        if (getShortName().equals("W"))
            return "영상 보기";
        if (getShortName().equals("Rtr"))
            return "직듣따하기";
        if (getShortName().equals("Raf"))
            return "자동 읽기";
        if (getShortName().equals("Ral"))
            return "쉐도잉하기";
        if (getShortName().equals("Rol"))
            return "낭독하기";

        return "기타";
    }

    /**
     * Maps the short name to an index from 0 to 4 (W, Rtr, Raf, Ral, Rol), then maps that index to
     * the returned code. For example "Ral" gives index 3 and returns 6, while any other name keeps
     * index -1 and returns 5. Raf and Rol both return 1. A null short name makes the String switch
     * throw NullPointerException.
     */
    public int studyTypeFromShortName() {
        int studyType = -1;

        switch (getShortName()) {
            case "W":
                studyType = 0;
                break;
            case "Rtr":
                studyType = 1;
                break;
            case "Raf":
                studyType = 2;
                break;
            case "Ral":
                studyType = 3;
                break;
            case "Rol":
                studyType = 4;
                break;
        }
        switch (studyType) {
            case 4:
                return 1;
            case 1:
                return 0;
            case 0:
                return 4;
            case 2:
                return 1;
            case 3:
                return 6;
            default:
                return 5;
        }

    }


    /**
     * The new* factories go through the type constructor, so setType has already set volume before
     * the flags are applied; showEng sets the original-text flag and showKor the translation flag.
     */
    public static StudyStep newVideo(boolean showEng, boolean showKor) {
        StudyStep s = new StudyStep(StudyStepType.Video);
        s.setIsShowOrg(showEng);
        s.setIsShowTrans(showKor);
        return s;
    }

    public static StudyStep newSentence() {
        return new StudyStep(StudyStepType.Sentence);
    }

    /**
     * A mute time of 1.0 keeps this step at or below the threshold of 2 used by toString and
     * getPrintName.
     */
    public static StudyStep newSentenceMute(boolean showEng, boolean showKor) {
        StudyStep s = new StudyStep(StudyStepType.Sentence_MUTE);
        s.setIsShowOrg(showEng);
        s.setIsShowTrans(showKor);
        s.setMuteTimeFloat(1.0f);
        s.setVolume(0.0f);
        return s;
    }

    /**
     * A mute time of 500 is above that threshold, so this step gets the other Sentence_MUTE label.
     */
    public static StudyStep newSentenceMute500(boolean showEng, boolean showKor) {
        StudyStep s = new StudyStep(StudyStepType.Sentence_MUTE);
        s.setIsShowOrg(showEng);
        s.setIsShowTrans(showKor);
        s.setMuteTimeFloat(500.0f);
        s.setVolume(0.0f);
        return s;
    }

    public static StudyStep newSentenceAudio(boolean showEng, boolean showKor) {
        StudyStep s = new StudyStep(StudyStepType.Sentence_AUDIO);
        s.setIsShowOrg(showEng);
        s.setIsShowTrans(showKor);
        s.setVoiceSpeedFloat(1.0f);
        return s;
    }

    public static StudyStep newSentenceVideo(boolean showEng, boolean showKor) {
        StudyStep s = new StudyStep(StudyStepType.Sentence_VIDEO);
        s.setIsShowOrg(showEng);
        s.setIsShowTrans(showKor);
        return s;
    }

    /**
     * Volume is 0 here because setType zeroes it for Sentence_READ.
     */
    public static StudyStep newSentenceRead(boolean showEng, boolean showKor) {
        StudyStep s = new StudyStep(StudyStepType.Sentence_READ);
        s.setIsShowOrg(showEng);
        s.setIsShowTrans(showKor);
        return s;
    }

    public static StudyStep newStudyStepFinished() {
        return new StudyStep(StudyStepType.Finished);
    }

    /**
     * Creates the list on first use, so this also works while the list is still null.
     */
    public void addSubStep(StudyStep subStep) {
        if (subStudySteps == null) {
            subStudySteps = new ArrayList<>();
        }
        subStudySteps.add(subStep);
    }

    public boolean isSentenceStep() {
        return getType() == StudyStepType.Sentence;
    }

    /**
     * False both for a null list and for an empty one.
     */
    public boolean hasSubStep() {
        return subStudySteps != null && subStudySteps.size() > 0;
    }

    /**
     * Returns a label per type, or the empty string for types without one. Sentence_MUTE picks one
     * of two labels by mute time, so newSentenceMute (1.0) and newSentenceMute500 (500) get
     * different labels.
     */
    @Override
    public String toString() {
        if (getType() == StudyStepType.Video) {
            return "영상보기";
        } else if (getType() == StudyStepType.Record) {
            return "녹음하기";
        } else if (getType() == StudyStepType.Read) {
            return "문장 읽기";
        } else if (getType() == StudyStepType.Sentence_AUDIO) {
            return "성우 발음 듣기";
        } else if (getType() == StudyStepType.Sentence_VIDEO) {
            return "영상 보기";
        } else if (getType() == StudyStepType.Sentence_WRITE) {
            return "문장 받아쓰기";
        } else if (getType() == StudyStepType.Sentence_MUTE) {
            if (getMuteTimeFloat() <= 2) {
                return "발음 따라하기";
            } else {
                return "0.5초 여유시간";
            }
        } else if (getType() == StudyStepType.Sentence_READ) {
            return "직역 읽기";
        } else if (getType() == StudyStepType.Sentence_RECORD) {
            return "녹음하기";
        } else {
            return "";
		}
	}

    /**
     * Same mapping as shortNameHumanReadableLong, but reads the field directly instead of through
     * getShortName.
     */
    public String getShortNameHumanReadableLong() {
        if (shortName.equals("W"))
            return "영상 보기";
        if (shortName.equals("Rtr"))
            return "직듣따하기";
        if (shortName.equals("Raf"))
            return "자동 읽기";
        if (shortName.equals("Ral"))
            return "쉐도잉하기";
        if (shortName.equals("Rol"))
            return "낭독하기";

        return "기타";
    }

    /**
     * Returns shorter labels for the Sentence_* types only, with the same mute-time threshold of 2
     * as toString. Every other type, including Video and Read, yields the empty string.
     */
    public String getPrintName() {
        switch (getType()) {
            case Sentence_AUDIO -> {
                return "성우듣기";
            }
            case Sentence_VIDEO -> {
                return "영상보기";
            }
            case Sentence_WRITE -> {
                return "받아쓰기";
            }
            case Sentence_MUTE -> {
                if (getMuteTimeFloat() <= 2) {
                    return "따라하기";
                } else {
                    return "0.5초";
                }
            }
            case Sentence_READ -> {
                return "직역읽기";
            }
            case Sentence_RECORD -> {
                return "녹음하기";
            }
            default -> {
            }
        }
        return "";
    }

    public boolean isWomanUserDefault() {
        return isWomanUserDefault;
    }

    public void setWomanUserDefault(boolean isWomanUserDefault) {
        this.isWomanUserDefault = isWomanUserDefault;
    }

    /**
     * Returns the stored flag without the fallbacks that isMaleVoice and isFemaleVoice apply;
     * toJsonObject writes these raw values.
     */
    public boolean isFemaleVoiceNative() {
        return isFemaleVoice;
    }

    public boolean isMaleVoiceNative() {
        return isMaleVoice;
    }

    /**
     * True when the male flag is set or when isFemaleVoice() is false. With all three voice flags
     * false this returns true, and with both the male and female flags set both methods return
     * true.
     */
    public boolean isMaleVoice() {
        if(isMaleVoice) return true;
        if(!isFemaleVoice()) return true;   //if it is not femalevoice then be male
        return false;
    }

    /**
     * Either the female flag or the user default makes the step female-voiced.
     */
    public boolean isFemaleVoice() {
        return isFemaleVoice || isWomanUserDefault;
    }

    /**
     * Writes type by constant name, plus the flags and numbers that fromJsonObject reads back.
     * Volume is not written, because the reader rederives it through setType. subSteps is written
     * whenever the list is non-null, even when it is empty, and each sub-step is serialized
     * recursively.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("type", getType().name());
        j.put("isShowTrans", getIsShowTrans());
        j.put("isShowOrg", getIsShowOrg());
        j.put("voiceSpeedFloat", getVoiceSpeedFloat());
        j.put("isFemaleVoice", isFemaleVoiceNative());
        j.put("isMaleVoice", isMaleVoiceNative());
        j.put("muteTimeFloat", getMuteTimeFloat());
        if(subStudySteps != null) {
            JSONArray jSubs = new JSONArray();
            for(StudyStep subStep : subStudySteps) {
                jSubs.put(subStep.toJsonObject());
            }
            j.put("subSteps", jSubs);

        }
        return j;
    }

    /**
     * Both Finished and Finished_NOPLAY count as finished.
     */
    public boolean isFinished() {
        return type == StudyStepType.Finished || type == StudyStepType.Finished_NOPLAY;
    }
}
