/*
 * Draws a foreground drawable over the inset-covered edges of a LinearLayout, on top of its
 * children. The drawable comes from the insetForeground attribute of the ScrimInsetsFrameLayout
 * styleable. fitSystemWindows records the inset sizes and turns drawing on when a drawable exists.
 * draw then fills the top, bottom, left and right strips from those sizes, and paints nothing
 * before the first insets arrive.
 */
package com.mivorio.dev137436.app256721;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();
    private LinearInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.readStyleAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs,
                                   final int defStyle) {
        super(context, attrs, defStyle);
        this.readStyleAttributes(context, attrs, defStyle);
    }

    private void readStyleAttributes(final Context context, final AttributeSet attrs,
                                     final int defStyle) {
        final TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle,
                        0);
        // If no attributes are returned, the drawable is left null and no scrim is ever drawn.
        if (typedArray == null) return;

        this.scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        typedArray.recycle();

        // Drawing stays off until fitSystemWindows runs; it is turned on there only if a drawable
        // was found.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            final int sc = canvas.save();

            // Translating by the scroll offset keeps the strips fixed to the visible region, not
            // to the scrolled content.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // With width 720, height 1280, top 50 and bottom 96, the top strip is (0,0,720,50) and
            // the bottom strip is (0,1184,720,1280); the side strips cover 50 to 1184 vertically.
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds
                    .set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A copy is kept so that the caller reusing its Rect cannot change these insets; true
        // tells the framework the insets were consumed here.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.scrimDrawable != null) {
            // Makes the drawable's invalidations redraw this view while attached;
            // onDetachedFromWindow unhooks it.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final LinearInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface LinearInsetsCallback {
    }
}
