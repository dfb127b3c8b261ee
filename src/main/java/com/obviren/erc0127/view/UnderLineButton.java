/*
 * Draws markers over a button's text: an underline for pocket or dictionary words, and a small
 * circle near the top-left for scrap, question or note words. Callers set the paints and flags,
 * and onDraw only reads them. The setters do not redraw, so the caller must trigger a redraw after
 * changing them. Idiom flags let the underline run across the right margin so the words of an
 * idiom look joined.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class UnderLineButton extends AppCompatButton {
    private Paint dicWordPaint;
    private Paint pocketWordPaint;
    private Paint scrapPaint;
    private Paint samNotePaint;
    private boolean pocketWord, dicword, question, scrap, samNote;
    private boolean isIdiom, isLastIdiomWord;
    /**
     * idiomWord is only stored and returned here and plays no part in drawing.
     */
    private String idiomWord;
    /**
     * marginRight is the right-hand gap left out of the underline.
     */
    private int marginRight;

    public UnderLineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDicWordPaint(Paint dicWordPaint) {
        this.dicWordPaint = dicWordPaint;
    }

    public void setPocketWordPaint(Paint pocketWordPaint) {
        this.pocketWordPaint = pocketWordPaint;
    }

    public void setScrapPaint(Paint scrapPaint){
        this.scrapPaint = scrapPaint;
    }

    public void setSamNotePaint(Paint samNotePaint){
        this.samNotePaint = samNotePaint;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first, so the markers paint over it.
        super.onDraw(canvas);

        if (pocketWord || dicword) {
            // The line sits one stroke width above the bottom, using pocketWordPaint's width even
            // for dictionary words. pocketWordPaint must therefore be set whenever either flag is
            // on.
            float lineY = getHeight() - pocketWordPaint.getStrokeWidth();

            Path path = new Path();
            path.moveTo(0, lineY);
            // For example, with a width of 120 and marginRight of 8, the line ends at 112. For an
            // idiom word that is not the last one, it runs to 120 and meets the next word.
            path.lineTo(getWidth() - (isIdiom && !isLastIdiomWord ? 0 : marginRight), lineY);

            // Pocket words take precedence when both flags are set.
            if (pocketWord) {
                canvas.drawPath(path, pocketWordPaint);
            } else {
                canvas.drawPath(path, dicWordPaint);
            }
        }

        if (scrap || question || samNote) {
            // Scrap and question share scrapPaint, and the note circle is drawn only when neither
            // is set. With a stroke width s, the oval fills the square from (s, s) to (2s, 2s).
            // For example, s = 6 gives a 6-pixel circle starting at 6, 6.
            if (scrap || question) {
                RectF rectf = new RectF(0 + scrapPaint.getStrokeWidth(),
                        scrapPaint.getStrokeWidth(),
                        0 + scrapPaint.getStrokeWidth() * 2,
                        scrapPaint.getStrokeWidth() * 2);

                canvas.drawOval(rectf, scrapPaint);
            }
            else {
                RectF rectf = new RectF(0 + samNotePaint.getStrokeWidth(),
                        samNotePaint.getStrokeWidth(),
                        0 + samNotePaint.getStrokeWidth() * 2,
                        samNotePaint.getStrokeWidth() * 2);

                canvas.drawOval(rectf, samNotePaint);
            }
        }
    }

    public void setPocketWord(boolean pocketWord) {
        this.pocketWord = pocketWord;
    }

    public void setDicword(boolean dicword) {
        this.dicword = dicword;
    }

    public void setQuestion(boolean question) {
        this.question = question;
    }

    public void setScrap(boolean scrap) {
        this.scrap = scrap;
    }

    public void setSamNote(boolean samNote) {
        this.samNote = samNote;
    }

    public void setIdiom(boolean isIdiom) {
        this.isIdiom = isIdiom;
    }

    public void setLastIdiomWord(boolean lastIdiomWord) {
        isLastIdiomWord = lastIdiomWord;
    }

    public boolean isIdiom() {
        return isIdiom;
    }

    public boolean isLastIdiomWord() {
        return isLastIdiomWord;
    }

    public String getIdiomWord() {
        return idiomWord;
    }

    public void setIdiomWord(String idiomWord) {
        this.idiomWord = idiomWord;
    }
}
