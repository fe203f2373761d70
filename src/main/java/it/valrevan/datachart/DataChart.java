package it.valrevan.datachart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;
import java.util.List;

import unnamed.SlidingWindowCounter;

/**
 * Rolling rate chart of one traffic direction over the last 60 seconds. The data are the service's
 * samples (bytes counted at each sample's time); the rate of a sample is its bytes over the time
 * since the sample before it. The y axis scales to the highest rate, labelled in B/s or b/s with
 * decimal k/M/G prefixes.
 */
public class DataChart extends View {

    public enum DataUnit { BytesSec, BitsSec }

    private static final long WINDOW_MS = 60000;
    private static final int DIVISIONS = 5;
    private static final String[] PREFIXES = {"", "k", "M", "G", "T"};

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat numberFormat = new DecimalFormat("0.##");

    private String xText = "";
    private String yText = "";
    private DataUnit dataUnit = DataUnit.BytesSec;
    private List<SlidingWindowCounter.Sample> data;

    public DataChart(Context context) {
        this(context, null);
    }

    public DataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFF1E88E5);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        fillPaint.setColor(0x551E88E5);
        gridPaint.setColor(0x66888888);
        gridPaint.setStrokeWidth(density);
        textPaint.setColor(0xFF888888);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
    }

    public void setXText(String text) {
        xText = text;
        invalidate();
    }

    public void setYText(String text) {
        yText = text;
        invalidate();
    }

    public void setDataUnit(DataUnit unit) {
        dataUnit = unit;
        invalidate();
    }

    /** The samples of the last 60 seconds, oldest first; null clears the chart. */
    public void setData(List<SlidingWindowCounter.Sample> history) {
        data = history;
        invalidate();
    }

    /** Rate label of value (already in the chart's unit) with the prefix of the scale's top. */
    private String label(double value, int prefix) {
        return numberFormat.format(value / Math.pow(1000, prefix)) + " " + PREFIXES[prefix]
                + (dataUnit == DataUnit.BitsSec ? "b/s" : "B/s");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.currentTimeMillis();
        int count = data == null ? 0 : data.size();
        double factor = dataUnit == DataUnit.BitsSec ? 8000.0 : 1000.0;
        double[] rates = new double[count];
        double max = 0;
        for (int i = 0; i < count; i++) {
            SlidingWindowCounter.Sample sample = data.get(i);
            long span = i == 0 ? 1000 : Math.max(1, sample.timestamp - data.get(i - 1).timestamp);
            rates[i] = sample.value * factor / span;
            max = Math.max(max, rates[i]);
        }
        // The top of the scale: the smallest 1, 2 or 5 times a power of ten at or above the highest
        // rate, at least 1 k.
        double top = Math.pow(10, Math.floor(Math.log10(Math.max(max, 1000))));
        while (top < max) {
            top *= (String.valueOf((long) top).charAt(0) == '2') ? 2.5 : 2;
        }
        int prefix = Math.min(PREFIXES.length - 1, (int) Math.floor(Math.log10(top) / 3));

        float textHeight = textPaint.getFontSpacing();
        float labelWidth = textPaint.measureText(label(top, prefix));
        for (int i = 1; i < DIVISIONS; i++) {
            labelWidth = Math.max(labelWidth, textPaint.measureText(label(top * i / DIVISIONS, prefix)));
        }
        float gap = textHeight / 3;
        float left = getPaddingLeft() + labelWidth + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float top0 = getPaddingTop() + textHeight + gap;
        float bottom = getHeight() - getPaddingBottom() - textHeight - gap;
        if (right <= left || bottom <= top0) {
            return;
        }
        float width = right - left;
        float height = bottom - top0;

        canvas.drawText(yText, left, getPaddingTop() + textHeight - textPaint.descent(), textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(xText, left + width / 2, getHeight() - getPaddingBottom() - textPaint.descent(), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= DIVISIONS; i++) {
            float y = bottom - height * i / DIVISIONS;
            canvas.drawLine(left, y, right, y, gridPaint);
            canvas.drawText(label(top * i / DIVISIONS, prefix), left - gap, y + textHeight / 3, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        // A vertical line every 10 seconds; the right edge is now.
        for (int s = 0; s <= 60; s += 10) {
            float x = right - width * s / 60;
            canvas.drawLine(x, top0, x, bottom, gridPaint);
        }

        Path line = new Path();
        Path area = new Path();
        float firstX = 0;
        float lastX = 0;
        for (int i = 0; i < count; i++) {
            long age = now - data.get(i).timestamp;
            float x = right - width * Math.min(Math.max(age, 0), WINDOW_MS) / WINDOW_MS;
            float y = (float) (bottom - height * rates[i] / top);
            if (i == 0) {
                firstX = x;
                line.moveTo(x, y);
                area.moveTo(x, bottom);
            } else {
                line.lineTo(x, y);
            }
            area.lineTo(x, y);
            lastX = x;
        }
        if (count > 0) {
            area.lineTo(lastX, bottom);
            area.lineTo(firstX, bottom);
            area.close();
            canvas.drawPath(area, fillPaint);
            canvas.drawPath(line, linePaint);
        }
    }
}
