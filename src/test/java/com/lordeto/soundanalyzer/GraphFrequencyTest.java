/*
 * Tests GraphFrequency's drawing and touch handling on a 640 by 360 view. Private fields are read
 * by reflection. draw() reads back only the calls of a single draw from the graph's own bitmap
 * canvas, which exists only after the view's first draw.
 */
package com.lordeto.soundanalyzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reads what onDraw put on the graph's own canvas from Robolectric's record of it. */
@RunWith(RobolectricTestRunner.class)
public class GraphFrequencyTest {
    private static final int WIDTH = 640, HEIGHT = 360;
    private GraphFrequency graph;

    /**
     * Reads a private field by name; a null owner reads a static field, as MainActivityTest does
     * for the band values.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = GraphFrequency.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Before
    public void setUp() {
        graph = new GraphFrequency(RuntimeEnvironment.getApplication(), null);
        // The frequency lines are static and must be set before drawing, as MainActivity does.
        GraphFrequency.setxViewLineFrq(WeighingRange.FREQUENCY_LINE, WeighingRange.FREQUENCY_LIMIT_LINE);
        // A fixed size makes the touch coordinates below predictable.
        graph.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, WIDTH, HEIGHT);
    }

    private ShadowCanvas draw() throws Exception {
        // Null before the first draw, so there is no history to clear then.
        Canvas own = (Canvas) field(graph, "mCanvas");
        if (own != null) shadowOf(own).resetCanvasHistory();
        graph.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));
        // Read again because the first draw creates it.
        return shadowOf((Canvas) field(graph, "mCanvas"));
    }

    private List<String> drawnTexts() throws Exception {
        ShadowCanvas canvas = draw();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void levelInTimeDrawsOneLevelASecondAndMovesTheAxisOn() throws Exception {
        graph.setWorkMode(GraphFrequency.WorkMode.DRAW_OSCILL);
        graph.setTimeProperties(2, 0);
        graph.resetValue();
        float[] levels = {40, 70, 55, 60};
        // Sleeping 1100 ms puts each level in its own second.
        for (int second = 0; second < 3; second++) {
            graph.setExtraParameters(levels[second], 0, 0, 0, 0);
            if (second < 2) Thread.sleep(1100);
        }
        ShadowCanvas canvas = draw();
        // Three levels give two segments, 40 to 70 dB and 70 to 55 dB.
        assertEquals(2, canvas.getLinePaintHistoryCount());
        ShadowCanvas.LinePaintHistoryEvent up = canvas.getDrawnLine(0), down = canvas.getDrawnLine(1);
        // y grows downwards: 40 to 70 dB rises twice as far as 70 to 55 dB falls
        assertEquals(2, (up.startY - up.stopY) / (down.stopY - down.startY), 0.01);
        assertEquals(up.stopX - up.startX, down.stopX - down.startX, 0.5);
        // The newest point sits at the right edge.
        assertEquals(WIDTH, down.stopX, 0.5);

        // A fourth level a second later is drawn as a single segment that starts at the first
        // segment's x and the 55 dB y, and rises towards 60 dB.
        Thread.sleep(1100);
        graph.setExtraParameters(levels[3], 0, 0, 0, 0);
        canvas = draw();
        assertEquals(1, canvas.getLinePaintHistoryCount());
        ShadowCanvas.LinePaintHistoryEvent moved = canvas.getDrawnLine(0);
        assertEquals(up.startX, moved.startX, 0.5);
        assertEquals(down.stopY, moved.startY, 0.5);
        assertTrue(moved.stopY < moved.startY);
    }

    @Test
    public void octaveReadoutAddsTheThreeBandsOfTheMarkedOctave() throws Exception {
        graph.setRangeDivision(GraphFrequency.RangeDivision.OCTAVE_RANGE);
        // Bands 15 to 17 form the octave around 1000 Hz: their powers 10⁶, 10⁵ and 10⁴ add to
        // 1.11e6, or 60.45 dB, shown as 60.5 dB.
        float[] bands = new float[WeighingRange.NUMBER_LINE];
        bands[15] = 60;
        bands[16] = 50;
        bands[17] = 40;
        graph.setyValueLine(bands);
        draw();
        // The left margin is 5% of the width and the axis spans three decades from 20 Hz, so 1000
        // Hz lies at 32 + 608 / 3 × log10(50) ≈ 376.3 px.
        float xMin = WIDTH * 0.05f;
        float x1000 = (float) (xMin + (WIDTH - xMin) / 3 * Math.log10(1000 / 20.0));
        graph.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1000, HEIGHT / 2f, 0));

        List<String> texts = drawnTexts();
        assertTrue(texts.toString(), texts.contains("1000.0 Hz "));
        assertTrue(texts.toString(), texts.contains(String.format("%.1f dB", 10 * Math.log10(1e6 + 1e5 + 1e4))));
    }

    @Test
    public void wholeCurveDragPastTheLimitAndBackKeepsTheCorrections() throws Exception {
        graph.setWorkMode(GraphFrequency.WorkMode.DRAW_CALIBRATION_T);
        graph.setyValueUserCorection(new float[WeighingRange.NUMBER_LINE]);
        // This draw sets yMax and yMin, which the drag distances below depend on.
        draw();
        // One fifth of the span from yMin to yMax is taken as one dB step of drag.
        float dB = ((Float) field(graph, "yMax") - (Float) field(graph, "yMin")) / 5, x = WIDTH / 2f, y = HEIGHT / 2f;
        graph.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A drag of 60 steps upwards shows 50.0 dB, so the readout stops there.
        graph.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y - 60 * dB, 0));
        List<String> texts = drawnTexts();
        assertTrue(texts.toString(), texts.contains(" 50.0 dB "));
        // Going back to 5 steps and releasing leaves every band shifted by exactly 5, so the
        // overshoot is not kept.
        graph.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, y - 5 * dB, 0));
        graph.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, y - 5 * dB, 0));
        float[] shifted = new float[WeighingRange.NUMBER_LINE];
        java.util.Arrays.fill(shifted, 5);
        assertArrayEquals(shifted, graph.getyValueUserCorection(), 0.01f);
    }

    @Test
    public void calibrationNeighboursStepTowardsTheNextControlPoint() {
        float[] correction = new float[WeighingRange.NUMBER_LINE];
        // Control points are 6 at band 4 and 3 at band 7. The expected values rise 2, 5 towards 6
        // and fall 5.5, 4 towards 3, while bands 0 and 1 stay at 0.
        correction[4] = 6;
        correction[7] = 3;
        graph.calculateUserCorrection(correction);
        assertArrayEquals(new float[]{0, 0, 2, 5, 6, 5.5f, 4, 3}, java.util.Arrays.copyOf(correction, 8), 0.001f);
    }
}
