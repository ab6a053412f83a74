/*
 * Draws a square grid of patternSize by patternSize dots scaled to the view, turns touch positions
 * into an ordered list of cells, and paints the joined path in blue, or in red after setWrong. A
 * down touch clears the last pattern, each move adds the dot under the finger if it is within
 * reach, and lifting passes a copy of the list to the listener. Stealth mode hides the path and
 * the joined colours but leaves touch handling the same.
 */
package nu.talrolor.lock.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of dots that the finger joins into a pattern. Each dot joins once, when the finger reaches
 * it; the listener gets the pattern when the finger lifts.
 */
public class PatternView extends View {

    public static class Cell {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Cell> pattern = new ArrayList<>();
    private int patternSize = 3;
    private boolean stealthMode = false;
    private boolean wrong = false;
    /**
     * Last touch point, used by onDraw for the trailing line from the last dot while drawing is
     * true.
     */
    private float fingerX, fingerY;
    private boolean drawing = false;
    private OnPatternListener listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(12);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setPatternSize(int patternSize) {
        this.patternSize = patternSize;
        clearPattern();
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    public boolean isInStealthMode() {
        return stealthMode;
    }

    /** Shows the pattern drawn as wrong, in red, until it is cleared. */
    public void setWrong() {
        wrong = true;
        invalidate();
    }

    public boolean isWrong() {
        return wrong;
    }

    public void clearPattern() {
        pattern.clear();
        wrong = false;
        drawing = false;
        invalidate();
    }

    private float centerX(int column) {
        // Each column is an equal slice of the width with its dot at the middle; width 300, size
        // 3, column 2 gives 2.5 * 300 / 3 = 250.
        return (column + 0.5f) * getWidth() / patternSize;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / patternSize;
    }

    private Cell cellAt(float x, float y) {
        // Integer truncation picks the slot; with width 300 and size 3, x = 299 gives column 2,
        // while x = 300 gives 3 and is rejected by the bounds check.
        int column = (int) (x * patternSize / getWidth());
        int row = (int) (y * patternSize / getHeight());
        if (row < 0 || column < 0 || row >= patternSize || column >= patternSize) {
            return null;
        }
        // A dot is hit only within a third of a slot of its centre: for 300 by 300 and size 3 the
        // radius is 300 / 9 ≈ 33.3, so a touch at (90, 50) is 40 from the centre (50, 50) and
        // joins nothing.
        float radius = Math.min(getWidth(), getHeight()) / (3f * patternSize);
        if (Math.hypot(x - centerX(column), y - centerY(row)) > radius) {
            return null;
        }
        // A dot already in the pattern gives null, so passing over it again adds nothing and no
        // dot joins twice.
        return isJoined(row, column) ? null : new Cell(row, column);
    }

    private boolean isJoined(int row, int column) {
        for (Cell cell : pattern) {
            if (cell.row == row && cell.column == column) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new pattern and also clears the red state of a wrong one.
                clearPattern();
                drawing = true;
                // fall through: the first dot can be under the finger
            case MotionEvent.ACTION_MOVE:
                fingerX = event.getX();
                fingerY = event.getY();
                Cell cell = cellAt(fingerX, fingerY);
                if (cell != null) {
                    pattern.add(cell);
                }
                invalidate();
                // Returning true on down is what keeps this view receiving the move and up events
                // of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
                drawing = false;
                invalidate();
                // A gesture that touched no dot reports nothing; the listener gets a copy, so the
                // next down clearing the list leaves what it holds unchanged.
                if (listener != null && !pattern.isEmpty()) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
        }
        // Other actions, such as cancel, go to View's default handling and leave the pattern and
        // the drawing flag as they are.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineColor = wrong ? Color.RED : Color.rgb(2, 136, 209);
        // The dot radius is an eighth of a slot: a 300 by 300 view with size 3 gives 300 / 24 =
        // 12.5.
        float dot = Math.min(getWidth(), getHeight()) / (8f * patternSize);
        if (!stealthMode) {
            paint.setColor(lineColor);
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
            }
            if (drawing && !pattern.isEmpty()) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, paint);
            }
        }
        for (int row = 0; row < patternSize; row++) {
            for (int column = 0; column < patternSize; column++) {
                // In stealth mode every dot is gray, so the chosen dots do not show either.
                paint.setColor(!stealthMode && isJoined(row, column) ? lineColor : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), dot, paint);
            }
        }
    }
}
