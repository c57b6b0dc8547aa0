/*
 * Robolectric tests that drive the text editor the way a user would, through its menu, tab
 * buttons, seek bars, dialogs, child activities and raw touch events, then read the result back
 * from TextBoxViewer getters, its TextPrinter pieces and its serialized project text.
 * TestApp.newProcess runs before each test, and most tests start from editorWithBox, which opens a
 * fresh project and adds one box holding the given text. Each touch helper idles the main looper
 * after dispatching, so work the views post runs before the next assertion. Child activities are
 * built by hand from the started intent, and their result is fed back with receiveResult.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovo.cutext.activities.PatternPickActivity;
import com.selrovo.cutext.activities.TextSizeInputActivity;
import com.selrovo.cutext.customview.BgFxButton;
import com.selrovo.cutext.customview.ColorWheelView;
import com.selrovo.cutext.customview.LabelView;
import com.selrovo.cutext.customview.PressableTextView;
import com.selrovo.cutext.util.AnimationExporter;
import com.selrovo.cutext.util.ColorUtils;
import com.selrovo.cutext.util.StylePresets;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Robolectric runner supplies the Android framework on the JVM, which the shadowOf calls and
 * the activity builders below rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Before
    public void newProcess() {
        // Called before every test, and once more in the middle of the preset test to stand for a
        // restart of the app.
        TestApp.newProcess();
    }

    @Test
    public void addTextBoxTypeAndInsertSymbol() {
        TestApp app = TestApp.newProject(TestApp.LAUNCHER);
        TextToPhotoActivity editor = app.editor();
        // clickMenuItem returns true only when the item was found and handled, so this also checks
        // that the editor's menu has the add item.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_addTextBox));
        TextBoxViewer viewer = editor.textViewer;
        // One add gives one box, and it is selected at once, which is what lets the main input
        // edit it.
        assertEquals(1, viewer.boxCount);
        assertEquals(0, viewer.selectedIndex);
        EditText input = editor.findViewById(R.id.editMain);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Hello");
        assertEquals("Hello", viewer.getText());
        // With the cursor at index 2, the first symbol button inserts its character between "He"
        // and "llo" rather than at the end.
        input.setSelection(2);
        LinearLayout symbols = editor.findViewById(R.id.controlCacatLayout);
        symbols.getChildAt(0).performClick();
        assertEquals("He\u2606llo", viewer.getText());
        // Hiding the input leaves the box text in place; only the input's visibility changes.
        editor.findViewById(R.id.hideInputControl).performClick();
        assertEquals(View.GONE, input.getVisibility());
    }

    @Test
    public void touchResizesDragsEditsPicksLineRotatesAndDeletesBox() {
        TextToPhotoActivity editor = editorWithBox("one\ntwo");
        TextBoxViewer v = editor.textViewer;
        Rect r = bounds(v);
        // The corner handle pulled 60 px left and 30 px up: each side gives half, the centre stays.
        touch(v, MotionEvent.ACTION_DOWN, r.right, r.bottom);
        touch(v, MotionEvent.ACTION_MOVE, r.right - 60, r.bottom - 30);
        touch(v, MotionEvent.ACTION_UP, r.right - 60, r.bottom - 30);
        Rect s = bounds(v);
        // For example, a 200 by 100 box becomes 140 by 70, and its centre stays at the same point.
        assertEquals(new Rect(r.left + 30, r.top + 15, r.right - 30, r.bottom - 15), s);
        // Dragged from inside by (10, 20).
        touch(v, MotionEvent.ACTION_DOWN, s.centerX(), s.centerY());
        touch(v, MotionEvent.ACTION_MOVE, s.centerX() + 10, s.centerY() + 20);
        touch(v, MotionEvent.ACTION_UP, s.centerX() + 10, s.centerY() + 20);
        // s becomes the expected bounds and is then reused as the box's position for every handle
        // touched below.
        s.offset(10, 20);
        assertEquals(s, bounds(v));
        // The edit handle (bottom-left) opens the input with the box's text.
        tap(v, s.left, s.bottom);
        EditText input = editor.findViewById(R.id.editMain);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("one\ntwo", input.getText().toString());
        // A tap on a line of the selected box selects that line, and closes the input.
        tap(v, s.centerX(), s.top + 10);
        assertEquals(0, v.getTextPrinter().currentLine);
        tap(v, s.centerX(), s.bottom - 10);
        assertEquals(1, v.getTextPrinter().currentLine);
        assertEquals(View.GONE, input.getVisibility());
        // The rotate handle (top-right) turned to 86 degrees snaps to 90.
        touch(v, MotionEvent.ACTION_DOWN, s.right, s.top);
        rotateTo(v, s, 86);
        touch(v, MotionEvent.ACTION_UP, s.right, s.top);
        // The finger stays on the handle between DOWN and UP, and only the position at release
        // decides the snapped angle.
        assertEquals(90, v.getBoxRotation(0));
        // Taps hit the box as it shows turned: the end of its old width is empty now, and the
        // end of its turned width picks it again.
        tap(v, s.centerX() + s.width() / 2 - 5, s.centerY());
        // A selectedIndex of -1 means the tap hit no box, so the box was deselected.
        assertEquals(-1, v.selectedIndex);
        tap(v, s.centerX(), s.centerY() - s.width() / 2 + 5);
        assertEquals(0, v.selectedIndex);
        // The delete handle turned with the box: the top-left corner now lies up and right.
        tap(v, s.centerX() + s.height() / 2, s.centerY() - s.width() / 2);
        assertTrue(v.isBoxDeleted(0));
        // The deletion shows up in the serialized text as well as in isBoxDeleted.
        assertTrue(v.getSerializedData().startsWith("24:0"));
    }

    @Test
    public void rotationSnapsOnlyWithinSevenDegreesOfARightAngle() {
        TextBoxViewer v = editorWithBox("A").textViewer;
        Rect r = bounds(v);
        // The finger goes down once and is never lifted, so every rotateTo below is measured from
        // the same handle start.
        touch(v, MotionEvent.ACTION_DOWN, r.right, r.top);
        // Each pair is {angle turned to, angle kept}: 84 and 96 become 90, while 83 and 97 stay as
        // they are; the same band applies around 0, -90 and 180.
        int[][] turnedAndKept = {{6, 0}, {-6, 0}, {7, 7}, {-7, -7}, {84, 90}, {96, 90}, {83, 83}, {97, 97},
                {-84, -90}, {-96, -90}, {-83, -83}, {174, 180}, {186, 180}, {173, 173}, {187, 187}};
        for (int[] c : turnedAndKept) {
            rotateTo(v, r, c[0]);
            assertEquals("turned to " + c[0], c[1], v.getBoxRotation(0));
        }
    }

    @Test
    public void dragSnapsFlushToAContentEdgeOnlyWithinFifteenPixels() {
        TextBoxViewer v = editorWithBox("A").textViewer;
        Rect r = bounds(v);
        // W and H are the viewer's size; w and h are the box's size, which a drag never changes.
        int W = v.getWidth(), H = v.getHeight(), w = r.width(), h = r.height();
        touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // Each row is {wanted left, wanted top, expected left, expected top}: (9, 14) is pulled to
        // (0, 0); (-20, -16) lies more than 15 px out and stays put; the last row is pulled flush
        // to the right and bottom edges.
        int[][] toAndPut = {{9, 14, 0, 0}, {-20, -16, -20, -16}, {W - w + 14, H - h - 14, W - w, H - h}};
        for (int[] c : toAndPut) {
            // Adding the finger's offset inside the box (centre minus left/top) to the wanted
            // corner places the box's left/top exactly at the wanted point before any snapping.
            touch(v, MotionEvent.ACTION_MOVE, r.centerX() - r.left + c[0], r.centerY() - r.top + c[1]);
            assertEquals(new Rect(c[2], c[3], c[2] + w, c[3] + h), bounds(v));
        }
    }

    @Test
    public void fontTabListsFontsAndSetsTypeface() throws Exception {
        // Settings are loaded first so that AppConfig.appDir is set before the font is copied into
        // it.
        AppConfig.loadSettings(RuntimeEnvironment.getApplication());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("font/ttf-ko/\uace0\uc591\uccb4.ttf")) {
            Files.copy(in, new File(AppConfig.appDir, "\uace0\uc591\uccb4.ttf").toPath());
        }
        TextToPhotoActivity editor = editorWithBox("A");
        editor.findViewById(R.id.showFont).performClick();
        LinearLayout fonts = editor.findViewById(R.id.layoutFontButton);
        // Two buttons: the default font, plus the one font file copied in above.
        assertEquals(2, fonts.getChildCount());
        TextView korean = (TextView) fonts.getChildAt(1);
        // The button's tag is the copied file's name without its ".ttf" suffix.
        assertEquals("\uace0\uc591\uccb4", korean.getTag());
        korean.performClick();
        // assertSame checks that the box uses the button's own Typeface object, not just an equal
        // one.
        assertSame(korean.getTypeface(), editor.textViewer.getTypeface());
        assertTrue(marked(korean));
        assertFalse(marked(fonts.getChildAt(0)));
        // A new box has the default font; opening the tab marks its button.
        shadowOf(editor).clickMenuItem(R.id.action_addTextBox);
        editor.findViewById(R.id.showFont).performClick();
        // The new box is selected, so reopening the tab marks the default font's button and
        // unmarks the Korean one.
        assertTrue(marked(fonts.getChildAt(0)));
        assertFalse(marked(korean));
    }

    @Test
    public void alignmentButtonsSetAndMarkAlignment() {
        TextToPhotoActivity editor = editorWithBox("A");
        editor.findViewById(R.id.showFont).performClick();
        TextView left = editor.findViewById(R.id.textAlignHorizontalButtonLeft);
        TextView center = editor.findViewById(R.id.textAlignHorizontalButtonCenter);
        TextView bottom = editor.findViewById(R.id.textAlignVerticalButtonBottom);
        TextView middle = editor.findViewById(R.id.textAlignVerticalButtonMiddle);
        left.performClick();
        bottom.performClick();
        // The left button stores horizontal alignment 0 and the bottom button stores vertical
        // alignment 2.
        assertEquals(0, editor.textViewer.getTextAlignHorizontal());
        assertEquals(2, editor.textViewer.getTextAlignVertical());
        // Chosen buttons show text colour 0xff00ff00 and the others 0xffffffff, one per alignment
        // row.
        assertEquals(0xff00ff00, left.getCurrentTextColor());
        assertEquals(0xffffffff, center.getCurrentTextColor());
        assertEquals(0xff00ff00, bottom.getCurrentTextColor());
        assertEquals(0xffffffff, middle.getCurrentTextColor());
    }

    @Test
    public void sizeTabBarAutoSizeAllLinesAndTypedSize() {
        TextToPhotoActivity editor = editorWithBox("one\ntwo");
        TextPrinter tp = editor.textViewer.getTextPrinter();
        editor.findViewById(R.id.showTextSize).performClick();
        SeekBar bar = editor.findViewById(R.id.seekBarTextSize);
        CheckBox auto = editor.findViewById(R.id.checkAutoTextSize);
        CheckBox all = editor.findViewById(R.id.checkSelectAllLine);
        TextView label = editor.findViewById(R.id.labelTextSize);
        int base = tp.getTextSize();
        // The bar is relative, centred on 100: progress 130 adds 30 to the size the line had when
        // the touch began.
        slide(bar, 130);
        assertEquals(base + 30, tp.pieces[0].textSize);
        assertEquals(String.valueOf(base + 30), label.getText().toString());
        assertFalse(auto.isChecked());
        assertFalse(tp.pieces[0].autoSize);
        // After the touch ends the bar returns to 100, so the next drag again counts from the
        // middle.
        assertEquals(100, bar.getProgress());
        all.performClick();
        slide(bar, 90);
        // With all lines checked, both lines get the touch-start size base+30 minus 10, which is
        // base+20.
        assertEquals(base + 20, tp.pieces[0].textSize);
        assertEquals(base + 20, tp.pieces[1].textSize);
        auto.performClick();
        // Checking auto sets the autoSize flag on every line, because all lines is still checked.
        assertTrue(tp.pieces[0].autoSize && tp.pieces[1].autoSize);
        // The size label opens the number input; its number comes back to every line.
        label.performClick();
        // The label starts TextSizeInputActivity for a result; the test builds that activity from
        // the same intent and hands its result back by itself.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(TextSizeInputActivity.class.getName(), asked.intent.getComponent().getClassName());
        TextSizeInputActivity input = Robolectric.buildActivity(TextSizeInputActivity.class, asked.intent).setup().get();
        EditText number = input.findViewById(R.id.editTextSize);
        // The input opens already filled with the current line's size.
        assertEquals(String.valueOf(tp.getTextSize()), number.getText().toString());
        number.setText("55");
        input.findViewById(R.id.done).performClick();
        shadowOf(editor).receiveResult(asked.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals(55, tp.pieces[0].textSize);
        assertEquals(55, tp.pieces[1].textSize);
        // A typed size goes to every line and switches auto size off, on the lines and on the
        // checkbox alike.
        assertFalse(tp.pieces[0].autoSize || tp.pieces[1].autoSize || auto.isChecked());
        assertEquals("55", label.getText().toString());
    }

    @Test
    public void sizeBarCountsFromTheSizeAtTouchStartDownToOne() {
        TextToPhotoActivity editor = editorWithBox("one\ntwo");
        TextPrinter tp = editor.textViewer.getTextPrinter();
        editor.findViewById(R.id.showTextSize).performClick();
        SeekBar bar = editor.findViewById(R.id.seekBarTextSize);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
        int base = tp.getTextSize();
        finger.onStartTrackingTouch(bar);
        // The two progress calls come within one touch, so 110 counts from the touch-start size
        // and gives base+10, not base+30.
        finger.onProgressChanged(bar, 120, true);
        finger.onProgressChanged(bar, 110, true);
        assertEquals(base + 10, tp.pieces[0].textSize);
        // Without "all lines" only the current line changes.
        assertEquals(40, tp.pieces[1].textSize);
        finger.onStopTrackingTouch(bar);
        // onStopTrackingTouch puts the bar back to its centre value of 100.
        assertEquals(100, bar.getProgress());
        // A refresh of the bar (fromUser false) changes nothing.
        bar.setProgress(150);
        assertEquals(base + 10, tp.pieces[0].textSize);
        slide(bar, 0);
        // Progress 0 would ask for 100 below the start size; the size stops at 1.
        assertEquals(1, tp.pieces[0].textSize);
    }

    @Test
    public void textColorTabColorsWheelGradientPatternAndPhoto() throws Exception {
        TextToPhotoActivity editor = editorWithBox("A");
        TextBoxViewer v = editor.textViewer;
        editor.findViewById(R.id.showTextColor).performClick();
        TextView red = editor.findViewById(R.id.textColorButtonRed);
        red.performClick();
        assertEquals(0xFFFF0000, v.getTextColor());
        assertTrue(marked(red));
        editor.findViewById(R.id.textColorButtonPalette).performClick();
        // pickOnWheel returns the colour the wheel showed when OK was pressed, and the box must
        // now hold exactly that colour.
        assertEquals(pickOnWheel(), v.getTextColor());
        TextView gold = editor.findViewById(R.id.textColorButtonGold);
        gold.performClick();
        // The gold button turns on text effect slot 2 rather than setting a plain colour, and it
        // takes the mark away from red.
        assertTrue(v.getTextFxSettings()[2]);
        assertTrue(marked(gold));
        assertFalse(marked(red));
        // The pattern picker lists assets/pattern; the picked one fills the text.
        editor.findViewById(R.id.textColorButtonPattern).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        PatternPickActivity picker = Robolectric.buildActivity(PatternPickActivity.class, asked.intent).setup().get();
        ViewGroup tiles = picker.findViewById(R.id.layoutPattern);
        // The picker shows one tile per image found in assets/pattern, which is two in this test
        // setup.
        assertEquals(2, tiles.getChildCount());
        tiles.getChildAt(0).performClick();
        shadowOf(editor).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // shaderKind 1 marks a pattern fill, stored by its asset path; a photo fill below uses
        // kind 2 and a file path.
        assertEquals(1, v.getTextPrinter().pieces[0].preset.shaderKind);
        assertEquals("pattern/dots.png", v.getTextPrinter().pieces[0].preset.shaderPath);
        // A draw makes the viewer load and paint with the new shader, which a getter alone would
        // not do.
        frame(v);
        // A photo from the gallery fills the text.
        File photo = TestApp.writePhoto(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fill.jpg"), 64, 64, Bitmap.CompressFormat.JPEG);
        editor.findViewById(R.id.textColorButtonPhoto).performClick();
        asked = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(2, v.getTextPrinter().pieces[0].preset.shaderKind);
        assertEquals(photo.getPath(), v.getTextPrinter().pieces[0].preset.shaderPath);
        frame(v);
    }

    @Test
    public void strokeAndBackgroundTabsColorWheelClearAndPhoto() throws Exception {
        TextToPhotoActivity editor = editorWithBox("A");
        TextBoxViewer v = editor.textViewer;
        editor.findViewById(R.id.showStrokeColor).performClick();
        TextView red = editor.findViewById(R.id.strokeColorButtonRed);
        red.performClick();
        assertEquals(0xFFFF0000, v.getStrokeColor());
        assertTrue(marked(red));
        editor.findViewById(R.id.strokeColorButtonPalette).performClick();
        assertEquals(pickOnWheel(), v.getStrokeColor());

        editor.findViewById(R.id.showBackground).performClick();
        editor.findViewById(R.id.backgroundButtonBlack).performClick();
        // The black button stores 0xFF010101 as the background colour.
        assertEquals(0xFF010101, background(v)[0]);
        editor.findViewById(R.id.backColorButtonPalette).performClick();
        assertEquals(pickOnWheel(), background(v)[0]);
        // While the background tab is open, the shared bar sets the background alpha.
        slide(editor.findViewById(R.id.seekBar1), 200);
        assertEquals(200, v.getBackgroundAlpha());
        editor.findViewById(R.id.backgroundButtonTransparent).performClick();
        assertEquals(0, v.getBackgroundAlpha());
        File photo = TestApp.writePhoto(new File(RuntimeEnvironment.getApplication().getFilesDir(), "back.png"), 64, 32, Bitmap.CompressFormat.PNG);
        editor.findViewById(R.id.backgroundButtonPhoto).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Field 22 of the serialized text holds the background photo's path, with the record
        // separators on both sides.
        assertTrue(v.getSerializedData().contains("TB;CrLf22:" + photo.getPath() + "TB;CrLf"));
        // Picking a photo raises the alpha to 255, even though the transparent button had set it
        // to 0.
        assertEquals(255, v.getBackgroundAlpha());
        frame(v);
        // A turned box whose photo is gone by the save turns the shared canvas back all the same.
        Rect r = bounds(v);
        touch(v, MotionEvent.ACTION_DOWN, r.right, r.top);
        rotateTo(v, r, 90);
        touch(v, MotionEvent.ACTION_UP, r.right, r.top);
        assertTrue(photo.delete());
        // The photo file is deleted before saving begins, so loading the background fails during
        // drawBox.
        v.startSaving(200, 100);
        PrinterTest.RecordingCanvas canvas = new PrinterTest.RecordingCanvas();
        v.drawBox(0, canvas);
        // The turn is undone on the same canvas even though the photo could not be drawn, so boxes
        // drawn on it afterwards are not left turned.
        assertEquals("rotate 90.0\nrotate -90.0\n", canvas.log.toString());
    }

    @Test
    public void effectButtonsToggleAndShowWhichAreOn() {
        TextToPhotoActivity editor = editorWithBox("A");
        TextBoxViewer v = editor.textViewer;
        editor.findViewById(R.id.showFx).performClick();
        TextView shadow = editor.findViewById(R.id.strokeTextViewFx1);
        BgFxButton heart = editor.findViewById(R.id.bgFxButtonHeart);
        // Both rows show at once; a finger reaches each button in its own row.
        tapThroughWindow(editor, shadow);
        assertTrue(v.getTextFxSettings()[1]);
        assertEquals(0xff00ff00, shadow.getCurrentTextColor());
        // Turning on a text effect leaves every background effect off, which is checked against an
        // all-false array of the same length.
        assertArrayEquals(new boolean[v.getBgFxSettings().length], v.getBgFxSettings());
        boolean[] textFx = v.getTextFxSettings().clone();
        tapThroughWindow(editor, heart);
        assertTrue(v.getBgFxSettings()[2]);
        // showOverlay on a BgFxButton tracks whether its background effect is on.
        assertTrue(heart.showOverlay);
        assertArrayEquals(textFx, v.getTextFxSettings());
        tapThroughWindow(editor, shadow);
        assertFalse(v.getTextFxSettings()[1]);
        assertEquals(0xffffffff, shadow.getCurrentTextColor());
        assertTrue(v.getBgFxSettings()[2]);
        tapThroughWindow(editor, heart);
        assertFalse(v.getBgFxSettings()[2]);
        assertFalse(heart.showOverlay);
        // Background effects 10 to 16 are shared with the text, which they cut or keep.
        tapThroughWindow(editor, editor.findViewById(R.id.bgFxButtonCheck));
        // The check button's background effect is slot 12 of the TextPrinter's own background
        // settings, not only of the viewer's.
        assertTrue(v.getTextPrinter().bgFxSettings[12]);
        // A button made in code has no tag yet; it shows the first effect, built on its first draw.
        BgFxButton made = new BgFxButton(editor);
        // A bare 56 by 56 bitmap is enough to give the untagged button its first draw.
        made.draw(new Canvas(Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888)));
        assertNotNull(made.getDrawable());
    }

    @Test
    public void animationButtonStartsTheBoxMovingAndBarSetsSpeed() {
        TextToPhotoActivity editor = editorWithBox("A");
        TextBoxViewer v = editor.textViewer;
        editor.findViewById(R.id.showAnimation).performClick();
        TextView flip = editor.findViewById(R.id.aniButtonFlip);
        flip.performClick();
        // The flip button sets animation effect 2 and marks itself.
        assertEquals(2, v.getAniEffect());
        assertTrue(marked(flip));
        try {
            // Once a frame is on screen the timer must ask for the next one by itself.
            frame(v);
            shadowOf(v).clearWasInvalidated();
            // Invalidation is cleared first, so a later invalidate can only come from the
            // animation timer and not from the draw above.
            TestApp.waitFor(() -> shadowOf(v).wasInvalidated());
            SeekBar bar = editor.findViewById(R.id.seekBar1);
            slide(bar, 200);
            assertEquals(200, v.getAnimationSpeed());
            editor.findViewById(R.id.showPreset).performClick();
            editor.findViewById(R.id.showAnimation).performClick();
            // Going to another tab and back shows the stored speed again, not a reset bar.
            assertEquals(200, bar.getProgress());
        } finally {
            // In finally so that the animation timer stops even when an assertion fails.
            v.stopAnimation();
        }
    }

    @Test
    public void sharedBarLabelsFollowTheTab() {
        TextToPhotoActivity editor = editorWithBox("A");
        TextBoxViewer v = editor.textViewer;
        SeekBar bar = editor.findViewById(R.id.seekBar1);
        View alpha = editor.findViewById(R.id.seekbarLabel1);
        View skew = editor.findViewById(R.id.seekbarLabel2);
        View width = editor.findViewById(R.id.seekbarLabel3);
        editor.findViewById(R.id.showTextColor).performClick();
        // On the text colour tab the shared bar offers alpha and skew but not width.
        assertShown(editor, true, true, false);
        slide(bar, 100);
        assertEquals(100, v.getTextAlpha());
        skew.performClick();
        slide(bar, 70);
        // Progress 70 in skew mode gives a skew of -1.0.
        assertEquals(-1.0f, v.getTextSkewX(), 1e-6);
        editor.findViewById(R.id.showStrokeColor).performClick();
        assertShown(editor, true, false, true);
        // Skew is not offered here; the bar edits the stroke width instead.
        assertEquals(50, bar.getProgress());
        slide(bar, 60);
        assertEquals(10, v.getStrokeWidthAdjust());
        alpha.performClick();
        slide(bar, 30);
        assertEquals(30, v.getStrokeAlpha());
        width.performClick();
        editor.findViewById(R.id.showBackground).performClick();
        // The background tab offers only alpha.
        assertShown(editor, true, false, false);
        slide(bar, 255);
        assertEquals(255, v.getBackgroundAlpha());
        editor.findViewById(R.id.showAnimation).performClick();
        // The animation tab hides all three labels, because there the bar sets the speed.
        assertShown(editor, false, false, false);
        // Back on the text colour tab the bar shows the box's alpha again.
        editor.findViewById(R.id.showTextColor).performClick();
        // The bar shows 100, the text alpha set earlier, not the skew position of 70, so coming
        // back to the tab puts the bar back in alpha mode.
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void presetsStyleSaveSurviveRestartDeleteHideAndRestore() {
        TextToPhotoActivity editor = editorWithBox("A");
        TextBoxViewer v = editor.textViewer;
        LinearLayout row = editor.findViewById(R.id.controlPresetLayout);
        // One "+" button, 42 built-in presets, then two buttons at the end: the next-to-last shows
        // all presets again and the last shows the delete marks.
        assertEquals(1 + 42 + 2, row.getChildCount());
        // Child 1 + i is built-in preset i, which takes its fill, stroke and effect slot from
        // entry i of the StylePresets tables.
        row.getChildAt(1 + 3).performClick();
        assertEquals(StylePresets.fillColors[3], v.getTextColor());
        assertEquals(StylePresets.strokeColors[3], v.getStrokeColor());
        assertTrue(v.getTextFxSettings()[StylePresets.effectSlotA[3]]);
        row.getChildAt(1).performClick();
        assertEquals(StylePresets.fillColors[0], v.getTextColor());
        assertTrue(Arrays.stream(ColorUtils.presetColors).anyMatch(c -> c == v.getTextColor()));
        // "+" saves the style; a new process still lists it and applies it.
        String style = v.getSerializedDataForPreset();
        row.getChildAt(0).performClick();
        assertEquals(1, new File(AppConfig.presetDir).list().length);
        TestApp.newProcess();
        editor = editorWithBox("B");
        row = editor.findViewById(R.id.controlPresetLayout);
        // After the restart the saved preset comes first, right after "+", as a PressableTextView
        // in place of a built-in label.
        assertTrue(row.getChildAt(1) instanceof PressableTextView);
        row.getChildAt(1).performClick();
        assertEquals(style, editor.textViewer.getSerializedDataForPreset());
        // The delete button shows the delete marks; the saved preset goes with its file.
        row.getChildAt(row.getChildCount() - 1).performClick();
        deletePreset(row.getChildAt(1));
        assertFalse(row.getChildAt(1) instanceof PressableTextView);
        // Deleting a saved preset also removes its file from presetDir.
        assertEquals(0, new File(AppConfig.presetDir).list().length);
        // A built-in preset is hidden; the rotate button shows all again.
        View preset5 = row.getChildAt(1 + 5);
        deletePreset(preset5);
        assertEquals(View.GONE, preset5.getVisibility());
        // The show-all button clears every hide; the count is back to 45 and all 42 built-ins are
        // visible.
        row.getChildAt(row.getChildCount() - 2).performClick();
        assertEquals(1 + 42 + 2, row.getChildCount());
        for (int i = 1; i <= 42; i++) assertEquals(View.VISIBLE, row.getChildAt(i).getVisibility());
    }

    @Test
    public void presetDatHidesPresetsAndKeepsEarlierHides() {
        AppConfig.loadSettings(RuntimeEnvironment.getApplication());
        // A short file shows every preset past its end.
        AnimationExporter.writeTextFile(AppConfig.filesDirPath + "preset.dat", "1101");
        TextToPhotoActivity editor = editorWithBox("A");
        LinearLayout row = editor.findViewById(R.id.controlPresetLayout);
        assertEquals(1 + 41 + 2, row.getChildCount());
        // With preset 2 hidden, the third shown label is preset 3.
        assertEquals(3, ((LabelView) row.getChildAt(1 + 2)).index);
        row.getChildAt(row.getChildCount() - 1).performClick();
        // The shown order is now 0, 1, 3, 4, 5, so child 1 + 4 is preset 5.
        deletePreset(row.getChildAt(1 + 4));
        String flags = AnimationExporter.readTextFile(AppConfig.filesDirPath + "preset.dat").trim();
        assertEquals(42, flags.length());
        // The file now holds all 42 flags: the earlier 0 at position 2, the new 0 at position 5,
        // and 1 for each preset after the old end.
        assertEquals("1101101111", flags.substring(0, 10));
        row.getChildAt(row.getChildCount() - 2).performClick();
        // Showing all again deletes the file instead of writing 42 ones.
        assertFalse(new File(AppConfig.filesDirPath + "preset.dat").exists());
        assertEquals(1 + 42 + 2, row.getChildCount());
    }

    // ---- helpers ----

    static TextToPhotoActivity editorWithBox(String text) {
        // Each call opens a new project from the launcher, so each test gets an editor with
        // exactly one box.
        return withBox(TestApp.newProject(TestApp.LAUNCHER).editor(), text);
    }

    /**
     * Adds the box, types its text, closes the input and idles, so the box is laid out and shows
     * its text before the caller touches it.
     */
    static TextToPhotoActivity withBox(TextToPhotoActivity editor, String text) {
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_addTextBox));
        ((EditText) editor.findViewById(R.id.editMain)).setText(text);
        editor.findViewById(R.id.hideInputControl).performClick();
        TestApp.idle();
        return editor;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant; the editor gets a single pointer
        // at (x, y).
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Idling runs whatever the view posted while handling the event, so the caller's
        // assertions see its result.
        TestApp.idle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // Down and up at one point with no move between them, which the viewer handles as a tap
        // rather than a drag.
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Scrolls the button's row to show it, then taps its centre through the window, as a finger does. */
    static void tapThroughWindow(Activity activity, View button) {
        ((View) button.getParent().getParent()).scrollTo(button.getLeft(), 0);
        // Idling lets the scroll settle before the button's window position is read.
        TestApp.idle();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Dispatching to the decor view sends the touch through normal hit testing, so it only
        // reaches the button if it is really on screen at that point.
        tap(activity.getWindow().getDecorView(), at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
    }

    /** Moves the finger, held on the rotate handle of box r, to where the box turns by degrees. */
    static void rotateTo(View v, Rect r, int degrees) {
        // The handle's start angle from the centre, cut to whole degrees; for a 200 by 100 box
        // atan2(-50, 100) is about -26.6, giving -26.
        int start = (int) Math.toDegrees(Math.atan2(r.top - r.exactCenterY(), r.right - r.exactCenterX()));
        // The target is the start plus the wanted turn, nudged 0.3 degree away from zero so the
        // finger sits just past the whole degree it aims at, not just short of it.
        double a = Math.toRadians(degrees + start + (degrees + start < 0 ? -0.3 : 0.3));
        // Only the direction from the centre matters, so a 50 px radius serves boxes of any size.
        touch(v, MotionEvent.ACTION_MOVE, (float) (r.exactCenterX() + 50 * Math.cos(a)), (float) (r.exactCenterY() + 50 * Math.sin(a)));
    }

    /**
     * A finger drag on a seek bar. Robolectric's setProgress reports fromUser=false, which the
     * editor ignores, so the editor's own listener is called as a drag calls it.
     */
    static void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        // bar.getProgress() is passed rather than progress, so the value comes after SeekBar's
        // clamping to its range.
        finger.onProgressChanged(bar, bar.getProgress(), true);
        finger.onStopTrackingTouch(bar);
    }

    /** Robolectric shows no frames; one draw of the viewer stands in for the screen. */
    static void frame(View v) {
        // The bitmap matches the viewer's size, so the whole view is drawn once.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The box bounds as the project file keeps them. */
    static Rect bounds(TextBoxViewer v) {
        // Field 19 holds the bounds as "left,top,right,bottom".
        String[] n = field(v, "19").split(",");
        return new Rect(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
    }

    /** Colour and alpha of the box background as the project file keeps them. */
    static int[] background(TextBoxViewer v) {
        // Field 18 holds the colour first and the alpha second, separated by a comma.
        String[] n = field(v, "18").split(",");
        return new int[]{Integer.parseInt(n[0]), Integer.parseInt(n[1])};
    }

    static String field(TextBoxViewer v, String key) {
        // Every "25:" is removed, then the text is split on either record separator and each piece
        // is tested for its key.
        for (String f : v.getSerializedData().replace("25:", "").split("VW;CrLf|TB;CrLf"))
            if (f.startsWith(key + ":")) return f.substring(key.length() + 1);
        // A missing field fails the test here instead of returning null to a parser.
        throw new AssertionError("no field " + key);
    }

    static boolean marked(View button) {
        // A button counts as marked when its background drawable was made from background_pressed.
        return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.background_pressed;
    }

    /** Touches the open colour wheel off its centre and presses OK; returns the touched colour. */
    static int pickOnWheel() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheel is found by type, since the dialog's views are searched without an id.
        ColorWheelView wheel = find(dialog.getWindow().getDecorView(), ColorWheelView.class);
        int before = wheel.getColor();
        // The point at three eighths across and five eighths down is off centre, so the touch must
        // change the colour; the next line checks that.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() * 3 / 8, wheel.getHeight() * 5 / 8);
        assertNotEquals(before, wheel.getColor());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return wheel.getColor();
    }

    static <T> T find(View view, Class<T> type) {
        // A depth-first search that returns the first match in tree order, and null when no view
        // matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the delete mark in a preset's top-right corner and confirms. */
    static void deletePreset(View preset) {
        // Idling first lets the preset finish layout, so getWidth gives its real size for the
        // corner tap.
        TestApp.idle();
        // The delete mark sits in the top-right corner, so the tap lands 5 px in from the right
        // and 5 px down from the top.
        tap(preset, preset.getWidth() - 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /**
     * Each flag says whether the alpha, skew or width label of the shared bar must be visible on
     * the current tab.
     */
    static void assertShown(Activity editor, boolean alpha, boolean skew, boolean width) {
        assertEquals(alpha, editor.findViewById(R.id.seekbarLabel1).getVisibility() == View.VISIBLE);
        assertEquals(skew, editor.findViewById(R.id.seekbarLabel2).getVisibility() == View.VISIBLE);
        assertEquals(width, editor.findViewById(R.id.seekbarLabel3).getVisibility() == View.VISIBLE);
    }
}
