/*
 * Lays out one button per word of a sentence, flowing them left to right in rows inside a
 * RelativeLayout by setting each button's margins by hand. A delegate supplies the buttons,
 * decorates each one and returns a DicWord for it, and decides whether a tapped button hides.
 * setSentence drives the work: adjustWordButtons makes the pool at least as large as the sentence
 * and hides extras, then displayWordButtons sizes and places each button and records the total
 * height, which onMeasure then uses. The delegate must be set first; without it setSentence
 * returns an empty list.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obviren.erc0127.model.DicWord;
import com.obviren.erc0127.util.LayoutUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ButtonsView extends RelativeLayout implements View.OnClickListener {
    /**
     * The view holds these callbacks weakly. getButton creates pool buttons, decorateButton
     * receives the raw word (with any | or ;) plus the whole sentence, and didClickButtonHideMe
     * receives the displayed text.
     */
    public interface ButtonsViewDelegate {
        UnderLineButton getButton();
        DicWord decorateButton(Button uBtn, String word, List<String> sentence);
        boolean didClickButtonHideMe(String word, Button uBtn);
    }

    /**
     * Distinct DicWords gathered during the last setSentence; the same list object is returned to
     * callers and is cleared on the next call.
     */
    private List<DicWord> dicWords;
    /**
     * Reusable pool in which list index equals the button's tag; the shown code only adds buttons
     * and sets surplus ones GONE, never removing them from the view.
     */
    List<Button> buttons = new ArrayList<Button>();
    /**
     * Held weakly, so the caller must keep the delegate alive.
     */
    WeakReference<ButtonsViewDelegate> delegate;
    /**
     * Dashed outline, 4 px on and 5 px off, one dip wide, handed to every pool button.
     */
    private final Paint dicWordPaint;
    private final Paint pocketWordPaint;

    private boolean isFillButtons;
    private int marginRight;
    private int minButtonWidth;
    private int marginBottom;
    private int textColor;
    /**
     * Height computed by the last displayWordButtons; zero until then.
     */
    private int buttonsHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until a sentence has been laid out the normal measurement applies. After that the height
        // is forced to buttonsHeight, which resolveSize caps under an AT_MOST limit or replaces
        // with the given size under EXACTLY.
        if (buttonsHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resolveSize(buttonsHeight, heightMeasureSpec), MeasureSpec.EXACTLY));
        }
    }

    public ButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dicWords = new ArrayList<DicWord>();
        // Pixels per dip, used as the stroke width for both outline paints.
        float screenDensity = LayoutUtil.getDipToPixel(1, context);

        dicWordPaint = new Paint();
        dicWordPaint.setARGB(255, 64, 64, 64);
        dicWordPaint.setStyle(Paint.Style.STROKE);
        dicWordPaint.setStrokeWidth(screenDensity);
        dicWordPaint.setPathEffect(new DashPathEffect(new float[]{4, 5}, 0));

        pocketWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pocketWordPaint.setARGB(255, 64, 64, 64);
        pocketWordPaint.setStyle(Paint.Style.STROKE);
        pocketWordPaint.setStrokeWidth(screenDensity);
    }

    public void setDelegate(ButtonsViewDelegate delegate) {
        this.delegate = new WeakReference<ButtonsViewDelegate>(delegate);
        // Ensures at least one button exists, so displayWordButtons has a sample to read padding
        // and text size from.
        adjustWordButtons(1);
    }

    public List<DicWord> setSentence(List words) {
        dicWords.clear();
        // dicWords was just cleared, so the empty list is returned when no live delegate exists.
        if (delegate == null || delegate.get() == null) {
            return dicWords;
        }
        int sentenceSize = words.size();
        adjustWordButtons(sentenceSize);
        displayWordButtons(words);
        return dicWords;
    }

    private void displayWordButtons(List<String> words) {
        if (buttons.size() <= 0) {
            return;
        }
        int buttonX = 0, buttonY = 0;
        int actualWidth = getActualWidth();
        // A leading "-" word switches to multi-line mode, where every later "-" forces a new row;
        // the "-" words still get their own buttons.
        boolean multiLine = (words.size() > 0 && words.get(0).equals("-"));
        Button sampleButton = buttons.get(0);
        // Every button is taken to share the first button's padding, left icon and text size, so
        // these are measured once here.
        int paddings = sampleButton.getPaddingLeft() + sampleButton.getPaddingRight() + sampleButton.getCompoundDrawablePadding();
        int iconWidth = sampleButton.getCompoundDrawables()[0] != null ? sampleButton.getCompoundDrawables()[0].getIntrinsicWidth() : 0;
        paddings += iconWidth;
        int vPaddings = sampleButton.getPaddingTop() + sampleButton.getPaddingBottom();
        // Row height is vertical padding plus 1.3 times the text size; e.g. padding 10 + 10 and
        // text size 40 gives 20 + 52 = 72.
        int buttonHeight = (int)(vPaddings + sampleButton.getTextSize() * 1.3);
        for (int w = 0; w < words.size(); w++) {
            String word = words.get(w);
            Button uBtn = buttons.get(w);
            // Re-shows buttons hidden by a previous shorter sentence or by a click.
            uBtn.setVisibility(VISIBLE);
            // The separators | and ; are stripped only from the shown text; the delegate still
            // sees the raw word.
            String displayWord = word.replace("|", "").replace(";", "");
            uBtn.setText(displayWord);
            if (delegate != null) {
                DicWord dicWord = delegate.get().decorateButton(uBtn, word, words);
                // Duplicates are dropped by equals, so two buttons can map to a single DicWord
                // entry.
                if (dicWord != null && !dicWords.contains(dicWord)) {
                    dicWords.add(dicWord);
                }
            }
            // Width is text width plus horizontal padding plus left icon, at least minButtonWidth;
            // e.g. text 50, padding 30, no icon and minimum 60 give 80.
            int buttonWidth = (int) uBtn.getPaint().measureText(displayWord);
            buttonWidth += paddings;
            buttonWidth = Math.max(minButtonWidth, buttonWidth);
            // A button that would reach or pass the right edge starts a new row at x = 0, unless it
            // is the first of its row. If fill mode is on, the finished row is stretched first.
            if (buttonX > 0 && buttonX + buttonWidth >= actualWidth) {
                if (isFillButtons()) {
                    resizeButtonsAtRow(buttonY, w);
                }
                buttonY += buttonHeight + marginBottom;
                buttonX = 0;
            } else if (multiLine && word.equals("-") && w > 0) {
                buttonY += buttonHeight + marginBottom;
                buttonX = 0;
            }
            // Fresh params carry only left and top margins, so a button's position comes entirely
            // from its offset from the parent's top-left.
            LayoutParams layoutParams = new LayoutParams(buttonWidth, buttonHeight);
            layoutParams.setMargins(buttonX, buttonY, 0, 0);
            uBtn.setLayoutParams(layoutParams);
            buttonX += buttonWidth + marginRight;
        }
        // Bottom of the last row plus one bottom margin; e.g. two rows of 72 with marginBottom 8
        // give 80 + 72 + 8 = 160. An empty sentence still yields one row's height.
        buttonsHeight = buttonY + buttonHeight + marginBottom;
    }

    /**
     * Uses the size from the last layout pass, so it is 0 before the first one.
     */
    private int getActualWidth() {
        return getWidth() - (getPaddingLeft() + getPaddingRight());
    }

    /**
     * The row is the buttons before rowEndIdx whose topMargin equals rowY. Leftover width is
     * split equally among them. Example: width 300, last button ends at 260, 3 buttons → 13.3
     * each; button k moves right by k × 13.3 and grows 13.3, truncated to int.
     */
    private void resizeButtonsAtRow(int rowY, int rowEndIdx) {
        int buttonCountAtRow = 0;
        for (int w = 0; w < rowEndIdx; w++) {
            Button uBtn = buttons.get(w);
            LayoutParams layoutParams = (LayoutParams) uBtn.getLayoutParams();
            if (layoutParams.topMargin == rowY) {
                buttonCountAtRow++;
            }
        }
        int actualWidth = getActualWidth();
        LayoutParams layoutParams = (LayoutParams) buttons.get(rowEndIdx - 1).getLayoutParams();
        float remainingWidth = actualWidth - (layoutParams.leftMargin + layoutParams.width);
        float onePieceWidth = remainingWidth / buttonCountAtRow;
        // The row's buttons are the last buttonCountAtRow ones before rowEndIdx, because rows are
        // filled in index order.
        int startIndex = rowEndIdx - buttonCountAtRow;
        for (int w = 0; w < buttonCountAtRow; w++) {
            Button uBtn = buttons.get(startIndex + w);
            layoutParams = (LayoutParams) uBtn.getLayoutParams();
            float sumOfPiece = w * onePieceWidth;
            layoutParams.leftMargin += sumOfPiece;
            layoutParams.width += onePieceWidth;
            uBtn.setLayoutParams(layoutParams);
        }
    }

    /**
     * Grows the pool to sentenceSize, or hides the surplus tail with GONE; an equal size changes
     * nothing, and displayWordButtons later makes the kept buttons visible again.
     */
    private void adjustWordButtons(int sentenceSize) {
        UnderLineButton uBtn;
        if (buttons.size() < sentenceSize) {
            int count = sentenceSize - buttons.size();
            for (int w = 0; w < count; w++) {
                if (delegate != null) {
                    uBtn = delegate.get().getButton();
                } else {
                    uBtn = getDefaultButton();
                }
                uBtn.setPocketWordPaint(pocketWordPaint);
                uBtn.setDicWordPaint(dicWordPaint);
                uBtn.setOnClickListener(this);
                // The tag is the button's index, read before it is added.
                uBtn.setTag(buttons.size());
                buttons.add(uBtn);
                addView(uBtn, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
        } else if (buttons.size() > sentenceSize) {
            int count = buttons.size() - sentenceSize;
            for (int w = 0; w < count; w++) {
                // Counts from the end, so exactly the last count buttons are hidden.
                buttons.get(buttons.size() - (w + 1)).setVisibility(View.GONE);
            }
        }
    }

    private UnderLineButton getDefaultButton() {
        return new UnderLineButton(getContext(), null);
    }

    @Override
    public void onClick(View v) {
        Button button = (Button) v;
        String word = button.getText().toString();
        // The text passed is the displayed word, already without | and ;. INVISIBLE keeps the
        // button's space, so the other buttons do not move.
        if (this.delegate != null && this.delegate.get() != null && this.delegate.get().didClickButtonHideMe(word, button)) {
            button.setVisibility(INVISIBLE);
        }
    }

    public boolean isFillButtons() {
        return isFillButtons;
    }

    public void setFillButtons(boolean isFillButtons) {
        this.isFillButtons = isFillButtons;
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

    public List<Button> getButtons() {
        return buttons;
    }

    /**
     * Returns index + 1 of the last VISIBLE button, so hidden buttons before it are still counted;
     * e.g. VISIBLE, INVISIBLE, VISIBLE, GONE gives 3. Returns -1 when none is visible.
     */
    public int getVisibleButtonCount() {
        for (int w = buttons.size() - 1; w >= 0; w--) {
            Button uBtn = buttons.get(w);
            if (uBtn.getVisibility() == VISIBLE) {
                return w + 1;
            }
        }
        return -1;
    }

    /**
     * Applies the color last given to setTextColor to every pool button, hidden ones included.
     */
    public void normalizeButtonColor() {
        for (Button uBtn : buttons) {
            uBtn.setTextColor(textColor);
        }
    }

    /**
     * Only stores the color; it takes effect on the next normalizeButtonColor.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getButtonsHeight() {
        return buttonsHeight;
    }
}
