/*
 * Drives the app's secondary screens under Robolectric: settings, help, licences, the editor's
 * menu and banner, time picking, the full-screen viewer and the range bar. Each test builds an
 * activity or view, then acts on it through clicks, menu items, typed text, delivered results or
 * synthetic touches. It then checks what the screen shows, what it starts, and the static
 * AppConfig, FontManager and BitmapUtils fields it writes. TestApp.newProcess is called before
 * each test and resetStatics after it, so statics set in one test do not reach the next. Screens
 * started by another are built with follow, which consumes the recorded start, so an intent needed
 * later must be peeked before follow runs. The range-bar tests share layOut, thumbX and drag;
 * layOut must draw first, because thumbX reads positions back from that drawing.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovo.cutext.activities.FFmpegLicensesActivity;
import com.selrovo.cutext.activities.FontLicensesActivity;
import com.selrovo.cutext.activities.FullScreenActivity;
import com.selrovo.cutext.activities.HelpActivity;
import com.selrovo.cutext.activities.SettingsActivity;
import com.selrovo.cutext.activities.TimePickActivity;
import com.selrovo.cutext.customview.MyVideoView;
import com.selrovo.cutext.customview.RangeSeekBar;
import com.selrovo.cutext.util.BitmapUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/** Settings, help, licences, the editor menu and banner, and the stand-alone screens and controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void newProcess() {
        TestApp.newProcess();
    }


    @After
    public void resetStatics() {
        // Puts back every static these tests change (auto-save, time span, locale index, both
        // printers, image ratio), so a value one test sets cannot shape a later test.
        AppConfig.autoSaveEnabled = false;
        AppConfig.timeStartMillis = 0;
        AppConfig.timeEndMillis = 0;
        FontManager.localeIndex = 0;
        BitmapUtils.settings = null;
        BitmapUtils.cutextHelper = null;
        AppConfig.imageRatio = 1610;
    }

    /** Builds the activity that the given one started last, as Android would. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Consumes the next recorded start, so each call moves on; a start that was only peeked
        // before is still here to be taken.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs the whole create, start and resume sequence, so the returned screen is ready
        // to take clicks and menu items.
        return Robolectric.buildActivity(type, started).setup();
    }

    private static void clickHeader(PreferenceActivity settings, int position) {
        // Clicks the header row at this adapter position without a row view; the idle lets the
        // fragment or activity the header opens come up before the caller looks for it.
        settings.getListView().performItemClick(null, position, 0);
        TestApp.idle();
    }

    private static Intent chosen(Intent chooser) {
        // A chooser carries the real request in EXTRA_INTENT; the action check keeps a direct
        // start from being unwrapped by mistake.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- one test per job ----

    @Test
    public void settingsChangePhotoFormatUsedByNextSave() throws Exception {
        TextToPhotoActivity editor = TestApp.newProject(TestApp.LAUNCHER).editor();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_settings));
        // The settings start is only peeked, because follow consumes the same record next and its
        // intent is still needed for receiveResult below.
        Intent settingsIntent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        SettingsActivity settings = follow(editor, SettingsActivity.class).get();
        // Reads every header title in order; the indexes 0, 2 and 3 clicked in other tests rely on
        // exactly this order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < settings.getListAdapter().getCount(); i++)
            titles.add(String.valueOf(((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).getTitle(settings.getResources())));
        assertEquals(List.of("Image", "Fonts", "Font licences", "FFmpeg licence"), titles);

        clickHeader(settings, 0);
        // After the click on header 0, the first fragment in the manager is the image page.
        PreferenceFragment images = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(images instanceof SettingsActivity.ImagePreferenceFragment);
        ListPreference format = (ListPreference) images.findPreference("photoFormat");
        // JPEG is the summary shown before any format has been chosen.
        assertEquals("JPEG", format.getSummary());
        images.getPreferenceScreen().onItemClick(null, null, 5, 0);
        // Row 5 of the preference screen's list opens the photoFormat choice dialog; each idle
        // gives the dialog time to appear and the pick time to be applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PNG", format.getSummary());
        // The up button finishes settings without setting a result, so the editor below gets
        // RESULT_CANCELED.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        // Even a cancelled settings result leaves AppConfig.photoFormat at PNG, the format the
        // next save must use.
        shadowOf(editor).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals(Bitmap.CompressFormat.PNG, AppConfig.photoFormat);
        // The source photo is a JPEG, so a .png name on the saved file can only come from the
        // setting.
        File photo = TestApp.writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 64, 48, Bitmap.CompressFormat.JPEG);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_loadPhoto));
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Opens the share tab and taps its first button, the save button; the save has ended once
        // AppConfig.busy is false.
        editor.findViewById(R.id.showShare).performClick();
        ((ViewGroup) editor.findViewById(R.id.controlShareLayout)).getChildAt(0).performClick();
        TestApp.waitFor(() -> !AppConfig.busy);
        // Only files with the cu_ prefix count as saves; exactly one must exist, and it must end
        // in .png.
        String[] saved = new File(AppConfig.autoSaveDir).list((d, n) -> n.startsWith("cu_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].endsWith(".png"));
    }

    @Test
    public void licenceScreensFromSettingsShowShippedTexts() {
        TestApp.grantStorage();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Header 2 opens the font licences as a separate activity rather than a fragment, which is
        // why follow can build it.
        clickHeader(settings, 2);
        FontLicensesActivity fonts = follow(settings, FontLicensesActivity.class).get();
        LinearLayout buttons = fonts.findViewById(R.id.layoutFont);
        // Exactly one font button is expected; tapping it fills licenseViewer with that font's
        // licence text.
        assertEquals(1, buttons.getChildCount());
        TextView button = (TextView) buttons.getChildAt(0);
        assertEquals("DejaVuSans", button.getText().toString());
        button.performClick();
        assertTrue(((TextView) fonts.findViewById(R.id.licenseViewer)).getText().toString().contains("Bitstream Vera"));

        // Header 3 opens the FFmpeg licence screen, whose text shows without any tap and whose up
        // button finishes it.
        clickHeader(settings, 3);
        FFmpegLicensesActivity ffmpeg = follow(settings, FFmpegLicensesActivity.class).get();
        assertTrue(((TextView) ffmpeg.findViewById(R.id.licenseViewer)).getText().toString().contains("GNU GENERAL PUBLIC LICENSE"));
        assertTrue(shadowOf(ffmpeg).clickMenuItem(android.R.id.home));
        assertTrue(ffmpeg.isFinishing());
    }

    @Test
    public void helpMenuShowsIndexAndBackLeaves() {
        TextToPhotoActivity editor = TestApp.newProject(TestApp.LAUNCHER).editor();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.help));
        HelpActivity help = follow(editor, HelpActivity.class).get();
        WebView web = help.findViewById(R.id.webView);
        // With locale index 0 the help index loads from the en asset folder; back on the index
        // with no history finishes the screen.
        assertEquals("file:///android_asset/help/en/index.html", web.getUrl());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void menuRecommendRateContactAndBackAsks() {
        TextToPhotoActivity editor = TestApp.newProject(TestApp.LAUNCHER).editor();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_recommandToFriends));
        // Recommend wraps a SEND of the store link in a chooser, while rate below starts the store
        // link as a direct VIEW.
        Intent send = chosen(shadowOf(editor).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("market://details?id=com.selrovo.cutext", send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_rateThisApp));
        Intent rate = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.selrovo.cutext", rate.getDataString());

        assertTrue(shadowOf(editor).clickMenuItem(R.id.contactDeveloper));
        // Contact also goes through a chooser, with a mailto SENDTO.
        Intent mail = chosen(shadowOf(editor).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());

        // Back does not leave at once: it shows a confirm dialog, and only its positive button
        // finishes the editor.
        editor.onBackPressed();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(editor.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the dialog's click handler finish the editor, which it does with
        // RESULT_CANCELED.
        TestApp.idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void bannerHiddenOnNextClickOnceAutoSaveIsOn() {
        TextToPhotoActivity editor = TestApp.newProject(TestApp.LAUNCHER).editor();
        View banner = editor.findViewById(R.id.adView);
        View controls = editor.findViewById(R.id.controlLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While the banner shows, the control bar is laid out above it.
        assertEquals(R.id.adView, ((RelativeLayout.LayoutParams) controls.getLayoutParams()).getRule(RelativeLayout.ABOVE));
        // Turning auto-save on does not hide the banner by itself; the next click on the main
        // layout does. The control bar is then anchored to the parent bottom with its ABOVE rule
        // cleared to 0, so it leaves no gap.
        AppConfig.autoSaveEnabled = true;
        editor.findViewById(R.id.layoutMain).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controls.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(0, params.getRule(RelativeLayout.ABOVE));
    }

    @Test
    public void timePickShowsSpansClampsTypingAndStoresOnDone() {
        // 3723400 ms splits into 1 h (3600000), 2 min (120000), 3 s (3000) and 4 tenths (400),
        // shown as 01, 02, 03 and 4. 5000 ms shows as 00, 00, 05 and 0, with two digits for each
        // unit except the one-digit tenths.
        AppConfig.timeStartMillis = 3723400;
        AppConfig.timeEndMillis = 5000;
        TimePickActivity pick = Robolectric.buildActivity(TimePickActivity.class).setup().get();
        String[] shown = new String[8];
        int[] ids = {R.id.hour, R.id.min, R.id.sec, R.id.sec2, R.id.hourEND, R.id.minEND, R.id.secEND, R.id.sec2END};
        for (int i = 0; i < ids.length; i++) shown[i] = ((EditText) pick.findViewById(ids[i])).getText().toString();
        assertArrayEquals(new String[]{"01", "02", "03", "4", "00", "00", "05", "0"}, shown);
        EditText min = pick.findViewById(R.id.min);
        // 75 minutes is clamped to 59 in the field itself, as the text is set.
        min.setText("75");
        assertEquals("59", min.getText().toString());
        ((EditText) pick.findViewById(R.id.secEND)).setText("7");
        // Done rebuilds both spans from the fields, 1 h 59 min 3.4 s and 7 s, stores them, and
        // finishes with RESULT_OK.
        pick.findViewById(R.id.done).performClick();
        assertEquals(3600000 + 59 * 60000 + 3400, AppConfig.timeStartMillis);
        assertEquals(7000, AppConfig.timeEndMillis);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
    }

    @Test
    public void fullScreenPlaysAnimationPausesAndResumes() {
        // The full screen draws with the printers BitmapUtils holds statically, so they are set
        // before the activity starts; the animation extra chooses the effect.
        BitmapUtils.settings = new TextPrinter(RuntimeEnvironment.getApplication());
        BitmapUtils.cutextHelper = new BackgroundPrinter(RuntimeEnvironment.getApplication(), false);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class).putExtra("animation", 3);
        ActivityController<FullScreenActivity> screen = Robolectric.buildActivity(FullScreenActivity.class, start).setup();
        screen.windowFocusChanged(true);
        PreViewer viewer = screen.get().findViewById(R.id.fullScreenViewer);
        assertTrue(viewer.fullscreen);
        assertSame(BitmapUtils.settings, viewer.getTextPrinter());
        assertEquals(3, viewer.getAniEffect());
        // Pausing stops the animation, which reads as effect -1; resuming restores the effect from
        // the extra.
        screen.pause();
        assertEquals(-1, viewer.getAniEffect());
        screen.resume();
        assertEquals(3, viewer.getAniEffect());
        // Wipe on the turned screen: each sliding step draws its strip of the text.
        viewer.setEffect(6, true);
        int[] strips = {0};
        // This drawBitmap draws nothing: it only counts calls made with BitmapUtils.bitmapPaint,
        // the paint the wipe strips are drawn with.
        Canvas canvas = new Canvas(Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { if (p == BitmapUtils.bitmapPaint) strips[0]++; }
        };
        // 15 frames must give 11 strips; the view size goes into the failure message because the
        // count depends on it.
        for (int i = 0; i < 15; i++) viewer.draw(canvas);
        assertEquals(viewer.getWidth() + " x " + viewer.getHeight(), 11, strips[0]);
        screen.pause().stop().destroy();
    }

    @Test
    public void rangeBarFromAttributesDragsThumbAndReports() {
        // The attributes set the absolute range to 10..110, and with no selection given the thumbs
        // start at both ends.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.absoluteMinValue, "10")
                .addAttribute(R.attr.absoluteMaxValue, "110").build();
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication(), attrs);
        ShadowCanvas drawn = layOut(bar);
        assertEquals(Integer.valueOf(10), bar.getSelectedMinValue());
        assertEquals(Integer.valueOf(110), bar.getSelectedMaxValue());
        int[] reported = new int[2];
        bar.setOnRangeSeekBarChangeListener((min, max) -> { reported[0] = min; reported[1] = max; });
        // Drags the max thumb from the right end to the middle: 10 + 0.5 × (110 − 10) = 60, and
        // the listener receives the new pair (10, 60).
        drag(bar, thumbX(drawn, 1), thumbX(drawn, 0.5));
        assertEquals(Integer.valueOf(60), bar.getSelectedMaxValue());
        assertArrayEquals(new int[]{10, 60}, reported);

        MyVideoView video = new MyVideoView(RuntimeEnvironment.getApplication());
        boolean[] started = new boolean[1];
        video.setOnPlayPauseListener(() -> started[0] = true);
        // start() must call the play/pause listener.
        video.start();
        assertTrue(started[0]);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void fullScreenTapOnALineMarksItAndATapAboveThePictureClearsTheMark() {
        // Two text lines give a tap at 40% of the height a line to land on; animation -1 is the
        // same value a paused screen reports, so the picture stays still.
        AppConfig.imageRatio = 34;
        BitmapUtils.settings = new TextPrinter(RuntimeEnvironment.getApplication());
        BitmapUtils.settings.setText("one\ntwo");
        BitmapUtils.cutextHelper = new BackgroundPrinter(RuntimeEnvironment.getApplication(), false);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class).putExtra("animation", -1);
        ActivityController<FullScreenActivity> screen = Robolectric.buildActivity(FullScreenActivity.class, start).setup();
        screen.windowFocusChanged(true);
        PreViewer viewer = screen.get().findViewById(R.id.fullScreenViewer);
        View window = screen.get().getWindow().getDecorView();
        int[] at = new int[2];
        // Taps go through the decor view, so the viewer's own coordinates are offset by its place
        // in the window.
        viewer.getLocationInWindow(at);
        assertEquals(0, selectionMarks(viewer));
        EditorTest.tap(window, at[0] + viewer.getWidth() / 2f, at[1] + viewer.getHeight() * 0.4f);
        assertEquals(1, selectionMarks(viewer));
        // A tap 2 px below the viewer's top falls above the picture and clears the mark.
        EditorTest.tap(window, at[0] + viewer.getWidth() / 2f, at[1] + 2);
        assertEquals(0, selectionMarks(viewer));
        screen.pause().stop().destroy();
    }

    /**
     * Draws the viewer once and counts the rectangles painted in STROKE style, the outline of a
     * selected line; filled rectangles are not counted.
     */
    private static int selectionMarks(View viewer) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888));
        viewer.draw(canvas);
        int marks = 0;
        for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++)
            if (shadowOf(canvas).getDrawnRect(i).paint.getStyle() == Paint.Style.STROKE) marks++;
        return marks;
    }

    @Test
    public void settingsSummaryShowsStoredEntryAndClearsForUnlistedValue() {
        // Stored list values are written and committed before the screen reads them. A value of 2
        // shows its entry WEBP; 7 matches no messageFormat entry, so that summary is null.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("photoFormat", "2").putString("messageFormat", "7").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickHeader(settings, 0);
        PreferenceFragment images = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals("WEBP", images.findPreference("photoFormat").getSummary());
        assertNull(images.findPreference("messageFormat").getSummary());
    }

    @Test
    public void settingsRefusesFragmentsNotItsOwn() {
        Intent byName = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.selrovo.cutext.activities.OtherFragment");
        // A fragment named in EXTRA_SHOW_FRAGMENT that is not one of the activity's own is refused
        // with IllegalArgumentException during setup.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(SettingsActivity.class, byName).setup());
        byName.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.FontPreferenceFragment.class.getName());
        // The activity's own font page is accepted and shown as the first fragment.
        SettingsActivity fonts = Robolectric.buildActivity(SettingsActivity.class, byName).setup().get();
        TestApp.idle();
        PreferenceFragment shown = (PreferenceFragment) fonts.getFragmentManager().getFragments().get(0);
        assertNotNull(shown.findPreference("showSystemFontAll"));
    }

    @Test
    public void helpBackStepsBackOffTheIndexAndKoreanUsesItsFolder() {
        // Locale index 1 moves help to the ko asset folder.
        FontManager.localeIndex = 1;
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.webView);
        assertEquals("file:///android_asset/help/ko/index.html", web.getUrl());
        shadowOf(web).pushEntryToHistory("file:///android_asset/help/ko/index.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/help/ko/fonts.html");
        // With a page pushed onto the shadow history, back returns to the index instead of
        // finishing; the second back finishes.
        help.onBackPressed();
        assertFalse(help.isFinishing());
        assertEquals("file:///android_asset/help/ko/index.html", web.getUrl());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void rateOpensWebLinkWhenNoMarketApp() {
        TextToPhotoActivity editor = TestApp.newProject(TestApp.LAUNCHER).editor();
        // Only the https store page gets an activity that resolves it, and checkActivities(true)
        // makes starting an unresolved intent fail. The rate item must therefore fall back from
        // the market link to this web link.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selrovo.cutext"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_rateThisApp));
        assertEquals(web.getData(), shadowOf(editor).getNextStartedActivity().getData());
    }

    @Test
    public void bannerStaysWhileAutoSaveOffAndIsGoneFromStartWhenOn() {
        TextToPhotoActivity editor = TestApp.newProject(TestApp.LAUNCHER).editor();
        // With auto-save off, a click on the main layout leaves the banner in place; an editor
        // created after auto-save is on has no banner from the start, without any click.
        editor.findViewById(R.id.layoutMain).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.adView).getVisibility());
        AppConfig.autoSaveEnabled = true;
        TextToPhotoActivity second = TestApp.newProject(TestApp.LAUNCHER).editor();
        assertEquals(View.GONE, second.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void timeFieldsClampEachUnitAndDropNonDigits() {
        TimePickActivity pick = Robolectric.buildActivity(TimePickActivity.class).setup().get();
        // Minutes is left out here because it is checked with letters and an empty value below.
        int[] ids = {R.id.hour, R.id.sec, R.id.sec2, R.id.hourEND, R.id.minEND, R.id.secEND, R.id.sec2END};
        String[] typed = {"30", "60", "12", "24", "61", "99", "10"};
        // Each unit is clamped to its own maximum: 23 for hours, 59 for minutes and seconds, 9 for
        // tenths.
        String[] kept = {"23", "59", "9", "23", "59", "59", "9"};
        for (int i = 0; i < ids.length; i++) {
            EditText field = pick.findViewById(ids[i]);
            field.setText(typed[i]);
            assertEquals(kept[i], field.getText().toString());
            // A pasted number with a leading zero: the zero goes, then the longer rest is clamped.
            field.setText("0" + typed[i] + "0");
            // For hours, 0300 loses its zero to become 300, which is then clamped to 23.
            assertEquals(kept[i], field.getText().toString());
        }
        EditText min = pick.findViewById(R.id.min);
        // Non-digits are dropped, so a7 keeps 7; an emptied field counts as 0 when done is tapped.
        min.setText("a7");
        assertEquals("7", min.getText().toString());
        min.setText("");
        pick.findViewById(R.id.done).performClick();
        // The start is 23 h, 0 min (the empty field), 59 s and 9 tenths; the end is 23:59:59.9,
        // all built from the clamped values.
        assertEquals(23 * 3600000 + 59000 + 900, AppConfig.timeStartMillis);
        assertEquals(23 * 3600000 + 59 * 60000 + 59000 + 900, AppConfig.timeEndMillis);
    }

    @Test
    public void rangeBarSingleThumbKeepsMinAndOverlappedThumbsPickByHalf() {
        // With singleThumb the min thumb does not move, so a drag from the left end leaves min at
        // 0. A drag from the right end still moves max, to 0.4 × 100 = 40 on the default 0..100
        // range.
        AttributeSet single = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.singleThumb, "true").build();
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication(), single);
        ShadowCanvas drawn = layOut(bar);
        drag(bar, thumbX(drawn, 0), thumbX(drawn, 0.4));
        assertEquals(Integer.valueOf(0), bar.getSelectedMinValue());
        drag(bar, thumbX(drawn, 1), thumbX(drawn, 0.4));
        assertEquals(Integer.valueOf(40), bar.getSelectedMaxValue());

        RangeSeekBar<Integer> pair = new RangeSeekBar<>(RuntimeEnvironment.getApplication());
        drawn = layOut(pair);
        // Both thumbs now sit together at 80, that is at 0.8 of the track.
        pair.setSelectedMaxValue(80);
        pair.setSelectedMinValue(80);
        // With the thumbs overlapping, which one a touch takes depends on the half it lands in;
        // here the min thumb follows the drag to 25, and max stays at 80.
        drag(pair, thumbX(drawn, 0.8), thumbX(drawn, 0.25));
        assertEquals(Integer.valueOf(25), pair.getSelectedMinValue());
        assertEquals(Integer.valueOf(80), pair.getSelectedMaxValue());
    }

    @Test
    public void rangeBarTimeLabelsAndLabelTaps() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication());
        // Shown as time, 3723400 ms is 01:02:03.4 (1 h, 2 min, 3 s, 4 tenths); the first two drawn
        // texts are the min and max labels.
        bar.setAbsoluteRange(0, 3723400);
        bar.setShowValueAsTime(true);
        ShadowCanvas drawn = layOut(bar);
        assertEquals("00:00:00.0", drawn.getDrawnTextEvent(0).text);
        assertEquals("01:02:03.4", drawn.getDrawnTextEvent(1).text);
        int[] taps = new int[2];
        bar.setOnLabelClickedListener(new RangeSeekBar.LabelClickListener() {
            public void onMinLabelClicked() { taps[0]++; }
            public void onMaxLabelClicked() { taps[1]++; }
        });
        // A touch with no movement at x 2 hits the min label and one at x 598 hits the max label;
        // each is reported once, and neither changes a value.
        drag(bar, 2, 2);
        drag(bar, 598, 598);
        assertArrayEquals(new int[]{1, 1}, taps);
        assertEquals(Integer.valueOf(0), bar.getSelectedMinValue());
        assertEquals(Integer.valueOf(3723400), bar.getSelectedMaxValue());
    }

    /** Measures, lays out and draws the bar once, as a screen does; returns its drawn canvas. */
    private static ShadowCanvas layOut(View bar) {
        // The bar is exactly 600 px wide and at most 200 high, so it chooses its own height. One
        // draw lets the shadow canvas record the rectangles and texts that thumbX and the label
        // checks read.
        bar.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        bar.layout(0, 0, 600, bar.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        return shadowOf(canvas);
    }

    /** The x of a normalized position: the bar runs between its two full-height crop shades. */
    private static float thumbX(ShadowCanvas drawn, double normalized) {
        // Of the rectangles drawn from the top edge, the first one's left and the second one's
        // right are taken as the track's ends, and later ones are ignored. For ends at 30 and 570,
        // 0.5 gives 30 + 0.5 × 540 = 300.
        List<Float> ends = new ArrayList<>();
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++)
            if (drawn.getDrawnRect(i).top == 0) ends.add(ends.isEmpty() ? drawn.getDrawnRect(i).left : drawn.getDrawnRect(i).right);
        return (float) (ends.get(0) + normalized * (ends.get(1) - ends.get(0)));
    }

    private static void drag(View bar, float from, float to) {
        // Sends DOWN at from, one MOVE at the midpoint and UP at to, 10 ms apart and all at y 40;
        // equal from and to make a tap.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 40, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 40, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 40, 0));
    }
}
