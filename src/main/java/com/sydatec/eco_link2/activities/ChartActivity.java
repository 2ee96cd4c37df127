/*
 * Shows one counter's stored counts as a line chart, or a centred message when nothing is stored.
 * onCreate takes the serial from the intent, loads its rows through DataCountDAO (closing it
 * before anything is drawn) and hands them to ChartView. ChartView builds one legend label per
 * channel in its constructor. onDraw then lays out the period and the legend at the top and the
 * axes below them. It draws one coloured polyline per channel, scaled between zero and the highest
 * count of any channel, and between the first and the last row's times.
 */
package com.sydatec.eco_link2.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.DataCountDAO;
import com.sydatec.eco_link2.models.DataCounts;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Chart of the counts retrieved from one counter (String extra "serial") and stored in the
 * DataCount table: one line per channel over time.
 */
public class ChartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same serial is both the screen title and the key of the DAO query.
        String serial = getIntent().getStringExtra("serial");
        setTitle(serial);

        DataCountDAO dao = new DataCountDAO(this);
        dao.open();
        DataCounts data = dao.getDataCounts(serial);
        dao.close();

        // The chart is built only when at least one row exists, because onDraw reads rows.get(0)
        // without checking.
        if (data.getListeData().isEmpty()) {
            TextView noData = new TextView(this);
            noData.setText(R.string.chart_no_data);
            noData.setGravity(Gravity.CENTER);
            noData.setPadding(32, 32, 32, 32);
            setContentView(noData);
        } else {
            setContentView(new ChartView(this, data));
        }
    }

    /**
     * Counts (vertical) against time (horizontal), a coloured line and legend entry per channel.
     */
    private static class ChartView extends View {
        /**
         * Channel colours, taken by index modulo six, so a seventh channel reuses the first
         * colour.
         */
        private static final int[] COLORS = {0xFF2E7D32, 0xFF1565C0, 0xFFE65100, 0xFF6A1B9A, 0xFFC62828, 0xFF00838F};

        private final DataCounts mData;
        private final String[] mLabels;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Pixels per dp: the text size, the stroke widths and the dot radius all scale with it.
         */
        private final float mDensity;

        public ChartView(Context context, DataCounts data) {
            super(context);
            mData = data;
            setBackgroundColor(Color.WHITE);
            mDensity = context.getResources().getDisplayMetrics().density;
            // Practice and way are stored as the ordinals of Practice's enums.
            int nb = data.getChannel().size();
            mLabels = new String[nb];
            Practice.PracticeName[] names = Practice.PracticeName.values();
            Practice.PracticeWay[] ways = Practice.PracticeWay.values();
            for (int i = 0; i < nb; i++) {
                int p = data.getPractice().get(i);
                int w = data.getWay().get(i);
                // An ordinal outside its enum, for example a negative practice, shows UNDEFINED
                // instead of throwing.
                mLabels[i] = Practice.getPracticeName(context, p >= 0 && p < names.length ? names[p] : Practice.PracticeName.UNDEFINED)
                        + " - " + Practice.getWayName(context, w >= 0 && w < ways.length ? ways[w] : Practice.PracticeWay.UNDEFINED);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            ArrayList<ArrayList<Object>> rows = mData.getListeData();
            // 12 dp of text in pixels: density 2 gives 24 px, and every spacing below is a
            // multiple of it.
            float text = 12 * mDensity;
            mPaint.setTextSize(text);

            // Legend: the period, then one line per channel in its colour.
            float y = text * 1.5f;
            mPaint.setColor(Color.DKGRAY);
            Date first = (Date) rows.get(0).get(0);
            Date last = (Date) rows.get(rows.size() - 1).get(0);
            canvas.drawText(Utils.timeChartMedium.format(first) + " - " + Utils.timeChartMedium.format(last), text, y, mPaint);
            // Each legend line sits 1.4 text heights below the one before, and the final y decides
            // where the plot's top edge goes.
            for (int c = 0; c < mLabels.length; c++) {
                y += text * 1.4f;
                mPaint.setColor(COLORS[c % COLORS.length]);
                canvas.drawText(mLabels[c], text, y, mPaint);
            }

            // Starts at 1 so the vertical scale never divides by zero, even when every count is 0.
            int max = 1;
            for (ArrayList<Object> row : rows)
                for (int c = 1; c < row.size(); c++) max = Math.max(max, (Integer) row.get(c));
            // The plot box leaves room for the count labels on the left and for two time labels
            // under the horizontal axis.
            float left = text * 4, right = getWidth() - text, top = y + text, bottom = getHeight() - text * 2.5f;
            // span is at least 1 ms, so with a single time every point lands on the left axis
            // instead of dividing by zero.
            long t0 = first.getTime(), span = Math.max(1, last.getTime() - t0);

            // Axes, the highest count and the first and last times.
            mPaint.setColor(Color.GRAY);
            mPaint.setStrokeWidth(mDensity);
            canvas.drawLine(left, top, left, bottom, mPaint);
            canvas.drawLine(left, bottom, right, bottom, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(max), text * 0.5f, top + text, mPaint);
            canvas.drawText("0", text * 0.5f, bottom, mPaint);
            canvas.drawText(Utils.timeChart.format(first), left, bottom + text * 1.5f, mPaint);
            String end = Utils.timeChart.format(last);
            // The last time is right-aligned by its measured width and placed one line lower than
            // the first, so the two labels do not overlap.
            canvas.drawText(end, right - mPaint.measureText(end), bottom + text * 2.5f, mPaint);

            // Lines and dots are stroked. FILL is restored at the end because the same Paint draws
            // the text on the next pass.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * mDensity);
            for (int c = 0; c < mLabels.length; c++) {
                mPaint.setColor(COLORS[c % COLORS.length]);
                Path path = new Path();
                boolean started = false;
                for (ArrayList<Object> row : rows) {
                    // A row too short for this channel is skipped, and the line joins the
                    // neighbouring points.
                    if (row.size() <= c + 1) continue;
                    // Linear in time: a row halfway between the first and the last times lands
                    // halfway between left and right.
                    float x = left + (right - left) * (((Date) row.get(0)).getTime() - t0) / span;
                    // Screen y grows downward, so a count equal to max lands on top and 0 on the
                    // bottom; for example, 5 out of a max of 10 lands midway.
                    float v = bottom - (bottom - top) * (Integer) row.get(c + 1) / max;
                    // The first kept point starts the path and each later one extends it.
                    if (started) path.lineTo(x, v);
                    else path.moveTo(x, v);
                    started = true;
                    // Each count is marked, so a lone one still shows.
                    canvas.drawCircle(x, v, mDensity, mPaint);
                }
                canvas.drawPath(path, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
        }
    }
}
