/*
 * Keeps the cursor of a study session, which is the current study step, sub-step, paragraph and
 * sentence, and moves it forward or back as playback ends or the user clicks. Each move is
 * reported to an observer held by weak reference, and every navigation method calls observer.get()
 * without a null check. Callers must therefore call setSentences, then loadData, then
 * setCurSentenceIdxObserver, before initViewData or any move. Two override fields, tempStudyStep
 * and tempParagraph, take precedence over the indexed lists; they carry the Ask_Continue and
 * finished states.
 */
package com.obviren.erc0127.manager;

import com.obviren.erc0127.model.Paragraph;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStep.StudyStepType;
import com.obviren.erc0127.model.StudyStepSet;
import com.obviren.erc0127.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MTYObvirenStudyDataSource {
	public static final int NOTICIATION_DURATION_MILLIS = 300000;
	private int curSentenceIdx; // from zero
	private int curParagraphIdx; // from zero
	/**
	 * Can equal studySteps.size() once nextParagraph finishes the session; getCurStudyStep then
	 * depends on tempStudyStep being set.
	 */
	private int curStudyStepIdx; // from zero
	private int curSubStudyStepIdx; // from zero
	private StudyStepSet studyStepSet;
	private List<Sentence> sentences;
	private List<Paragraph> paragraphs;
	private List<StudyStep> studySteps;

	private long tempCurrentMillis;
	/**
	 * When non-null, getCurParagraph returns it instead of the indexed paragraph; the reset paths
	 * clear it.
	 */
	private Paragraph tempParagraph;
	/**
	 * When non-null, getCurStudyStep returns it. nextParagraph sets it to an Ask_Continue or
	 * finished step, and reset, jumpToSentenceIdx and setStateStudyOneMoreTime clear it.
	 */
	private StudyStep tempStudyStep;
	/**
	 * The weak reference keeps this source from holding the observer alive. The observer must
	 * still be reachable during navigation, because get() is dereferenced directly.
	 */
	private WeakReference<ObvirenStudyDataSourceObserver> observer;
	private boolean looping;
	private boolean isScrap;
	private Sentence curSentence;

	/**
	 * Set by the constructor, so getCurDataSource returns the most recently constructed source.
	 */
	private static MTYObvirenStudyDataSource instance;
	
	public static MTYObvirenStudyDataSource getCurDataSource() {
    return instance;
  }
	
	public MTYObvirenStudyDataSource() {
	  instance = this;
  }

	/**
	 * setSentences must come first with at least one sentence, because makeMockParagraph reads
	 * sentences.get(0). arrIndex is stored directly: it neither notifies the observer nor updates
	 * the cached curSentence.
	 */
	public void loadData(int arrIndex, StudyStepSet studyStepSet, boolean isWomanDefault) {
		this.studyStepSet = studyStepSet;
		List<StudyStep> steps = studyStepSet.getStudySteps();
		loadVoiceType(isWomanDefault, steps);
		paragraphs = new ArrayList<Paragraph>();

		// Concatenate sentences to show only one paragraph
		paragraphs.add(makeMockParagraph());

		curParagraphIdx = 0;
		this.curSentenceIdx = arrIndex;

		tempCurrentMillis = System.currentTimeMillis();

		studySteps = steps;
	}

	/**
	 * Builds one paragraph that covers every sentence, with start index 1 and end index
	 * sentences.size(). Its start and end times come from parsing the first and last sentences'
	 * paragraph strings with StringUtil.getMillis2. When those strings are null or empty, the
	 * sentences' video start and end are used instead.
	 */
	private Paragraph makeMockParagraph() {
		Paragraph paragraph = new Paragraph();
		paragraph.setIdx(0);
		paragraph.setStartIdx(1);
		paragraph.setEndIdx(sentences.size());
		if (sentences.get(0).getParagraph() != null && sentences.get(0).getParagraph().length() > 0)
			paragraph.setStartTime(StringUtil.getMillis2(sentences.get(0).getParagraph(), 0));
		else
			paragraph.setStartTime(sentences.get(0).getVideoStart());
		if (sentences.get(sentences.size() - 1).getParagraph() != null && sentences.get(sentences.size() - 1).getParagraph().length() > 0)
			paragraph.setEndTime(StringUtil.getMillis2(sentences.get(sentences.size() - 1).getParagraph(), 0));
		else
			paragraph.setEndTime(sentences.get(sentences.size() - 1).getVideoEnd());

		return paragraph;
	}

	/**
	 * Announces the current step first; validateDataSource may then advance the cursor if an index
	 * is negative.
	 */
	public void initViewData() {
		observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
		validateDataSource();
	}

	/**
	 * Sub-steps of sentence steps that use neither native voice take on the user's default voice
	 * gender.
	 */
	public void loadVoiceType(boolean isWomanDefault, List<StudyStep> steps) {
		for (StudyStep studyStep : steps) {
			if (studyStep.isSentenceStep() && studyStep.hasSubStep()) {
				for (StudyStep subStudyStep : studyStep.getSubStudySteps()) {
					if (!(subStudyStep.isMaleVoiceNative() || subStudyStep.isFemaleVoiceNative())) {
						subStudyStep.setWomanUserDefault(isWomanDefault);
					}
				}
			}
		}
	}

	public void setSentences(List<Sentence> sentences) {
		this.sentences = sentences;
	}

	public void setCurSentenceIdxObserver(
			ObvirenStudyDataSourceObserver observer) {
		this.observer = new WeakReference<ObvirenStudyDataSourceObserver>(observer);
	}
	
	public StudyStep getCurStudyStep() {
		if (tempStudyStep != null)
			return tempStudyStep;
		return studySteps.get(curStudyStepIdx);
	}
	
	/**
	 * Cached until setCurSentenceIdx (for an in-range index), jumpToSentenceIdx or reset replaces
	 * it.
	 */
	public Sentence getCurSentence() {
		if (curSentence == null)
			curSentence = sentences.get(curSentenceIdx);
		return curSentence;
	}
	public int getCurSentenceIdxFromZero() {
		return curSentenceIdx;
	}
	
	/**
	 * True as soon as any sub-step of a sentence step uses a male voice; needFemaleFile below does
	 * the same check for female voice.
	 */
	public boolean needMaleFile() {
		for (StudyStep studyStep : studySteps) {
			if (studyStep.isSentenceStep() && studyStep.hasSubStep()) {
				for (StudyStep subStudyStep : studyStep.getSubStudySteps()) {
					if (subStudyStep.isMaleVoice())
						return true;
				}
			}
		}
		return false;
	}
	public boolean needFemaleFile() {
		for (StudyStep studyStep : studySteps) {
			if (studyStep.isSentenceStep() && studyStep.hasSubStep()) {
				for (StudyStep subStudyStep : studyStep.getSubStudySteps()) {
					if (subStudyStep.isFemaleVoice())
						return true;
				}
			}
		}
		return false;
	}
	
	public StudyStep getCurSubStudyStep() {
		return getCurStudyStep().getSubStudySteps().get(curSubStudyStepIdx);
	}

	/**
	 * Automatic advance. Inside a step with sub-steps it moves to the next sub-step. At the last
	 * sub-step it either restarts at sub-step 0 (looping) or moves on through innerNext. For
	 * example, with three sub-steps at index 2 and looping on, the index goes back to 0 on the
	 * same sentence. A step without sub-steps does nothing while looping.
	 */
	public void next() {
		if (hasSubStep()) {
			if (curSubStudyStepIdx < getCurStudyStep().getSubStudySteps().size() - 1) {
				curSubStudyStepIdx++;
				observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
			} else {
				if (isLooping())
					handleLooping();
				else
					innerNext();
			}
		} else {
			if (!isLooping())
				innerNext();
		}
	}

	private void handleLooping() {
		curSubStudyStepIdx = 0;
		observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
	}

	/**
	 * Skips the remaining sub-steps: it moves to the next sentence at sub-step 0 in the same study
	 * step, or falls back to innerNext at the paragraph's last sentence.
	 */
	public void nextByClick() {
		if (getCurStudyStep().hasSubStep()) {
			if (curSentenceIdx < getCurSentenceEndIdx()) {
				setCurSentenceIdx(curSentenceIdx + 1);
				curSubStudyStepIdx = 0;
				observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
			} else
				innerNext();
		} else
			innerNext();
	}

	/**
	 * The order of preference is the next sentence in the paragraph, then the next study step
	 * starting again at the paragraph's first sentence, then nextParagraph. In both of the first
	 * two branches the step change is reported before the sentence change.
	 */
	private void innerNext() {
		if (curSentenceIdx < getCurSentenceEndIdx()) {
			curSubStudyStepIdx = 0;
			observer.get().onCurStudyStepChanged(curStudyStepIdx,
					curSubStudyStepIdx);
			setCurSentenceIdx(curSentenceIdx + 1);
		} else if (curStudyStepIdx < studySteps.size() - 1) {
			curSubStudyStepIdx = 0;
			curStudyStepIdx++;

			observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
			setCurSentenceIdx(getCurSentenceStartIdx());
		} else {
			nextParagraph();
		}
		
		validateDataSource();
	}

	/**
	 * Works in two phases when more paragraphs remain. The first call only inserts an Ask_Continue
	 * override. A second call, made while that override is still set, clears it and enters the
	 * next paragraph at step 0. On the last paragraph the step index goes past the end, a finished
	 * override is installed, and the observer gets (-1, -1). The finished type is Finished_NOPLAY
	 * when the override was ReviewVideo.
	 */
	public void nextParagraph() {
		if (getCurParagraphIdx() < paragraphs.size() - 1) {
			if (tempStudyStep != null && tempStudyStep.getType() == StudyStepType.Ask_Continue) {
				tempStudyStep = null;
				tempParagraph = null;
				curSubStudyStepIdx = 0;
				curStudyStepIdx = 0;
				curParagraphIdx++;
				observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
				setCurSentenceIdx(getCurSentenceStartIdx());
			} else {
				tempStudyStep = new StudyStep(StudyStepType.Ask_Continue);
				observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
			}
		} else {
			curStudyStepIdx = studySteps.size();
			if (tempStudyStep != null && tempStudyStep.getType() == StudyStepType.ReviewVideo) {
				tempStudyStep = StudyStep.newStudyStepFinished();
				tempStudyStep.setType(StudyStepType.Finished_NOPLAY);
			} else		
				tempStudyStep = StudyStep.newStudyStepFinished();
			tempParagraph = null;
			observer.get().onCurStudyStepChanged(-1, -1);
		}
	}

	/**
	 * Acts only while the step index is inside the step list; a negative paragraph or sentence
	 * index pushes the cursor forward through innerNext.
	 */
	private void validateDataSource() {
		if (curStudyStepIdx < studySteps.size()) {
			if (getCurParagraphIdx() < 0)
				innerNext();
			else if (curSentenceIdx < 0)
				innerNext();
	
			if (getCurStudyStep().getType() == StudyStepType.Ask_Continue) {
			}
		}
	}

	/**
	 * Returns -1 when the paragraph index is negative; getCurSentenceStartIdx does the same.
	 */
	public int getCurSentenceEndIdx() {
		if (getCurParagraphIdx() >= 0)
			return getCurParagraph().getEndIdxFromZero();
		return -1;
	}

	public int getCurSentenceStartIdx() {
		if (getCurParagraphIdx() >= 0)
			return getCurParagraph().getStartIdxFromZero();
		return -1;
	}

	public Paragraph getCurParagraph() {
		if (tempParagraph != null)
			return tempParagraph;
		return paragraphs.get(getCurParagraphIdx());
	}

	private boolean hasSubStep() {
		return getCurStudyStep().hasSubStep();
	}

	public List<Sentence> getSentences() {
		return sentences;
	}

	/**
	 * Always notifies the observer, even for an out-of-range index, but only an in-range index
	 * replaces the cached sentence.
	 */
	public void setCurSentenceIdx(int sentenceIdx) {
		this.curSentenceIdx = sentenceIdx;
		if (sentenceIdx >= 0 && sentenceIdx < sentences.size()) {
			curSentence = sentences.get(sentenceIdx);
		}
		observer.get().onCurSentenceIdxChanged(sentenceIdx);
	}

	/**
	 * When the step set uses more than one sentence per paragraph, the index is clamped at the
	 * paragraph's first sentence; otherwise it is clamped at 0. For example, with a paragraph
	 * start of 3 and the cursor at 3, it stays at 3. Either way the sub-step restarts at 0.
	 */
	public void prevByClick() {
		if (studyStepSet.getParagraphSentenceCount() > 1) {
			if (getCurParagraph().getStartIdxFromZero() < curSentenceIdx)
				setCurSentenceIdx(curSentenceIdx - 1);
			else
				setCurSentenceIdx(getCurParagraph().getStartIdxFromZero());
		} else {
			int curSentenceIdxWithMinZero = Math.max(0, curSentenceIdx - 1);
			setCurSentenceIdx(curSentenceIdxWithMinZero);
		}
		curSubStudyStepIdx = 0;
		observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
	}

	public List<Paragraph> getParagraphs() {
		return paragraphs;
	}

	public int getCurParagraphIdx() {
		return curParagraphIdx;
	}
	/**
	 * Validation runs before the step-change notification, so the observer sees any correction it
	 * makes.
	 */
	public void setCurParagraphIdx(int paragraphIdx) {
		this.curSubStudyStepIdx = 0;
		this.curStudyStepIdx = 0;
		this.curParagraphIdx = paragraphIdx;
		setCurSentenceIdx(getCurSentenceStartIdx());
		
		validateDataSource();
		observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
	}
	public StudyStepSet getStudyStepSet() {
		return studyStepSet;
	}

	/**
	 * Restarts at the first step that is not Video, or at step 0 if every step is Video, within
	 * the current paragraph.
	 */
	public void setStateStudyOneMoreTime() {
		tempStudyStep = null;
		curSubStudyStepIdx = 0;
		curStudyStepIdx = 0;
		for (int i = 0; i < studySteps.size(); i++) {
			if (studySteps.get(i).getType() != StudyStepType.Video) {
				curStudyStepIdx = i;
				break;
			}
		}
		setCurSentenceIdx(getCurSentenceStartIdx());

		observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
	}

	public boolean isLoaded() {
		return studyStepSet != null;
	}

	public interface ObvirenStudyDataSourceObserver {
		void onCurStudyStepChanged(int nextStudyStepIdx, int nextSubStudyStepIdx);
		void onCurSentenceIdxChanged(int curSentenceIdx);
	}
	
	public boolean isLooping() {
		return looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}
	
	/**
	 * Notifies the sentence change before the step change. Because curSentence is null, the next
	 * getCurSentence reloads sentence 0.
	 */
	public void reset() {
		curParagraphIdx = 0;
		curSentenceIdx = 0;
		curStudyStepIdx = 0;
		curSubStudyStepIdx = 0;
		tempParagraph = null;
		tempStudyStep = null;
		looping = false;
		curSentence = null;
		
		observer.get().onCurSentenceIdxChanged(this.curSentenceIdx);
		observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);
	}

	/**
	 * sentenceIdx must be a valid index into sentences. The paragraph index changes only if some
	 * paragraph contains the sentence. The step becomes the first Sentence-type step, or 0 if
	 * there is none. With isEvent false the move is silent.
	 */
	public void jumpToSentenceIdx(int sentenceIdx, boolean isEvent) {
		tempParagraph = null;
		tempStudyStep = null;
		curStudyStepIdx = curSubStudyStepIdx = 0;
		this.curSentenceIdx = sentenceIdx;
		curSentence = sentences.get(sentenceIdx);
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph p = paragraphs.get(i);
			if (p.getStartIdxFromZero() <= curSentenceIdx && curSentenceIdx <= p.getEndIdxFromZero()) {
				curParagraphIdx = i;
				break;
			}
		}
		for (int i = 0; i < studySteps.size(); i++) {
			if (studySteps.get(i).getType() == StudyStepType.Sentence) {
				curStudyStepIdx = i;
				break;
			}
		}
		
		if (isEvent) {
			observer.get().onCurStudyStepChanged(curStudyStepIdx, curSubStudyStepIdx);		
			observer.get().onCurSentenceIdxChanged(curSentenceIdx);		
		}
	}

	public int getCurStudyStepIdx() {
	  return curStudyStepIdx;
  }

	public int getCurSubStudyStepIdx() {
	  return curSubStudyStepIdx;
  }

	/**
	 * True if any sub-step is Sentence_RECORD.
	 */
	public boolean hasRecordStep() {
		boolean has = false;
		for (StudyStep studyStep : studySteps) {
			if (studyStep.hasSubStep()) {
				for (StudyStep subStudyStep : studyStep.getSubStudySteps())
					if (subStudyStep.getType() == StudyStepType.Sentence_RECORD) {
						has = true;
						break;
					}
				if (has)
					break;
			}
		}
		return has;
  }

	/**
	 * True when every sub-step is AUDIO or MUTE. Steps without sub-steps are not checked, so a
	 * list with no sub-steps gives true. Once a mismatch is found the result stays false.
	 */
	public boolean isAudioOnlyStudy() {
		boolean isAudio = true;
		for (StudyStep studyStep : studySteps) {
			if (studyStep.hasSubStep()) {
				for (StudyStep subStudyStep : studyStep.getSubStudySteps())
					if (subStudyStep.getType() != StudyStepType.Sentence_AUDIO &&
					subStudyStep.getType() != StudyStepType.Sentence_MUTE) {
						isAudio = false;
						break;
					}
			}
		}
		return isAudio;
	}

	/**
	 * countRecordAsVideo also counts Sentence_RECORD sub-steps as video.
	 */
	public boolean hasVideoStep(boolean countRecordAsVideo) {
		// A top-level Video step alone is enough for true; sub-steps are checked whenever the list
		// is non-null.
		boolean has = false;
		for (StudyStep studyStep : studySteps) {
			if (studyStep.getType() == StudyStepType.Video) {
				has = true;
				break;
			} else if (studyStep.getSubStudySteps() != null) {
				for (StudyStep subStudyStep : studyStep.getSubStudySteps())
					if (subStudyStep.getType() == StudyStepType.Sentence_VIDEO ||
							(countRecordAsVideo && subStudyStep.getType() == StudyStepType.Sentence_RECORD)) {
						has = true;
						break;
					}
				if (has)
					break;
			}
		}
		return has;
  }

	/**
	 * Returns null at the first sub-step or when the current step has no sub-step list.
	 */
	public StudyStep getPrevSubStudyStep() {
		if (getCurStudyStep().getSubStudySteps() != null && curSubStudyStepIdx > 0) {
			return getCurStudyStep().getSubStudySteps().get(curSubStudyStepIdx - 1);
		}
		return null;
	}

	public List<StudyStep> getStudySteps() {
	  return studySteps;
  }

	public void setIsScrap(boolean isScrap) {
		this.isScrap = isScrap;
	}

	public boolean getIsScrap() {
		return isScrap;
	}

	/**
	 * Computed once on the first call from the steps loaded at that time; loadData does not clear
	 * it.
	 */
	private Boolean _hasAudioStep = null;
	public boolean hasAudioStep() {
		if (_hasAudioStep == null) {
			_hasAudioStep = false;
			for (StudyStep studyStep : studySteps) {
				if (studyStep.getType() == StudyStepType.Sentence) {
					for (StudyStep subStudyStep : studyStep.getSubStudySteps()) {
						if (subStudyStep.getType() == StudyStepType.Sentence_AUDIO) {
							_hasAudioStep = true;
						}
					}
				}
			}
		}

		return _hasAudioStep;
	}

	/**
	 * Sets the index without notifying the observer.
	 */
	public void setCurSubStudyStepIdx(int curSubStudyStepIdx) {
		this.curSubStudyStepIdx = curSubStudyStepIdx;
	}
}
