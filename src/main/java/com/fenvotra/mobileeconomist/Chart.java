/*
 * Draws report items either as a bar chart (chartType 0) or as a tilted pie (chartType 1), with
 * the name and formatted amount of one selected item shown underneath. Callers must set items,
 * total, economist, categoryType and chartType before the view is sized, because onSizeChanged
 * reads items and total to fix bounds, barWidth and the first pie angle. onTouchEvent turns drags
 * into touchX or into pie rotations of startAngle and calls invalidate. onDraw then picks the
 * selected bar or slice from those values and keeps its label text in nameText and amountText.
 */
package com.fenvotra.mobileeconomist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class Chart extends View {
    public Chart(Context context) {
        super(context);

        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setStrokeWidth(1);
        textPaint.setTextSize(dpToPx(14));
    }

    public MobileEconomist economist;
    public int categoryType;

    public ArrayList items;
    public double total;

    /**
     * 0 selects the bar chart and 1 the pie; any other value draws nothing and leaves bounds null.
     */
    public int chartType = 0;
    public double startAngle = 0;
    /**
     * A cursor x in pixels that is moved by drag deltas, not the finger position; 0 means no drag
     * yet, which makes onDraw label the first bar.
     */
    public double touchX = 0;
    /**
     * The finger angle around the pie center at the last DOWN or MOVE, so the next move can become
     * a rotation.
     */
    private double touchAngle = 0;
    private double lastTouchX = 0;
    private RectF bounds = null;
    float barWidth;
    private int[] colors={0xFF8B0000,
            0xFFFF4500,0xFFFFD700,0xFFFFE4B5,0xFFBDB76B,0xFF9ACD32,
            0xFF228B22,0xFF20B2AA,0xFF7FFFD4,0xFF87CEFA,0xFF4169E1,
            0xFF8A2BE2,0xFF4B0082,0xFF483D8B,0xFF696969};
    int selectedBar = 0;
    private String nameText = "";
    private String amountText = "";
    /**
     * Starts at -1 so the first pie draw always treats the slice at 90 degrees as newly selected
     * and fills the label.
     */
    int selectedSlice = -1;


    private Paint textPaint = new Paint();

    /**
     * Returns the direction from (x1,y1) to (x2,y2) in degrees from 0 to 360, clockwise on screen
     * because y grows downward, matching Canvas.drawArc; for example x=-1, y=1 gives atan(1)=45
     * and then 180-45=135.
     */
    private double angleOf(float x1, float y1, float x2, float y2) {
        double angle;
        float x = x2 - x1;
        float y = y2 - y1;

        angle = Math.atan(Math.abs(y / x)) * 180 / Math.PI;
        if (x < 0) {
            if (y < 0) {
                angle += 180;
            } else {
                angle = 180 - angle;
            }
        } else {
            if (y < 0) {
                angle = 360 - angle;
            }
        }

        return angle;
    }

    /**
     * Maps angles from -360 upward into the range 0 to 360, so -30 becomes 330 and 370 becomes 10.
     */
    private float normalizeAngle(float angle) {
        if (angle < 0) {
            angle += 360;
        }
        return angle % 360;
    }

    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus 0.5, truncated to 5.
     */
    private int dpToPx(double dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * Cycles through the 15 colors, so index 16 gets colors[1].
     */
    private int colorAt(int index) {
        if (index < colors.length) {
            return colors[index];
        } else {
            return colors[index % colors.length];
        }
    }

    /**
     * Scales only the HSV brightness, so 0.75 keeps the hue and makes the side layers 25% darker.
     */
    private int darken(int color, double coeff) {
        float[] hsv = new float[3];

        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hsv[2] *= coeff;

        return Color.HSVToColor(hsv);
    }

    /**
     * Rotates the angles so ang1 lands on 0, then tests that deg lies strictly inside the arc up
     * to ang2. With ang1=60, ang2=120 and deg=90, x is 300, ang2 becomes 60 and first becomes 30,
     * so the result is true. Equal ends count as a full circle, as for a single item sweeping 360
     * degrees.
     */
    private boolean isAngleInRange(float ang1, float ang2, float deg) {
        if (ang1 == ang2)
            return true;
        else {
            float x, first, second;

            x = 360 - ang1;
            ang2 = normalizeAngle(ang2 + x);
            first = normalizeAngle(deg + x);
            return (ang2 > first) && (first > 0);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        int hDelta;
        float offset;
        Paint paint;

        // An empty report draws nothing, which also keeps the bar math from reading items.get(0).
        if (items.size() == 0) return;
        textPaint.setColor(economist.reportTextColor);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);

        if (chartType == 0) {
            float height;
            float val;
            float k;

            height = (bounds.bottom - bounds.top - dpToPx(18));
            // k reduces to total divided by the first amount, so every bar is sized relative to
            // the first item, whose bar fills height.
            k = height / (float) (((ReportItem) items.get(0)).amount * height / total); // scale so the first item fills the height
            // Draws the bars repeatedly, shifted from 5dp down to 1px right and up; the darker
            // copies go first and the full-color pass lands on top, giving the bars depth.
            for (hDelta = dpToPx(5); hDelta > 0; hDelta--) {
                // Each bar gets a slot of 2*barWidth, so a bar and its gap are equally wide.
                offset = (barWidth - dpToPx(5)) / 2;
                for (int i = 0; i < items.size(); i++) {
                    int color = colorAt(i);
                    if (hDelta != 1)
                        color = darken(color, 0.75);
                    paint.setColor(color);

                    val = (float) (k * ((ReportItem) items.get(i)).amount * height / total);
                    canvas.drawRect(bounds.left + offset + hDelta, dpToPx(18) + height - val - hDelta,
                            bounds.left + offset + barWidth + hDelta, bounds.bottom - hDelta, paint);

                    if (hDelta == 1) {
                        float start = bounds.left + offset;
                        float end = bounds.left + offset + barWidth;

                        // Before any drag the first bar is labelled; after that the label changes
                        // only when touchX enters a different bar.
                        if ((touchX == 0) && (i == 0)) {
                            nameText = economist.getCategoryName(Integer.valueOf(((ReportItem) items.get(i)).key), categoryType);
                            amountText = economist.formatWithSeparators(economist.formatPrecise(((ReportItem) items.get(i)).amount), true);
                        } else {
                            if ((touchX >= start) && (touchX <= end) && (selectedBar != i)) {
                                selectedBar = i;
                                nameText = economist.getCategoryName(Integer.valueOf(((ReportItem) items.get(i)).key), categoryType);
                                amountText = economist.formatWithSeparators(economist.formatPrecise(((ReportItem) items.get(i)).amount), true);

                            }
                        }
                    }

                    offset += barWidth * 2;
                }
            }


            canvas.drawText(nameText + " " + amountText, bounds.left, bounds.bottom + dpToPx(32), textPaint);
            // The marker dot sits under the selected bar, at about its center.
            canvas.drawCircle(bounds.left + barWidth - dpToPx(1) + 2 * selectedBar * barWidth,bounds.bottom + dpToPx(11), dpToPx(3), textPaint);
        }

        if (chartType == 1) {
            startAngle = startAngle % 360;

            // Gives the pie a 10dp thickness by redrawing it one pixel lower on each pass, with
            // the front colors drawn last at hDelta 1.
            for (hDelta = dpToPx(10); hDelta > 0; hDelta--) {
                offset = 0;
                for (int i = 0; i < items.size(); i++) {
                    int color;
                    float sweep, start;

                    sweep = (float) (360 * ((ReportItem) items.get(i)).amount / total);
                    start = (float) startAngle + offset;
                    color = colorAt(i);
                    if (hDelta != 1)
                        color = darken(color, 0.75);
                    paint.setColor(color);

                    float start2 = start % 360;
                    if (start2<0) start2 += 360;
                    float end = (start + sweep) % 360;
                    if (end<0) end += 360;

                    // The selected slice is the one covering 90 degrees, which is straight down,
                    // above the marker dot drawn below the pie.
                    if ((hDelta == 1) && (isAngleInRange(start2, end, 90)) && (selectedSlice!=i)) {
                        selectedSlice = i;
                        nameText = economist.getCategoryName(Integer.valueOf(((ReportItem) items.get(i)).key), categoryType);
                        amountText = economist.formatWithSeparators(economist.formatPrecise(((ReportItem) items.get(i)).amount), true);
                    }

                    if ((start2>=0) || (end<=180) || (hDelta==1))
                       canvas.drawArc(new RectF(bounds.left, bounds.top + hDelta, bounds.right, bounds.bottom + hDelta), start, sweep, true, paint);

                    offset += sweep;
                }
            }


            canvas.drawText(nameText + " " + amountText, 
            		        bounds.left + bounds.width() / 2 - textPaint.measureText(nameText + " " + amountText) /2, bounds.bottom + dpToPx(38), textPaint);
            canvas.drawCircle(bounds.left + bounds.width() / 2, bounds.bottom + dpToPx(18), dpToPx(3), textPaint);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (chartType == 0) {
            // Leaves 36dp under the bars (42dp under the pie) for the marker dot and the label
            // text.
            bounds = new RectF(0 + dpToPx(6), 0 + dpToPx(10), w - dpToPx(6), h - dpToPx(36));
            // With a width of 300 and 5 items, barWidth is 30.
            if (items.size() > 0)
                barWidth = bounds.width() / (float) items.size() / 2; 
        }
        if (chartType == 1) {
            bounds = new RectF(0 + dpToPx(6), 0 + dpToPx(10), w - dpToPx(6), h - dpToPx(42));
            if (items.size() > 0)
                startAngle = 90 - (float) (180 * ((ReportItem) items.get(0)).amount / total);            
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:

            if (chartType == 0) lastTouchX = e.getX();
            if (chartType == 1) touchAngle = angleOf(bounds.centerX(), bounds.centerY(), e.getX(), e.getY());
            break;

        case MotionEvent.ACTION_MOVE:
            if (chartType == 0) {
               float x = e.getX();
               // Asks the view two levels up not to intercept this gesture, so the drag keeps
               // reaching the chart.
               this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
               touchX = touchX + x - lastTouchX;
               lastTouchX = x;

               // Wraps the cursor from one edge to the other, so dragging past the last bar
               // returns to the first.
               if (touchX > bounds.right) touchX = bounds.left;
               if (touchX < bounds.left) touchX = bounds.right;

               invalidate();
            }
            if (chartType == 1) {
               double angle;

               angle = angleOf(bounds.centerX(), bounds.centerY(), e.getX(), e.getY());

               this.getParent().getParent().requestDisallowInterceptTouchEvent(true);

               // Adds the angle change since the last event; a jump from 359 to 1 adds -358, which
               // modulo 360 is a 2 degree turn.
               startAngle = startAngle + angle - touchAngle;
               touchAngle = angle;

               invalidate();
            }

            break;
 
        default:
            break;
        } 
        // Always consumes the event so that MOVE events keep arriving after DOWN.
        return true;
    }
}
