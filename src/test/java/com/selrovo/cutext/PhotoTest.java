/*
 * Tests loading, cropping and saving a photo in TextToPhotoActivity under Robolectric, one test
 * per job. Each test gets a new project from TestApp and then drives the editor through menu
 * clicks, faked activity results and dispatched touch events. Because loading and saving run in
 * the background, the tests block on TestApp.waitFor until the photo viewer has a drawable or
 * until AppConfig.busy goes false. A saved file is found by comparing the contents of
 * AppConfig.autoSaveDir before and after a save. Its format is read from its first bytes and its
 * size from a bounds-only decode, while GIFs are measured with the ffprobe and ffmpeg programs on
 * the host. The GifMovie shadow and the Photos provider take the place of the platform's native
 * GIF decoding and of a media provider.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovo.cutext.util.FFmpegRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: load, crop and save the picture with its text. The viewer is 320 x 209 px. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.GifMovie.class)
public class PhotoTest {
    /**
     * Both fields are set again before each test, so no test sees another test's editor.
     */
    TestApp app;
    TextToPhotoActivity editor;

    @Before
    public void newProject() {
        TestApp.newProcess();
        app = TestApp.newProject(TestApp.LAUNCHER);
        editor = app.editor();
    }

    // ---- one test per job ----

    @Test
    public void loadPhotoFromMenuShowsItFittedUnderTheText() throws Exception {
        // A 400 x 300 photo scaled to the viewer's 209 px height gives 400 * 209 / 300 = 278.7,
        // which is shown as 278 x 209.
        pick(Uri.fromFile(photo("p.jpg", 400, 300)));
        assertArrayEquals(new int[]{278, 209}, shown());
        assertArrayEquals(new int[]{278, 209}, content());
    }

    @Test
    public void takePhotoLoadsWhatTheCameraWrote() throws Exception {
        // Android runs a media scan on a file:// camera output for apps targeting below 11.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        // The camera is started with a file Uri in EXTRA_OUTPUT, and the test writes the picture
        // to that path before it reports RESULT_OK.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_takePhoto));
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        TestApp.writePhoto(new File(out.getPath()), 300, 400, Bitmap.CompressFormat.JPEG);
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitShown();
        // The camera picture is portrait: 300 * 209 / 400 = 156.75, so the content is 156 x 209.
        assertArrayEquals(new int[]{156, 209}, content());
    }

    @Test
    public void cropBoxMovesResizesAndDoneMakesTheCropThePhoto() throws Exception {
        View cropTab = editor.findViewById(R.id.showCropPhoto);
        View cropPanel = editor.findViewById(R.id.controlCropPhoto);
        cropTab.performClick();
        // With no photo loaded, tapping the crop tab leaves the crop panel hidden.
        assertEquals("no crop before a photo", View.GONE, cropPanel.getVisibility());
        pick(Uri.fromFile(photo("p.jpg", 400, 300)));
        cropTab.performClick();
        assertEquals(View.VISIBLE, cropPanel.getVisibility());
        editor.findViewById(R.id.cropButtonCustom).performClick();
        TextBoxViewer viewer = editor.textViewer;
        // The custom crop box starts out as the whole content width, 278, with a bottom edge at
        // 208.
        assertEquals(new Rect(0, 0, 278, 208), viewer.getCropBox());
        // This first drag moves the corner by -100, -50, which gives 0,0,178,158. The second drag
        // moves the whole box by +40, +30 and gives 40,30,218,188.
        drag(viewer, 299, 208, 199, 158);   // bottom-right corner in
        drag(viewer, 100, 80, 140, 110);    // the whole box right and down
        Rect box = viewer.getCropBox();
        assertEquals(new Rect(40, 30, 218, 188), box);
        // The path of the cropped file is worked out before Done is tapped, so it can be read once
        // the crop has finished.
        File cropped = new File(AppConfig.buildFilePath(false, 1, 0, "c"));
        editor.findViewById(R.id.cropButtonDone).performClick();
        // Done runs in the background, so the test first waits for the crop box to clear and then
        // for the cropped photo to be shown.
        TestApp.waitFor(() -> viewer.getCropBox() == null);
        waitShown();
        assertEquals("jpeg", type(cropped));
        int[] size = size(cropped);
        // The cropped file keeps the box's shape, 178 / 158, to within 0.01.
        assertEquals((double) box.width() / box.height(), (double) size[0] / size[1], 0.01);
        assertEquals("reloaded", 209, content()[1]);
        assertEquals((double) size[0] / size[1], (double) content()[0] / content()[1], 0.01);
    }

    @Test
    public void saveWritesThePhotoWithItsTextAtThePhotoSize() throws Exception {
        pick(Uri.fromFile(photo("p.jpg", 400, 300)));
        addBox("Hello");
        File saved = save();
        assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("jpeg", type(saved));
        // The settings ask for a height of 1440, but the output is never larger than the 400 x 300
        // photo.
        assertArrayEquals("settings say 1440 high: never wider than the photo", new int[]{400, 300}, size(saved));
    }

    @Test
    public void saveButtonIsIdleWhileAPickOrASaveIsRunning() throws Exception {
        pick(Uri.fromFile(photo("p.jpg", 400, 300)));
        addBox("Hello");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_loadPhoto));
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        // While the gallery pick is still open, a tap on save must not open a progress dialog, so
        // the dialog count is recorded here and compared below.
        int dialogs = ShadowDialog.getShownDialogs().size();
        saveButton().performClick();
        TestApp.idle();
        assertEquals("no save while picking", dialogs, ShadowDialog.getShownDialogs().size());
        // Cancelling the gallery pick ends the pick, and after that save works again.
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        Set<File> before = files();
        // Two taps in a row produce exactly one progress dialog and one new file, because the
        // second tap arrives while the first save is still running.
        saveButton().performClick();
        saveButton().performClick();
        TestApp.waitFor(() -> !AppConfig.busy);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("the second tap came during the save", before.size() + 1, files().size());
    }

    // ---- loading: permission, content Uri, EXIF rotation ----

    @Test
    public void loadAsksForStorageFirstThenResolvesAContentUri() throws Exception {
        // With read access denied, the load menu starts a permission request instead of the
        // gallery.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_loadPhoto));
        assertEquals("no gallery yet", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        TestApp.grantStorage();
        // Granting through the callback makes the gallery chooser the next activity started, and
        // the pick below consumes it.
        editor.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The path is set before the provider is registered, because the provider's query returns
        // it for any Uri. The content Uri therefore resolves to this 300 x 400 file, which is
        // shown as 156 x 209.
        Photos.path = photo("portrait.jpg", 300, 400).toString();
        Robolectric.setupContentProvider(Photos.class, "test.photos");
        pick(shadowOf(editor).getNextStartedActivityForResult(), Uri.parse("content://test.photos/images/7"));
        assertArrayEquals(new int[]{156, 209}, content());
    }

    @Test
    public void exifRotatedPhotoIsShownSavedAndCroppedUpright() throws Exception {
        // An EXIF rotation of 90 turns the 400 x 300 pixels into an upright 300 x 400 picture,
        // which the viewer shows at 156 x 209.
        File photo = photo("p.jpg", 400, 300);
        ExifInterface exif = new ExifInterface(photo.toString());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        pick(Uri.fromFile(photo));
        assertArrayEquals(new int[]{156, 209}, content());
        assertArrayEquals("the picture matches the text area", content(), shown());
        addBox("Hello");
        // The save is clamped to the upright size 300 x 400, not to the stored 400 x 300.
        assertArrayEquals("clamped to the upright photo", new int[]{300, 400}, size(save()));
        editor.findViewById(R.id.showCropPhoto).performClick();
        editor.findViewById(R.id.cropButtonCustom).performClick();
        // Dragging the top-left corner halves both sides of the 156 x 208 box, which leaves
        // 78,104,156,208, the lower right quarter.
        drag(editor.textViewer, 82, 0, 160, 104);   // top-left corner to the middle
        assertEquals(new Rect(78, 104, 156, 208), editor.textViewer.getCropBox());
        File cropped = new File(AppConfig.buildFilePath(false, 1, 0, "c"));
        editor.findViewById(R.id.cropButtonDone).performClick();
        TestApp.waitFor(() -> editor.textViewer.getCropBox() == null);
        waitShown();
        assertEquals("the lower right quarter of 1440 x 1920", 720, size(cropped)[0], 1);
        assertEquals(960, size(cropped)[1], 1);
    }

    // ---- saving: size and format rules ----

    @Test
    public void exportSizeFollowsTheSettingsWithEvenSides() throws Exception {
        pick(Uri.fromFile(photo("big.jpg", 2000, 1500)));
        addBox("Hello");
        // 201 times the shown ratio 278 / 209 is about 267.4. The width is rounded to 268 and the
        // odd height 201 is raised to 202, so both sides are even.
        settings("textOnPhotoSize", "201");
        assertArrayEquals("201 high, 267.4 wide, both made even", new int[]{268, 202}, size(save()));
        // A size of -1 keeps the photo's own 2000 x 1500 size, and format 1 makes the output a
        // PNG.
        settings("textOnPhotoSize", "-1", "photoFormat", "1");
        File own = save();
        assertEquals("png", type(own));
        assertArrayEquals(new int[]{2000, 1500}, size(own));
    }

    @Test
    public void saveWithoutPhotoIsATransparentPng() throws Exception {
        addBox("Hello");
        File saved = save();
        assertEquals("png", type(saved));
        // In a PNG, byte 25 is the colour type in the IHDR header, which follows the 8-byte
        // signature, the chunk length and type, the width, the height and the bit depth. Colour
        // type 6 means RGBA.
        assertEquals("RGBA colour type", 6, bytes(saved, 26)[25]);
        // Without a photo the output takes the viewer's shape: 1440 * 320 / 209 = 2204.6, which
        // becomes 2204 x 1440.
        assertArrayEquals("1440 high, the viewer's shape", new int[]{2204, 1440}, size(saved));
    }

    // ---- saving: GIFs through ffmpeg ----

    @Test
    public void animatedBoxOnPhotoSavesAGifOfItsFrames() throws Exception {
        // A copy of the program that an earlier run cut short is copied again, not run as it is.
        byte[] program = editor.getAssets().open("ffmpeg/ffmpeg").readAllBytes();
        // Writes only the first half of the bundled program's bytes to the files folder under the
        // name the app uses.
        Files.write(new File(editor.getFilesDir(), "ffmpeg").toPath(), Arrays.copyOf(program, program.length / 2));
        pick(Uri.fromFile(photo("p.jpg", 400, 300)));
        addBox("Hello");
        animate(2);   // Flip: 15 frames
        File gif = save();
        assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("gif", type(gif));
        int[] info = probe(gif);
        // The GIF keeps the photo's size, 400 x 300, and has one frame per frame of the effect.
        assertArrayEquals(new int[]{400, 300, 15}, Arrays.copyOf(info, 3));
        // The duration is read in ms and may be off by up to 100 ms.
        assertEquals("speed 50: as many frames a second as frames", 1000, info[3], 100);
    }

    @Test
    public void twoFrameAnimationWithoutPhotoSavesThreeFrames() throws Exception {
        addBox("Hello");
        animate(0);   // Blink: 2 frames
        int[] info = probe(save());
        // 720 * 320 / 209 = 1102.4, so the GIF is 1102 x 720.
        assertArrayEquals("720 high, the viewer's shape", new int[]{1102, 720, 3}, Arrays.copyOf(info, 3));
        assertEquals(1000, info[3], 100);
    }

    @Test
    public void animatedGifPhotoGetsTheTextOnEveryFrame() throws Exception {
        File gif = new File(editor.getCacheDir(), "anim.gif");
        // ffmpeg on the host writes a one-second 64 x 48 test pattern at 5 frames a second, which
        // is 5 frames in all.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5",
                "-t", "1", "-y", gif.toString()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        pick(Uri.fromFile(gif));
        // For an animated GIF photo, both the crop tab and the animation tab are hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.showCropPhoto).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.showAnimation).getVisibility());
        addBox("Hello");
        File saved = save();
        assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("gif", type(saved));
        // The saved GIF keeps the source's size and its 5 frames.
        assertArrayEquals(new int[]{64, 48, 5}, Arrays.copyOf(probe(saved), 3));
    }

    // ---- saving: failures and permission ----

    @Test
    public void failedSaveOffersTheReportWithAMessageElseAToast() throws Exception {
        addBox("Hello");
        // With no photo and size -1 the save fails, no file is added, and an error report dialog
        // is shown.
        settings("textOnPhotoSize", "-1");   // no photo to take the size from
        assertNull(save());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.wouldYouSendErrorReportToDeveloper),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens a chooser whose EXTRA_INTENT is a SENDTO mail, and the mail's text
        // carries the exception.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalArgumentException"));

        settings("textOnPhotoSize", "1440");
        File dir = new File(AppConfig.autoSaveDir);
        // Replacing the save folder with a plain file makes the next save fail in a way that shows
        // only a toast.
        assertTrue("the save folder becomes a file", dir.delete() && dir.createNewFile());
        saveButton().performClick();
        TestApp.waitFor(() -> !AppConfig.busy);
        assertEquals(editor.getString(R.string.savingFailed), ShadowToast.getTextOfLatestToast());
        // The latest dialog is the save's progress dialog, not another error report.
        assertFalse("the progress dialog only", ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void saveAsksForStorageAndARefusalShowsTheToast() throws Exception {
        addBox("Hello");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveButton().performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        // A refusal ends with the permission toast, and nothing is written.
        editor.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(editor.getString(R.string.permissionError), ShadowToast.getTextOfLatestToast());
        assertTrue(files().isEmpty());
    }

    // ---- helpers ----

    /** The platform's GIF decoder is native and Robolectric has none: a GIF header decodes. */
    @Implements(Movie.class)
    public static class GifMovie {
        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            if (length < 4 || !new String(data, offset, 4).equals("GIF8")) return null;
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
    }

    /** A gallery that answers with the _data column of media rows; a media scan keeps the file. */
    public static class Photos extends ContentProvider {
        /**
         * This is static because Robolectric creates the provider itself, so each test has to set
         * the path before it registers the provider.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row with only the _data column, whatever Uri, projection or selection is
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Answers any method with the file Uri of arg under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    File photo(String name, int w, int h) throws Exception {
        // Writes a JPEG of the given size into the editor's cache folder and returns that file.
        return TestApp.writePhoto(new File(editor.getCacheDir(), name), w, h, Bitmap.CompressFormat.JPEG);
    }

    void pick(Uri uri) {
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_loadPhoto));
        pick(shadowOf(editor).getNextStartedActivityForResult(), uri);
    }

    void pick(ShadowActivity.IntentForResult chooser, Uri uri) {
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The decode runs in the background, so the method returns only once the viewer has a
        // drawable.
        waitShown();
    }

    void waitShown() {
        ImageView photoViewer = editor.findViewById(R.id.photoViewer);
        TestApp.waitFor(() -> photoViewer.getDrawable() != null);
    }

    int[] shown() {
        // The size of the bitmap that the photo viewer actually shows.
        Bitmap b = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.photoViewer)).getDrawable()).getBitmap();
        return new int[]{b.getWidth(), b.getHeight()};
    }

    int[] content() {
        // The size of the text area inside the viewer, which is checked separately from the shown
        // bitmap.
        return new int[]{editor.textViewer.contentWidth, editor.textViewer.contentHeight};
    }

    void addBox(String text) {
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_addTextBox));
        ((EditText) editor.findViewById(R.id.editMain)).setText(text);
        // Closing the input panel ends the box edit so that the text is applied.
        editor.findViewById(R.id.hideInputControl).performClick();
    }

    void animate(int effect) {
        editor.findViewById(R.id.showAnimation).performClick();
        // The effect buttons are the siblings of the Blink button, and each one is tagged "ani:"
        // followed by its index.
        ViewGroup buttons = (ViewGroup) editor.findViewById(R.id.aniButtonBlink).getParent();
        buttons.findViewWithTag("ani:" + effect).performClick();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // A down, a single move straight to the end point and an up, 50 ms apart, so a drag moves
        // the touched point by x1 - x0 and y1 - y0.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Writes the preferences and comes back from the settings screen. */
    void settings(String... pairs) {
        android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(editor).edit();
        // Arguments alternate between key and value, so an odd count fails at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) prefs.putString(pairs[i], pairs[i + 1]);
        // commit writes synchronously, so the values are stored before the settings result reaches
        // the editor.
        prefs.commit();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_settings));
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    View saveButton() {
        // The save button is the first child of the share controls.
        return ((ViewGroup) editor.findViewById(R.id.controlShareLayout)).getChildAt(0);
    }

    /** Taps save and returns the one file it added to the save folder, or null for none. */
    File save() {
        Set<File> before = files();
        saveButton().performClick();
        // Waits for the save to finish before listing the folder again.
        TestApp.waitFor(() -> !AppConfig.busy);
        Set<File> after = files();
        after.removeAll(before);
        // More than one new file fails the test and prints the new files.
        assertTrue(after.toString(), after.size() <= 1);
        return after.isEmpty() ? null : after.iterator().next();
    }

    static Set<File> files() {
        File[] list = new File(AppConfig.autoSaveDir).listFiles();
        // listFiles gives null when the folder is missing or is a plain file, and that counts as
        // an empty set.
        return list == null ? new HashSet<>() : new HashSet<>(Arrays.asList(list));
    }

    static byte[] bytes(File f, int n) throws Exception {
        // copyOf pads with zeros when the file is shorter than n bytes.
        return Arrays.copyOf(Files.readAllBytes(f.toPath()), n);
    }

    static String type(File f) throws Exception {
        byte[] b = bytes(f, 4);
        // Checks the magic bytes: FF D8 for JPEG, 89 followed by PNG for PNG, and GIF8 for GIF.
        // Anything else is returned as its four bytes read as text.
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpeg";
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        return new String(b).equals("GIF8") ? "gif" : new String(b);
    }

    static int[] size(File f) {
        assertTrue(f + " written", f.length() > 0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, so the width and height are read without loading any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.toString(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /** Width, height, frame count and duration in ms of a GIF, as ffprobe reads them. */
    static int[] probe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames:format=duration", "-of", "csv=p=0", f.toString())
                .redirectErrorStream(true).start();
        // The CSV has two lines: the stream line, for example "400,300,15", and the duration in
        // seconds, for example "1.000000", which together become {400, 300, 15, 1000}. Error
        // output is merged into the same stream, so a failing run shows up both here and in the
        // exit code.
        String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\n");
        assertEquals(0, p.waitFor());
        String[] s = lines[0].split(",");
        return new int[]{Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]),
                (int) Math.round(Double.parseDouble(lines[1]) * 1000)};
    }
}
