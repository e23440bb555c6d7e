/*
 * Draws a radar chart sized from the view and its widest label: four grid rings, one spoke per
 * name, a half-transparent filled score polygon with an opaque outline, and the names just past
 * the spoke ends. Names and scores are set separately, and each setter triggers a redraw. The
 * score polygon is drawn only when there are at least as many scores as names.
 */
package com.mitabex.cooleer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Radar chart of the scores (0-100), one axis per name: the first axis points up, the others
 * follow clockwise. Each name is written at the end of its axis.
 */
public class DistributionView extends View {

    private static final int LEVELS = 4;    // grid rings at 25, 50, 75 and 100

    /**
     * The number of names sets the number of axes.
     */
    private String[] ability;
    /**
     * Scores are matched to names by position. Extra entries are ignored, and a shorter array
     * hides the score polygon.
     */
    private int[] abilityScore;
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DistributionView(Context context) {
        this(context, null);
    }

    public DistributionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DistributionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // density makes the grid stroke 1 dp wide.
        float density = getResources().getDisplayMetrics().density;
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.parseColor("#BBBBBB"));
        gridPaint.setStrokeWidth(density);
        scorePaint.setColor(Color.parseColor("#F5A623"));
        textPaint.setColor(Color.parseColor("#333333"));
        // A size in sp follows the user's font scale as well as the screen density.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setAbility(String[] ability) {
        this.ability = ability;
        invalidate();
    }

    public void setAbilityScore(int[] abilityScore) {
        this.abilityScore = abilityScore;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ability == null || ability.length == 0) return;
        int count = ability.length;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float textSize = textPaint.getTextSize();
        float maxTextWidth = 0;
        for (String name : ability) {
            maxTextWidth = Math.max(maxTextWidth, textPaint.measureText(name));
        }
        // Room is left around the chart for the names.
        float gap = textSize / 2;
        // Example: for a 400x300 view with a widest name of 60 px and a text size of 28, gap is
        // 14, so radius = min(200-60-14, 150-28-14) = min(126, 108) = 108.
        float radius = Math.min(cx - maxTextWidth - gap, cy - textSize - gap);
        // When the labels leave no room, nothing is drawn.
        if (radius <= 0) return;

        for (int level = 1; level <= LEVELS; level++) {
            // With radius 108, the rings fall at 27, 54, 81 and 108.
            canvas.drawPath(polygon(count, cx, cy, radius * level / LEVELS, null), gridPaint);
        }
        for (int i = 0; i < count; i++) {
            double angle = angle(i, count);
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), gridPaint);
        }

        // polygon reads scores[i] for every axis, so shorter arrays must be kept out here.
        if (abilityScore != null && abilityScore.length >= count) {
            scorePaint.setStyle(Paint.Style.FILL);
            // The paint is shared between the fill and the outline, so its alpha is set on every
            // draw: half for the fill, then back to full for the outline.
            scorePaint.setAlpha(0x80);
            Path scorePath = polygon(count, cx, cy, radius, abilityScore);
            canvas.drawPath(scorePath, scorePaint);
            scorePaint.setStyle(Paint.Style.STROKE);
            scorePaint.setStrokeWidth(gridPaint.getStrokeWidth() * 2);
            scorePaint.setAlpha(0xFF);
            canvas.drawPath(scorePath, scorePaint);
        }

        for (int i = 0; i < count; i++) {
            double angle = angle(i, count);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float x = cx + (radius + gap) * cos;
            float y = cy + (radius + gap) * sin;
            // The 0.1 margin treats spokes that are nearly vertical as top or bottom and centres
            // their text. On the right side, text starts at the point and runs away from the
            // chart; on the left side, it ends there.
            if (cos > 0.1f) {
                textPaint.setTextAlign(Paint.Align.LEFT);
            } else if (cos < -0.1f) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
            } else {
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
            // Baseline: above the top end, below the bottom end, centred beside the others.
            if (sin > 0.1f) {
                // Below the centre, the baseline drops a full text height so the name hangs under
                // the spoke end. A third of a height roughly centres side labels, and top labels
                // keep y as their baseline so they sit above.
                y += textSize;
            } else if (sin >= -0.1f) {
                y += textSize / 3;
            }
            canvas.drawText(ability[i], x, y, textPaint);
        }
    }

    /**
     * Axis i of count, clockwise from straight up.
     */
    private double angle(int i, int count) {
        // Canvas y grows downward, so -π/2 points up. With 4 axes, i = 1 gives angle 0, pointing
        // right, so the axes run clockwise on screen.
        return -Math.PI / 2 + 2 * Math.PI * i / count;
    }

    /**
     * The closed polygon through the axes at the given radius, or at score% of it when scores
     * are given.
     */
    private Path polygon(int count, float cx, float cy, float radius, int[] scores) {
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            // A score of 50 at radius 108 puts the vertex at 54, on the second ring. Values above
            // 100 reach past the outer ring.
            float r = scores == null ? radius : radius * scores[i] / 100f;
            double angle = angle(i, count);
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // close joins the last vertex back to the first, so the outline has no gap.
        path.close();
        return path;
    }
}
