/*
 * Checks the text and background printers by drawing them onto canvases that log each call instead
 * of painting it. RecordingCanvas turns every drawText, drawRect, drawPath and rotate into a line
 * of text that includes the paint's style, colour, shader, filters and text settings. Two
 * renderings can then be compared as plain strings. TurningCanvas is installed as a Robolectric
 * shadow for the transition test only, and maps each drawn bitmap through the rotation added up so
 * far. Each test starts from TestApp.newProcess(), builds printers or viewers directly, and
 * asserts on their fields, their serial forms or the logged drawing.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.Surface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovo.cutext.customview.ToggleImageView;
import com.selrovo.cutext.util.BitmapUtils;
import com.selrovo.cutext.util.PageTransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/** TextPrinter and BackgroundPrinter: what a box draws, its serial forms and its layout rules. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Before
    public void newProcess() {
        // Runs before every test, the same start that ProjectTest uses, so nothing set by an
        // earlier test carries over through TestApp.
        TestApp.newProcess();
    }


    /** Logs what is drawn and how the canvas is turned, since no pixels are painted here. */
    static final class RecordingCanvas extends Canvas {
        /**
         * Holds one entry per draw call, and each entry ends in the newline that paint() or
         * rotate() writes.
         */
        final StringBuilder log = new StringBuilder();

        /**
         * A real 400x200 bitmap gives the superclass a target. Its size matches the Rect that
         * drawn() passes, though the overrides below never draw into it.
         */
        RecordingCanvas() { super(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)); }

        private void paint(Paint p) {
            // Logs every paint setting that an effect could change, so two effects that differ in
            // only one of them, such as skew or letter spacing, still log differently. The mask
            // filter is named by its class, while the path effect and the xfermode are logged only
            // as present or absent.
            log.append(p.getStyle()).append(p.getColor()).append('/').append(p.getStrokeWidth()).append(shader(p.getShader()))
                    .append(p.getMaskFilter() == null ? "" : p.getMaskFilter().getClass().getSimpleName()).append(p.getPathEffect() != null).append(p.getXfermode() != null)
                    .append(p.getTextSkewX()).append(p.getTextScaleX()).append(p.getLetterSpacing())
                    .append(p.isUnderlineText()).append(p.isStrikeThruText()).append(p.getTextSize()).append('\n');
        }

        /** A gradient by its direction and colours, read from its fields. */
        private static String shader(Shader shader) {
            // A missing shader logs "false", and any shader that is not a linear gradient logs
            // only "true".
            if (!(shader instanceof LinearGradient)) return String.valueOf(shader != null);
            float dx = ReflectionHelpers.getField(shader, "mX1"), dy = ReflectionHelpers.getField(shader, "mY1");
            // The direction is the sign of end minus start on each axis. A gradient from (0,0) to
            // (0,50) logs 0.0,1.0 whatever its length, so box size does not change the entry.
            dx -= (float) ReflectionHelpers.getField(shader, "mX0");
            dy -= (float) ReflectionHelpers.getField(shader, "mY0");
            // The colours come from the gradient's array of long colours.
            return Math.signum(dx) + "," + Math.signum(dy) + Arrays.toString((long[]) ReflectionHelpers.getField(shader, "mColorLongs"));
        }

        @Override public void drawText(String text, float x, float y, Paint p) {
            // Robolectric's canvas keeps the scale that flips and mirrors set, but no matrix.
            Object shadow = Shadow.extract(this);
            // Position is logged as well as scale, so an effect that only moves the text still
            // gives its own entry.
            log.append("text ").append(text).append(' ').append(x).append(',').append(y).append(' ')
                    .append((float) ReflectionHelpers.getField(shadow, "scaleX")).append(',').append((float) ReflectionHelpers.getField(shadow, "scaleY")).append(' ');
            paint(p);
        }
        @Override public void drawRect(RectF r, Paint p) { log.append("rect ").append(r).append(' '); paint(p); }
        /**
         * The (Object) cast makes String.valueOf take its Object overload for the shadow path.
         */
        @Override public void drawPath(Path path, Paint p) { log.append("path ").append(path.getFillType()).append(String.valueOf((Object) Shadow.extract(path))).append(' '); paint(p); }
        /**
         * Does not call super, so the canvas itself never turns, and a rotation shows only as its
         * own log line.
         */
        @Override public void rotate(float degrees) { log.append("rotate ").append(degrees).append('\n'); }
    }

    /** Robolectric's canvas keeps no turn: this one adds up its turns and marks where bitmaps land. */
    @Implements(Canvas.class)
    public static class TurningCanvas extends ShadowLegacyCanvas {
        /**
         * The sum of all rotate() degrees since this shadow was made. Nothing here ever lowers it.
         */
        float turn;
        final List<RectF> landed = new ArrayList<>();

        @Implementation protected void rotate(float degrees) { turn += degrees; }
        /**
         * The bitmap's rectangle is turned about the origin by the summed angle, and its bounding
         * box is kept. A 400x200 bitmap drawn at (0,0) under a 90° turn with no shift lands at
         * (-200,0)-(0,400), which misses the 400x200 frame that the transition test checks.
         */
        @Implementation @Override protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            RectF r = new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
            Matrix m = new Matrix();
            m.setRotate(turn);
            m.mapRect(r);
            // Rectangles are kept in draw order, and the test reads the first one.
            landed.add(r);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The last argument to draw is the scale: in sizesFitTheLineAndFollowTheScale a 2 doubles a
     * size of 30 to 60.
     */
    private static String drawn(TextPrinter printer) {
        RecordingCanvas canvas = new RecordingCanvas();
        printer.draw(canvas, new Rect(0, 0, 400, 200), 1);
        return canvas.log.toString();
    }

    @Test
    public void boxShowsItsTextAndButtonsTheirLabels() {
        TestApp app = TestApp.newProject(TestApp.LAUNCHER);
        TextToPhotoActivity editor = app.editor();
        // The box has to exist before typing, because the typed text goes into the added box.
        shadowOf(editor).clickMenuItem(R.id.action_addTextBox);
        ((EditText) editor.findViewById(R.id.editMain)).setText("Hello");
        RecordingCanvas canvas = new RecordingCanvas();
        // The viewer is drawn straight into the recording canvas, so its log must hold the box's
        // text.
        editor.textViewer.draw(canvas);
        assertTrue(canvas.log.toString(), canvas.log.toString().contains("text Hello"));

        // The Save button is the first child of the share control layout.
        ToggleImageView save = (ToggleImageView) ((LinearLayout) editor.findViewById(R.id.controlShareLayout)).getChildAt(0);
        assertEquals(editor.getString(R.string.icSave), save.label.getText());
        save.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertNotNull("the label is rendered into the button's image", save.getDrawable());
    }

    @Test
    public void everyEffectDrawsSomethingOfItsOwn() {
        // Called once, before the first drawing, so every printer below draws with the same
        // resources.
        BitmapUtils.initResources(context().getResources());
        // add() returns false on a duplicate, so each render must differ from the plain one and
        // from every render before it.
        Set<String> seen = new HashSet<>();
        TextPrinter plain = new TextPrinter(context());
        // Two lines, so per-line effects have more than one line to act on.
        plain.setText("Ab\ncd");
        seen.add(drawn(plain));
        for (int fx = 0; fx < TextPrinter.effectCount; fx++) {
            TextPrinter printer = new TextPrinter(context());
            printer.setText("Ab\ncd");
            // Each printer is new, so exactly one effect is on.
            printer.toggleEffect(fx);
            // Three frames, so an animated effect is drawn at a later frame than its first.
            for (int i = 0; i < 3; i++) printer.advanceFrame();
            assertTrue("effect " + fx + " draws like another", seen.add(drawn(printer)));
        }
        // Seven background modes are checked. The background's flag array is handed straight to
        // the text printer, so only the text's drawing is logged.
        for (int mode = 10; mode <= 16; mode++) {
            BackgroundPrinter background = new BackgroundPrinter(context(), false);
            background.setFx(mode);
            TextPrinter printer = new TextPrinter(context());
            printer.setText("Ab\ncd");
            printer.bgFxSettings = background.fx.flags;
            assertTrue("background effect " + mode + " cuts like another", seen.add(drawn(printer)));
        }
    }

    @Test
    @Config(shadows = TurningCanvas.class)
    public void transitionsLandOnTheirFrameAndUndoWhatTheyChange() {
        TextPrinter text = new TextPrinter(context());
        text.setText("Ab");
        BackgroundPrinter background = new BackgroundPrinter(context(), false);
        PageTransition transition = new PageTransition();
        transition.init(400, 200, -1, Surface.ROTATION_90, text, background);
        transition.renderFrame();
        // Because of @Config, the frame canvas read here has TurningCanvas as its shadow.
        TurningCanvas frame = Shadow.extract(ReflectionHelpers.getField(transition, "frameCanvas"));
        RectF drawn = frame.landed.get(0);
        assertTrue("a turned frame shows its background, at " + drawn, RectF.intersects(drawn, new RectF(0, 0, 400, 200)));

        // By the assertion's message, this transition changes the text's brightness while it runs.
        // Switching to transition 0 must put it back to 100.
        transition.init(400, 200, 9, Surface.ROTATION_0, text, background);
        transition.renderFrame();
        transition.setTransition(0, true);
        assertEquals("Flash 2 gives back the brightness it changed", 100, text.brightness);
    }

    @Test
    public void flipsAnimateAndPerLineStylingActsOnTheSelectedLine() {
        TextPrinter printer = new TextPrinter(context());
        printer.setText("one\ntwo\nthree");
        assertFalse(printer.isAnimated());
        // Turning on effect 37 is enough to make the printer animated.
        printer.toggleEffect(37);
        assertTrue(printer.isAnimated());

        // No line has been singled out yet, so the colour goes to every piece.
        printer.setTextColor(0xFFFF0000);
        for (TextPrinter.Piece p : printer.pieces) assertEquals(0xFFFF0000, p.preset.fillColor);
        // Effect 31 is set on every piece and raises effectEnabled, which is what lets later
        // styling act on one line.
        printer.toggleEffect(31);
        assertTrue(printer.effectEnabled);
        for (TextPrinter.Piece p : printer.pieces) assertTrue(p.preset.flags[31]);
        // One tap at the text's top, then one near the bottom of the 300-high area, which must
        // pick the third line.
        printer.selectLineAt(400, 300, 10, printer.getTextBounds(400, 300).top);
        printer.selectLineAt(400, 300, 10, 299);
        assertEquals(2, printer.currentLine);
        printer.setTextColor(0xFF00FF00);
        assertEquals(0xFFFF0000, printer.pieces[0].preset.fillColor);
        assertEquals(0xFF00FF00, printer.pieces[2].preset.fillColor);

        printer.setText("one\ntwo\nthree\nfour");
        assertEquals("a new line takes the look of the line above", 0xFF00FF00, printer.pieces[3].preset.fillColor);
        printer.toggleEffect(31);
        assertFalse(printer.effectEnabled);
        // Cutting the text to one line pulls the selection back to 0.
        printer.setText("one");
        assertEquals(0, printer.currentLine);
    }

    @Test
    public void sizesFitTheLineAndFollowTheScale() {
        TextPrinter printer = new TextPrinter(context());
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 100; i++) longLine.append('x');
        // The second line is twice as long as the first, so with both auto-sized it must come out
        // smaller.
        printer.setText(longLine.substring(0, 50) + "\n" + longLine);
        printer.getTextBounds(400, 2000);
        assertTrue("a longer line is drawn smaller", printer.pieces[1].drawnSize < printer.pieces[0].drawnSize);
        // With two lines in a 2000-high area each band is 1000. "ab" is narrow enough that height
        // limits it, at 80% of 1000, which is 800.
        printer.setText("ab\n" + longLine);
        printer.getTextBounds(400, 2000);
        assertEquals("a short line is held to 80% of its band", 800, printer.pieces[0].drawnSize, 0.01);

        printer.setPieceAutoSize(0, false);
        // Auto-size is off first, so the fixed size of 30 is used as given.
        printer.setLineTextSize(0, 30);
        RecordingCanvas canvas = new RecordingCanvas();
        // At scale 2 the fixed size of 30 is drawn at 60, while getTextSize still reports the
        // unscaled 30.
        printer.draw(canvas, new Rect(0, 0, 800, 4000), 2);
        assertEquals(60, printer.pieces[0].drawnSize, 0.01);
        assertEquals("getTextSize reports the preview size", 30, printer.getTextSize());
        // The adjustment adds to the fixed size: 30 + 5 draws at 35 at scale 1.
        printer.setTextSizeAdjust(5);
        printer.getTextBounds(400, 2000);
        assertEquals(35, printer.pieces[0].drawnSize, 0.01);
        printer.setAllAutoSize(true);
        for (TextPrinter.Piece p : printer.pieces) assertTrue(p.autoSize);
    }

    @Test
    public void alignmentPlacesTheLine() {
        TextPrinter printer = new TextPrinter(context());
        printer.setText("ab");
        // A fixed size of 20 keeps the box smaller than the 400x200 area, so alignment has room to
        // move it.
        printer.setAllAutoSize(false);
        printer.setTextSize(20);
        int[] lefts = new int[3], tops = new int[3];
        // Values 0, 1 and 2 must move the box forward on both axes, start, then centre, then end.
        for (int a = 0; a < 3; a++) {
            printer.setTextAlignHorizontal(a);
            printer.setTextAlignVertical(a);
            Rect r = printer.getTextBounds(400, 200);
            lefts[a] = r.left;
            tops[a] = r.top;
        }
        assertTrue(lefts[0] < lefts[1] && lefts[1] < lefts[2]);
        assertTrue(tops[0] < tops[1] && tops[1] < tops[2]);
        assertEquals(16, lefts[0]);
        // At alignment 0 the line starts 16 px in. The last bounds, taken at the end alignment,
        // must still end inside the 200 height.
        assertTrue(tops[0] >= 0 && printer.getTextBounds(400, 200).bottom <= 200);
    }

    @Test
    public void serialFormsComeBackTheSame() {
        TextBoxViewer viewer = new TextBoxViewer(context());
        assertTrue(viewer.addTextBox());
        // The text mixes punctuation, a newline and Hangul, all of which must come back unchanged.
        viewer.setText("a:b&c,d!e%\n고양");
        viewer.setTextFx(31);
        viewer.getTextPrinter().currentLine = 1;
        viewer.setTextColor(0xFF123456);
        viewer.setTextFx(5);
        viewer.setStrokeWidthAdjust(-20);
        viewer.setTextSkewX(-0.3f);
        viewer.setPattern("pattern/dots.png");
        viewer.setBackgroundColor(0xFF654321);
        viewer.setBackgroundAlpha(99);
        viewer.setBgFx(12);
        viewer.setTextAlignHorizontal(2);
        viewer.getTextPrinter().setPieceAutoSize(0, false);
        viewer.setEffect(4, false);
        viewer.stopAnimation();
        String project = viewer.getSerializedData();

        TextBoxViewer reopened = new TextBoxViewer(context());
        reopened.setSerializedData(project);
        // Serialising the reopened viewer must give the very same string, not just an equal look.
        assertEquals(project, reopened.getSerializedData());
        assertEquals("a:b&c,d!e%\n고양", reopened.getTextPrinter().getText());
        assertEquals(0xFF123456, reopened.getTextPrinter().pieces[1].preset.fillColor);
        assertNotEquals(0xFF123456, reopened.getTextPrinter().pieces[0].preset.fillColor);
        assertTrue(reopened.getTextPrinter().bgFxSettings[12]);
        assertEquals(4, reopened.getAniEffect());

        // The preset form is applied onto a viewer that already has a box, and only the printer's
        // preset form and the background flags are compared.
        String preset = viewer.getSerializedDataForPreset();
        TextBoxViewer other = new TextBoxViewer(context());
        other.addTextBox();
        other.setSerializedDataForPreset(preset);
        assertEquals(viewer.getTextPrinter().serializePreset(), other.getTextPrinter().serializePreset());
        assertTrue(other.getBgFxSettings()[12]);

        // The text printer's own form holds no separator of the forms around it, whatever the text.
        String tricky = "a:b&c,d!e%\nTB;CrLf VW;CrLf RT;CrLf PS;CrLf PV;CrLf 고양";
        PreViewer message = new PreViewer(context());
        message.getTextPrinter().setText(tricky);
        message.setTextColor(0xFF00AA00);
        message.setBackgroundColor(0xFF0000AA);
        message.setBgFx(3);
        PreViewer copy = new PreViewer(context());
        copy.setSerializedData(message.getSerializedData());
        // Both printers are compared by their own serial forms after passing through the
        // PreViewer's combined form.
        assertEquals(message.getTextPrinter().serialize(), copy.getTextPrinter().serialize());
        assertEquals(message.getBgPrinter().serialize(), copy.getBgPrinter().serialize());
        copy.setSerializedDataForPreset(message.getSerializedDataForPreset());
        assertEquals(message.getTextPrinter().serializePreset(), copy.getTextPrinter().serializePreset());
    }
}
