/*
 * Lays out a list of sentences as a flow of per-word buttons, each placed by absolute margins
 * inside a RelativeLayout, and splits them into pages whose starting sentence indices are kept in
 * pageIdxs. setDelegate must come first, because the delegate supplies every button and classifies
 * words. It also measures button metrics in a posted runnable once the view has a width. After
 * setSentence stores the data, evaluatePageIdxs runs showSentenceForPage repeatedly to find page
 * starts, and showSentence lays out the current page. Each button's tag holds its sentence index.
 * Click and long-click handlers use that tag to select sentences, highlight their buttons and
 * report to the delegate.
 */
package com.obviren.erc0127.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obviren.erc0127.R;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles clicks itself: adjustWordButtons registers this view as the click and long-click
 * listener of every pooled button.
 */
public class SentenceView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Index into pageIdxs, not a sentence index.
     */
    private int curPage;

    private boolean isPopsong;
    private boolean isFillButtons;
    private int marginRight;
    private int minButtonWidth;
    private int marginBottom;

    /**
     * Pool of reused word buttons. After a layout, the first buttonIdx entries are visible and the
     * rest are GONE. getSentenceButtons and expandAndShrink stop at the first hidden button,
     * relying on this order.
     */
    List<UnderLineButton> buttons = new ArrayList<>();
    /**
     * Bottom of the last laid-out row plus marginBottom, set by appendStringList.
     * showSentenceForPage compares it with the view's layout height to break pages.
     */
    private int buttonsHeight;

    private List<Sentence> sentences;
    /**
     * Kept in ascending getIdxFromZero order after multi-select changes, so index 0 is the
     * earliest selected sentence.
     */
    private List<Sentence> selectedSentences = new ArrayList<>();
    /**
     * Buttons currently given selBackgroundColor; null when nothing is highlighted.
     */
    private List<UnderLineButton> selButtons;
    /**
     * When false, a gap in getIdx between consecutive sentences also starts a new role block.
     */
    private boolean isAll;
    private boolean isMultiSelectionOn;

    /**
     * Layout cursor in pixels: the top-left position of the next button relative to this view.
     */
    private int curXPos;
    private int curYPos;
    /**
     * Usable inner width (width minus horizontal padding), measured in the runnable posted by
     * setDelegate.
     */
    private int buttonsViewWidth;
    private int buttonHeight;
    public static final String ROLE_BAR = "-";
    /**
     * Next unused pool slot during a layout; once the layout ends it equals the number of buttons
     * used.
     */
    private int buttonIdx;

    private int norTextColor;
    private int selBackgroundColor;
    private int roleTextColor;

    /**
     * Start sentence index of each page, ascending; evaluatePageIdxs always seeds it with 0.
     */
    private List<Integer> pageIdxs = new ArrayList<>();
    /**
     * Start sentence of the page being measured. After each showSentenceForPage call it holds the
     * next page's start.
     */
    private int sentenceIdx;

    /**
     * These three record the shift applied by the last expandAndShrink call so the next call can
     * undo it.
     */
    private int oldSelIdx;
    private int oldSelBtnIdx;
    private int oldSelHeight;

    /**
     * Base word text size in pixels; role labels use 60% of it.
     */
    private float textSizePx;

    private int paddingWidth;

    /**
     * Created once and shared by every pooled button through adjustWordButtons.
     */
    private final Paint dicWordPaint;
    private final Paint pocketWordPaint;
    private final Paint scrapPaint;
    private final Paint samNotePaint;

    public SentenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pixels per dp. At density 3.0 the dictionary and pocket strokes are 3px wide and the
        // scrap and note strokes 6px.
        float dipToPixel = LayoutUtil.getDipToPixel(1, context);
        dicWordPaint = new Paint();
        dicWordPaint.setARGB(255, 64, 64, 64);
        dicWordPaint.setStyle(Paint.Style.STROKE);
        dicWordPaint.setStrokeWidth(dipToPixel);
        // Dash pattern of 4px on and 5px off, given in raw pixels rather than dp.
        dicWordPaint.setPathEffect(new DashPathEffect(new float[]{4, 5}, 0));

        pocketWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pocketWordPaint.setARGB(255, 64, 64, 64);
        pocketWordPaint.setStyle(Paint.Style.STROKE);
        pocketWordPaint.setStrokeWidth(dipToPixel);

        scrapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrapPaint.setARGB(255, 0x00, 0x7b, 0xff);
        scrapPaint.setStyle(Paint.Style.STROKE);
        scrapPaint.setStrokeWidth(2 * dipToPixel);

        samNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        samNotePaint.setARGB(255, 0x00, 0x7b, 0xff);
        samNotePaint.setStyle(Paint.Style.STROKE);
        samNotePaint.setStrokeWidth(2 * dipToPixel);
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public int getCurPage() {
        return curPage;
    }

    public boolean isPopsong() {
        return isPopsong;
    }

    public void setPopsong(boolean popsong) {
        isPopsong = popsong;
    }

    /**
     * Held weakly, so this view does not keep the delegate alive; get() returns null once it is
     * collected.
     */
    WeakReference<Delegate> delegate;

    /**
     * Creates the first 100 buttons at once through the delegate, so the delegate must be set
     * before any layout call.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = new WeakReference<Delegate>(delegate);
        // init buttons
        adjustWordButtons(100);

        // Posting defers the measuring until after pending layout, when getWidth and the button's
        // text size are real. The temporary "A" gives the button measurable text and is cleared
        // afterwards.
        post(new Runnable() {
            @Override
            public void run() {
                UnderLineButton btn0 = buttons.get(0);
                btn0.setText("A");
                paddingWidth = btn0.getPaddingLeft() + btn0.getPaddingRight();
                buttonsViewWidth = getActualWidth();

                // Row height is 1.3 times the text size, e.g. 40px text gives a 52px row.
                buttonHeight = (int) (btn0.getTextSize() * 1.3f);
                textSizePx = btn0.getTextSize();
                btn0.setText("");
            }
        });
    }

    /**
     * Only stores the data: pageIdxs still describes the old list until evaluatePageIdxs or
     * setPageIdxs replaces it.
     */
    public void setSentence(List<Sentence> sentences, int sentencIdx, boolean isAll) {
        this.sentences = sentences;
        this.sentenceIdx = sentencIdx;
        this.isAll = isAll;
    }

    public void nextPage() {
        // Clamped to the last page.
        curPage = Math.min(pageIdxs.size() - 1, curPage + 1);
    }

    public void prevPage() {
        curPage = Math.max(0, curPage - 1);
    }

    /**
     * Returns a subList view from the page start up to the next page's start (exclusive), or up to
     * the list end on the last page.
     */
    public List<Sentence> getCurPageSentences() {
        int curPageStart = pageIdxs.get(curPage);
        int lastIdx = getLastSentenceIdx();
        return sentences.subList(curPageStart, lastIdx);
    }

    /**
     * Lays out only the sentences of curPage, reusing pool buttons from index 0. With redraw, the
     * highlight and selection are cleared first.
     */
    public void showSentence(boolean redraw) {

        if (curPage >= pageIdxs.size() || pageIdxs.size() <= 0) {
            return;
        }

        curXPos = 0;
        curYPos = 0;
        buttonIdx = 0;
        buttonsHeight = 0;

        if (redraw) {
            clearOldSelButtons(false);
            selectedSentences.clear();
        }

        // The cursor is already reset here, but without a live delegate nothing is placed.
        if (delegate == null || delegate.get() == null) return;

        int lastSentenceIdx = getLastSentenceIdx();

        String lastRole = null;
        boolean isRoleChanged = false;

        Sentence prevSentence = null;
        boolean isPrevSentenceFromSameRole = false;
        // set when the previous sentence starts with the role bar
        boolean isBar = false;

        for (int i = pageIdxs.get(curPage); i < lastSentenceIdx; i++) {
            Sentence sentence = sentences.get(i);
            isRoleChanged = false;

            // Either way, a label appears when a non-null role differs from the last one shown.
            // Outside isAll, a break in getIdx also forces one, e.g. idx 7 after idx 5 gets a new
            // label even for the same role.
            if (isAll) {
                if (sentence.getRole() != null && !sentence.getRole().equals(lastRole)) {
                    isRoleChanged = true;
                }
            } else {
                if (sentence.getRole() != null && !sentence.getRole().equals(lastRole)) {
                    isRoleChanged = true;
                }
                if (!isRoleChanged) {
                    isPrevSentenceFromSameRole = !(prevSentence == null || prevSentence.getIdx() + 1 != sentence.getIdx());
                    isRoleChanged = !isPrevSentenceFromSameRole;
                }
                prevSentence = sentence;
            }

            if (isRoleChanged) {
                // The divider goes only between blocks, never above the first.
                if (lastRole != null) {
                    appendSentenceNewLineDivider();
                }

                // The label is placed as one button tagged -1, which the click handlers ignore,
                // followed by a short 0.6-row line break.
                appendRole(String.format("%s: ", sentence.getRole()));
                appendSentenceRoleNewLine();
                lastRole = sentence.getRole();
            }

            // A sentence after one that began with "-" starts on a fresh line, unless the role
            // label already moved the cursor down.
            if (isBar && !isRoleChanged) {
                appendSentenceNewLine();
            }

            List<String> words = StringUtil.splitSentenceStep1(sentence.getA());
            // The note flag comes from a "*" in getB, and the scrap state is queried by sentence
            // index. Both end up only on the sentence's first button.
            boolean isSamNote = sentence.getB().contains("*");
            boolean gotNewRole = (words.size() > 0 && (words.get(0).equals(ROLE_BAR)));
            appendStringList(words, false, i,
                    isSamNote,
                    delegate.get().isScrapped(i), false);
            isBar = gotNewRole;
            if (isPopsong) appendSentenceNewLine();
        }

        // Hides pool buttons left over from an earlier, longer layout; it never shrinks the pool.
        adjustWordButtons(buttonIdx);
    }

    /**
     * Measurement pass: lays out sentences from sentenceIdx with the same spacing rules until the
     * page height is exceeded. All buttons are tagged 0 with no delegate flags. It then records
     * where the next page starts.
     */
    public void showSentenceForPage() {
        if (sentenceIdx > sentences.size() - 1) return;

        curXPos = 0;
        curYPos = 0;
        buttonIdx = 0;
        buttonsHeight = 0;

        if (delegate == null || delegate.get() == null) return;

        String lastRole = null;
        boolean isRoleChanged = false;

        int i = sentenceIdx;

        Sentence prevSentence = null;
        boolean isPrevSentenceFromSameRole = false;
        // set when the previous sentence starts with the role bar
        boolean isBar = false;
        
        // The layout height is the page limit, and the i == sentenceIdx clause guarantees at least
        // one sentence per page, so evaluatePageIdxs always advances.
        for (; (buttonsHeight < getLayoutParams().height || i == sentenceIdx) && i < sentences.size(); i++) {
            Sentence sentence = sentences.get(i);

            isRoleChanged = false;

            if (isAll) {
                if (sentence.getRole() != null && !sentence.getRole().equals(lastRole)) {
                    isRoleChanged = true;
                }
            } else {
                if (sentence.getRole() != null && !sentence.getRole().equals(lastRole)) {
                    isRoleChanged = true;
                }
                if (!isRoleChanged) {
                    isPrevSentenceFromSameRole = !(prevSentence == null || prevSentence.getIdx() + 1 != sentence.getIdx());
                    isRoleChanged = !isPrevSentenceFromSameRole;
                }
                prevSentence = sentence;
            }

            if (isRoleChanged) {
                if (lastRole != null) {
                    appendSentenceNewLineDivider();
                }

                appendRole(String.format("%s: ", sentence.getRole()));
                appendSentenceRoleNewLine();
                lastRole = sentence.getRole();
            }

            if (isBar && !isRoleChanged) {
                appendSentenceNewLine();
            }

            List<String> words = StringUtil.splitSentenceStep1(sentence.getA());
            boolean gotNewRole = (words.size() > 0 && (words.get(0).equals(ROLE_BAR)));
            appendStringList(words, false, 0, false, false, false);
            isBar = gotNewRole;
            if (isPopsong) appendSentenceNewLine();

            // Breaking here skips i++, so the sentence that pushed buttonsHeight past the page
            // height becomes the first sentence of the next page. If the height is reached
            // exactly, the loop condition ends it after i++ and that sentence stays on this page.
            // A page's first sentence always stays on it, even when it alone is taller.
            if (buttonsHeight > getLayoutParams().height && i > sentenceIdx) {
                break;
            }
        }

        sentenceIdx = i;

        // The list end is not recorded as a page start. For example, if sentences 0..3 fit and
        // sentence 4 overflows, 4 is added to give [0, 4].
        if (!pageIdxs.contains(sentenceIdx) && i < sentences.size())
            pageIdxs.add(sentenceIdx);
    }

    private void appendSentenceNewLineDivider() {
        // A block divider is 1.5 rows plus the margin, e.g. 52px rows and an 8px margin give 86px.
        curYPos += buttonHeight * 1.5f + marginBottom;
        curXPos = 0;
    }

    private void appendSentenceRoleNewLine() {
        // The compound assignment truncates to int, e.g. 0.6 × 52 + 8 = 39.2 becomes 39.
        curYPos += buttonHeight * 0.6 + marginBottom;
        curXPos = 0;
    }

    private void appendSentenceNewLine() {
        curYPos += buttonHeight + marginBottom;
        curXPos = 0;
    }

    private void appendRole(String role) {
        List<String> list = new ArrayList<>();
        list.add(role);
        appendStringList(list, true, -1, false, false, false);
    }

    /**
     * Places each word in the next pooled button, flowing left to right and wrapping by width.
     * selIndex becomes the tag that maps the button back to its sentence; -1 marks a role label.
     */
    private void appendStringList(
            List<String> words,
            boolean isRole,
            int selIndex,
            boolean isSamNote,
            boolean isScrap,
            boolean isQuestion) {
        boolean isIdiom = false;
        StringBuilder idiomWord = new StringBuilder();
        // idiom text between the enclosing '|' marks
        String idiomText = null;
        String displayWord;
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            displayWord = word.replace("|", "");
            // A word starting with "|" opens an idiom, and the words ahead are scanned for the
            // closing bar. For example, "|take" then "off|" joins to "|take off|", giving
            // idiomText "take off". That text is shared by every button until the idiom closes.
            if (word.startsWith("|")) {
                idiomWord.setLength(0);
                idiomWord.append(word);
                // a single word "|x|" opens and closes the idiom itself
                if (word.lastIndexOf("|") > 0) {
                    idiomText = word.substring(1, word.lastIndexOf("|"));
                }
                // The scan runs only when the opening word has no closing bar of its own, and
                // stops at the first later word containing "|".
                for (int j = i + 1; j < words.size() && word.lastIndexOf("|") <= 0; j++) {
                    String idiomWordPart = words.get(j);
                    idiomWord.append(" ");
                    idiomWord.append(idiomWordPart);
                    if (idiomWordPart.contains("|")) {
                        String joined = idiomWord.toString();
                        idiomText = joined.substring(1, joined.lastIndexOf("|"));
                        break;
                    }
                }
                isIdiom = true;
            }
            UnderLineButton button = buttons.get(buttonIdx);
            // Buttons are reused, so the flags must be cleared explicitly on every word except the
            // sentence's first.
            if (i == 0) {
                button.setSamNote(isSamNote);
                button.setScrap(isScrap);
                button.setQuestion(isQuestion);
            } else {
                button.setSamNote(false);
                button.setScrap(false);
                button.setQuestion(false);
            }
            button.setVisibility(VISIBLE);
            button.setTag(selIndex);
            button.setText(displayWord);
            if (isRole) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx * 0.6f);
                button.setTextColor(roleTextColor);
            } else {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
                button.setTextColor(norTextColor);
            }

            // Grows the pool by 20 once the slot after this one is missing, so the next word's
            // buttons.get(buttonIdx) succeeds.
            buttonIdx++;
            if (buttonIdx >= buttons.size()) {
                adjustWordButtons(buttons.size() + 20);
            }

            button.setIdiom(isIdiom);
            if (isIdiom) {
                button.setIdiomWord(idiomText);
            } else {
                button.setIdiomWord(null);
            }

            Delegate d = delegate.get();

            // Inside an idiom every word is looked up by the whole idiom text; role labels are
            // never looked up.
            boolean isDicWord = isRole ? false : d.isDictionaryWord(button, isIdiom && idiomText != null ? idiomText : word);
            boolean isPocketWord = isRole ? false : d.isPocketWord
                    (button, isIdiom && idiomText != null ? idiomText : word);

            // Pocket status wins over dictionary status. An idiom that neither lookup matches is
            // still marked as a dictionary word.
            if (isDicWord || isPocketWord || isIdiom) {
                if (isPocketWord) {
                    button.setPocketWord(true);
                    button.setDicword(false);
                } else {
                    button.setDicword(true);
                    button.setPocketWord(false);
                }
            } else {
                button.setPocketWord(false);
                button.setDicword(false);
            }
            // The idiom closes at a word whose last "|" is past index 0, such as "off|" or "|x|".
            if (isIdiom) {
                if (word.lastIndexOf("|") > 0) {
                    isIdiom = false;
                    button.setLastIdiomWord(true);
                } else {
                    button.setLastIdiomWord(false);
                }
            }

            // Width is the measured text plus marginRight, but never below minButtonWidth, e.g.
            // 90px text + 10px margin = 100px against a 60px minimum gives 100px.
            int buttonWidth = Math.max(minButtonWidth, ((int) button.getPaint().measureText(displayWord) +
                    marginRight));
            // A button whose right edge would reach the usable width moves to the next row. A
            // role-bar word also starts a row unless it is already at the row's start.
            if (curXPos + buttonWidth >= buttonsViewWidth) {
                curYPos += buttonHeight + marginBottom;
                curXPos = 0;
            } else if (word.equals(ROLE_BAR) && curXPos > 0) {
                curYPos += buttonHeight + marginBottom;
                curXPos = 0;
            }

            // Positions are absolute: RelativeLayout margins from the top-left corner act as
            // coordinates.
            LayoutParams params = new LayoutParams(buttonWidth, buttonHeight);
            params.setMargins(curXPos, curYPos, 0, 0);
            button.setLayoutParams(params);
            curXPos += buttonWidth;
        }

        // Recomputed after every word list, so it always reflects the row of the last placed word.
        buttonsHeight = curYPos + buttonHeight + marginBottom;
    }

    private int getActualWidth() {
        return getWidth() - (getPaddingLeft() + getPaddingRight());
    }

    /**
     * Grows the pool to count with buttons from the delegate, each wired with listeners, paints
     * and marginRight. A larger pool has its surplus hidden from the end, e.g. size 120 and count
     * 35 hides the last 85. Buttons are made visible again only by appendStringList.
     */
    private void adjustWordButtons(int count) {
        if (buttons.size() < count) {
            int needCount = count - buttons.size();
            for (int i = 0; i < needCount; i++) {
                UnderLineButton btn = delegate.get().getButton();
                btn.setMarginRight(marginRight);
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
                btn.setDicWordPaint(dicWordPaint);
                btn.setPocketWordPaint(pocketWordPaint);
                btn.setScrapPaint(scrapPaint);
                btn.setSamNotePaint(samNotePaint);
                buttons.add(btn);
                addView(btn, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else if (buttons.size() > count) {
            int hideCount = buttons.size() - count;
            for (int i = 0; i < hideCount; i++) {
                buttons.get(buttons.size() - 1 - i).setVisibility(GONE);
            }
        }
    }

    /**
     * Either clears the highlight at once, or animates from selBackgroundColor to
     * colorPrimaryLightClean over 300ms. In both cases selButtons is dropped immediately.
     */
    private void clearOldSelButtons(boolean hasAnimation) {
        if (selButtons != null) {

            if (!hasAnimation) {
                for (UnderLineButton bt : selButtons) {
                    bt.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            } else {
                List<Animator> animations = new ArrayList<>();
                ObjectAnimator colorFade;
                ArgbEvaluator evaluator = new ArgbEvaluator();
                int endBack = getResources().getColor(R.color.colorPrimaryLightClean);
                for (UnderLineButton bt : selButtons) {
                    // ObjectAnimator calls setBackgroundColor on each button through the property
                    // name, and ArgbEvaluator interpolates each colour channel separately.
                    colorFade = ObjectAnimator.ofObject(bt, "backgroundColor", evaluator,
                            selBackgroundColor, endBack);
                    colorFade.setDuration(300);
                    animations.add(colorFade);
                }
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(animations);
                animSet.start();
            }

            selButtons = null;
        }
    }

    public List<UnderLineButton> getSelButtons() {
        return selButtons;
    }

    /**
     * Supplies the pooled buttons and word classification, and receives selection events.
     */
    public interface Delegate {
        void didClickSentence(int index, List<UnderLineButton> selButtons, String buttonText);

        void didLongClickSentence(int index, List<UnderLineButton> selButtons);

        boolean isDictionaryWord(UnderLineButton button, String word);

        boolean isPocketWord(UnderLineButton button, String word);

        boolean isScrapped(int index);

        void didChangeSelectedSentences();

        void didUserClickedSentence();

        UnderLineButton getButton();
    }

    /**
     * Role labels (tag -1) are ignored. In single mode a click replaces the selection with that
     * sentence. In multi mode it toggles the sentence in or out, re-sorts on add and
     * re-highlights.
     */
    @Override
    public void onClick(View v) {

        if (delegate != null) {
            Integer selIndex = (Integer) v.getTag();
            if (selIndex >= 0) {
                if (!isMultiSelectionOn) {
                    selectSentence(selIndex);
                    UnderLineButton button = (UnderLineButton) v;
                    delegate.get().didUserClickedSentence();
                    delegate.get().didClickSentence(selIndex, selButtons, button.getText().toString());
                } else {
                    Sentence sentence = sentences.get(selIndex);
                    if (!selectedSentences.contains(sentence)) {
                        selectedSentences.add(sentence);
                        sortSentences();
                        delegate.get().didChangeSelectedSentences();
                    } else {
                        selectedSentences.remove(sentence);
                        delegate.get().didChangeSelectedSentences();
                    }
                    selectButtons(selectedSentences);
                }
            }
        }
    }

    /**
     * Like a user click but reports null as the button text and skips didUserClickedSentence.
     */
    public void selectSentenceAndSendEvent(Integer index) {
        selectSentence(index);
        delegate.get().didClickSentence(index, selButtons, null);
    }

    public void selectSentence(Integer index) {
        selectedSentences.clear();
        selectedSentences.add(sentences.get(index));
        selectButtons(sentences.get(index));
    }

    /**
     * Orders by getIdxFromZero ascending.
     */
    private void sortSentences() {
        Collections.sort(selectedSentences, new Comparator<Sentence>() {
            @Override
            public int compare(Sentence lhs, Sentence rhs) {
                if (lhs.getIdxFromZero() < rhs.getIdxFromZero()) {
                    return -1;
                } else if (lhs.getIdxFromZero() > rhs.getIdxFromZero()) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * The first long click enters multi mode with that sentence. Later ones replace the selection
     * with an inclusive range. For example, with [5, 6] selected, a long click on 2 gives 2..6 and
     * one on 9 gives 5..9. Returning true consumes the event.
     */
    @Override
    public boolean onLongClick(View v) {
        if (delegate != null) {
            Integer selIndex = (Integer) v.getTag();
            if (selIndex >= 0) {
                if (!isMultiSelectionOn) {
                    isMultiSelectionOn = true;
                    selectedSentences.clear();
                    selectedSentences.add(sentences.get(selIndex));
                    selectButtons(selectedSentences);
                    delegate.get().didLongClickSentence(selIndex, selButtons);
                    delegate.get().didChangeSelectedSentences();
                } else {
                    if (selectedSentences.size() > 0) {
                        Sentence firstSelSentence = selectedSentences.get(0);
                        int prevFirstSelIndex = sentences.indexOf(firstSelSentence);
                        int startIdx;
                        int endIdx;
                        if (selIndex < prevFirstSelIndex) {
                            startIdx = selIndex;
                            endIdx = sentences.indexOf(
                                    selectedSentences.get(selectedSentences.size() - 1)
                            );
                        } else {
                            startIdx = sentences.indexOf(firstSelSentence);
                            endIdx = selIndex;
                        }
                        selectedSentences.clear();
                        for (int i = startIdx; i <= endIdx; i++) {
                            selectedSentences.add(sentences.get(i));
                        }
                        sortSentences();
                        selectButtons(selectedSentences);
                        delegate.get().didChangeSelectedSentences();
                    } else {
                        selectedSentences.add(sentences.get(selIndex));
                        selectButtons(selectedSentences);
                        delegate.get().didChangeSelectedSentences();
                    }
                }
            }
        }
        return true;
    }

    private void selectButtons(Sentence sentence) {
        List<Sentence> sentenceList = new ArrayList<>();
        sentenceList.add(sentence);
        selectButtons(sentenceList);
    }

    /**
     * Looks up each sentence's position in this.sentences (the field, not the parameter) and
     * gathers that sentence's visible buttons.
     */
    private void selectButtons(List<Sentence> sentences) {
        clearOldSelButtons(false);

        List<UnderLineButton> sentenceButtons = new ArrayList<>();
        for (Sentence s : sentences) {
            sentenceButtons.addAll(getSentenceButtons(this.sentences.indexOf(s)));
        }

        for (UnderLineButton button : sentenceButtons) {
            button.setBackgroundColor(selBackgroundColor);
        }

        selButtons = sentenceButtons;
    }

    /**
     * Linear scan that stops at the first hidden button or the first tag past sentenceIndex,
     * relying on pool order matching ascending tags. Role labels tagged -1 are passed over without
     * stopping the scan.
     */
    private List<UnderLineButton> getSentenceButtons(Integer sentenceIndex) {
        List<UnderLineButton> sentenceButtons = new ArrayList<>();
        for (UnderLineButton button : buttons) {
            if (button.getVisibility() != VISIBLE) break;
            Integer index = (Integer) button.getTag();
            if (index.equals(sentenceIndex)) {
                sentenceButtons.add(button);
            } else if (index > sentenceIndex) {
                break;
            }
        }
        return sentenceButtons;
    }

    /**
     * Only the first visible button whose text matches exactly turns red.
     */
    public void hint(String hintStr) {
        for (UnderLineButton button : buttons) {
            if (button.getVisibility() == VISIBLE && button.getText().equals(hintStr)) {
                button.setTextColor(getResources().getColor(R.color.n_red1));
                break;
            }
        }
    }

    public boolean isFillButtons() {
        return isFillButtons;
    }

    public void setFillButtons(boolean fillButtons) {
        isFillButtons = fillButtons;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public int getMinButtonWidth() {
        return minButtonWidth;
    }

    public void setMinButtonWidth(int minButtonWidth) {
        this.minButtonWidth = minButtonWidth;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public List<UnderLineButton> getButtons() {
        return buttons;
    }

    public void normalizeButtonColor() {
        for (UnderLineButton button : buttons) {
            button.setTextColor(norTextColor);
        }
    }

    public void setNorTextColor(int norTextColor) {
        this.norTextColor = norTextColor;
    }

    public void setSelBackgroundColor(int selBackgroundColor) {
        this.selBackgroundColor = selBackgroundColor;
    }

    public void setRoleTextColor(int roleTextColor) {
        this.roleTextColor = roleTextColor;
    }

    public int getButtonsHeight() {
        return buttonsHeight;
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    /**
     * Leaves multi mode, and expandAndShrink(-1, 0) removes the previous shift without applying a
     * new one.
     */
    public void clearSelection(boolean hasAnimation) {
        isMultiSelectionOn = false;
        selectedSentences.clear();
        clearOldSelButtons(hasAnimation);
        expandAndShrink(-1, 0);

        oldSelIdx = -1;
        oldSelBtnIdx = -1;
        oldSelHeight = 0;
    }

    /**
     * Measures pages from sentence 0 until sentenceIdx passes the end. This leaves the buttons
     * positioned for the last measured page with tag 0, so showSentence is needed before clicks
     * map to real sentences.
     */
    public List<Integer> evaluatePageIdxs() {
        sentenceIdx = 0;
        pageIdxs.clear();
        pageIdxs.add(0);

        while (sentenceIdx < sentences.size()) {
            showSentenceForPage();
        }

        sentenceIdx = 0;
        return pageIdxs;
    }

    public List<Integer> getPageIdxs() {
        return pageIdxs;
    }

    public void setPageIdxs(List<Integer> pageIdxs) {
        this.pageIdxs = pageIdxs;
    }

    public List<Sentence> getSelectedSentences() {
        return selectedSentences;
    }

    /**
     * With no selection, falls back to the current page's first sentence.
     */
    public int getSelectedSentencesFirstIdx() {
        if (selectedSentences != null && selectedSentences.size() > 0) {
            return sentences.indexOf(selectedSentences.get(0));
        }

        return getCurPageStartSentenceIdx();
    }

    /**
     * Joins the readable A and B texts with newlines between sentences; returns two empty strings
     * when nothing is selected.
     */
    public String[] getSelectedSentencesReadable() {
        if (selectedSentences != null && selectedSentences.size() > 0) {
            StringBuilder builderA = new StringBuilder();
            StringBuilder builderB = new StringBuilder();

            for (Sentence sentence : selectedSentences) {
                if (builderA.length() > 0) {
                    builderA.append("\n");
                    builderB.append("\n");
                }
                builderA.append(sentence.getReadableA());
                builderB.append(sentence.getReadableB());
            }

            return new String[]{builderA.toString(), builderB.toString()};
        }

        return new String[]{"", ""};
    }

    public int getCurPageStartSentenceIdx() {
        return pageIdxs.get(curPage);
    }

    /**
     * The end is inclusive. On the last page with isAll it stops one sentence earlier than the
     * list end.
     */
    public int getCurPageEndSentenceIdx() {
        int endIdx;
        if (curPage < pageIdxs.size() - 1) {
            endIdx = pageIdxs.get(curPage + 1) - 1;
        } else {
            if (isAll) {
                endIdx = sentences.size() - 2;
            } else {
                endIdx = sentences.size() - 1;
            }
        }
        return endIdx;
    }

    /**
     * Finds the page whose range holds sentenceIdx. For example, with [0, 4, 9], index 6 first
     * falls below 9 at i = 2, giving page 1, while index 12 gives the last page, 2.
     */
    public void setCurPageBySentenceIdx(int sentenceIdx) {
        if (sentenceIdx < pageIdxs.get(pageIdxs.size() - 1)) {
            for (int i = 1; i < pageIdxs.size(); i++) {
                if (sentenceIdx < pageIdxs.get(i)) {
                    curPage = i - 1;
                    break;
                }
            }
        } else {
            curPage = pageIdxs.size() - 1;
        }
    }

    /**
     * Exclusive end of the current page: the next page's start, or the list size on the last page.
     */
    private int getLastSentenceIdx() {
        // last index
        int lastSentenceIdx;
        if (curPage < pageIdxs.size() - 1) {
            lastSentenceIdx = pageIdxs.get(curPage + 1);
        } else {
            lastSentenceIdx = sentences.size();
        }

        return lastSentenceIdx;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    /**
     * Resizes every button and recomputes row height and base size from button 0. No layout runs,
     * and page starts depend on height, so pages must be re-evaluated.
     */
    public void setFontSizeSP(float size) {
        for (UnderLineButton button : buttons) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            button.invalidate();
        }
        UnderLineButton btn0 = buttons.get(0);
        buttonHeight = (int) (btn0.getTextSize() * 1.3f);
        textSizePx = btn0.getTextSize();
    }

    /**
     * Pushes every button after the selected sentence's buttons down by a height, first removing
     * the shift applied by the previous call.
     */
    public void expandAndShrink(int curSelIdx, int addHeight) {

        int curHeight;

        // undo the previous expansion
        for (int i = 0; i < buttons.size(); i++) {

            UnderLineButton button = buttons.get(i);
            if (button.getVisibility() == GONE) break;
            // Only buttons from the first one shifted last time onward carry the old offset.
            if (oldSelBtnIdx >= 0 && i >= oldSelBtnIdx) {
                LayoutParams params = (LayoutParams) button.getLayoutParams();
                params.topMargin -= oldSelHeight;
                button.setLayoutParams(params);
            }
        }

        // push down the buttons after the selected sentence
        oldSelBtnIdx = -1;
        boolean isAfterSelection = false;
        curHeight = -1;

        for (int i = 0; i < buttons.size(); i++) {
            UnderLineButton button = buttons.get(i);
            if (button.getVisibility() == GONE) break;
            int selIndex = (int) button.getTag();
            // Becomes true at the first button of the selected sentence; every later button of
            // another sentence is shifted.
            if (curSelIdx >= 0 && !isAfterSelection && selIndex == curSelIdx) {
                isAfterSelection = true;
            }
            if (isAfterSelection) {
                if (selIndex != curSelIdx) {
                    LayoutParams params = (LayoutParams) button.getLayoutParams();
                    if (curHeight < 0) {
                        // calculate curHeight
                        curHeight = (params.leftMargin != 0 ? button.getHeight() : 0) + addHeight;
                        oldSelBtnIdx = i;
                    }
                    params.topMargin += curHeight;
                    button.setLayoutParams(params);
                }
            }
        }

        // With curSelIdx -1 nothing is shifted, and oldSelBtnIdx stays -1, so the next undo step
        // changes nothing.
        oldSelIdx = curSelIdx;
        oldSelHeight = curHeight;
    }

    /**
     * Sentences after the expanded one report its shift; all others, or the state with no
     * expansion, report 0.
     */
    public float getExpandHeight(int index) {
        if (oldSelIdx >= 0 && index > oldSelIdx) return oldSelHeight;
        return 0;
    }

    /**
     * Re-queries pocket status for highlighted buttons, only ever setting it to true, and
     * refreshes the scrap flag on the first highlighted button.
     */
    public void reloadSelectedSentence() {
        if (selButtons != null) {
            for (UnderLineButton button : selButtons) {
                if (delegate.get().isPocketWord(button, button.isIdiom() && button.getIdiomWord()
                        != null ? button.getIdiomWord() : button.getText().toString())) {
                    button.setPocketWord(true);
                    button.requestLayout();
                }
            }

            if (selButtons.size() > 0) {
                selButtons.get(0).setScrap(delegate.get().isScrapped((int) selButtons.get(0).getTag()));
                selButtons.get(0).requestLayout();
            }
        }
    }
}
