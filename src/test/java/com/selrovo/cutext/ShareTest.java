/*
 * Tests the editor's share tab under Robolectric. withPhoto brings up a new project with a 400 ×
 * 300 photo picked, openShareTab shows the strip of buttons, and export taps one button and waits
 * for AppConfig.busy to clear. Each test then checks what the export started, returned or wrote,
 * mostly through assertPicture on the exported file. install registers a package with its own
 * icon, and the installed packages decide which per-app buttons the strip builds, so install must
 * run before withPhoto opens the editor. Child 0 of the strip is the save button.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.internal.FacebookInitProvider;
import com.selrovo.cutext.util.AnimationExporter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The share tab: save, share to any app, per-app buttons, Messenger, and sending the picture back. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void newProcess() {
        TestApp.newProcess();
    }

    /**
     * Installing this package adds a Messenger button, whose export either shares to it or opens
     * its store page.
     */
    static final String MESSENGER = "com.facebook.orca";
    /**
     * The picture request another app sends; starting withPhoto from it makes the editor return
     * the picture as its result instead of sending it.
     */
    static final Intent PICK_PICTURE = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

    /** From the launcher to the editor of a new project, with a 400 x 300 photo picked from the gallery. */
    static TestApp withPhoto(Intent start) throws Exception {
        TestApp.grantStorage();
        TestApp app = new TestApp();
        app.openPicker(start);
        // The editor asks the gallery for a photo as it starts; that request is taken and answered
        // with a JPEG written into the app's files folder.
        TextToPhotoActivity editor = app.start();
        File photo = TestApp.writePhoto(new File(editor.getExternalFilesDir(null), "photo.jpg"), 400, 300, Bitmap.CompressFormat.JPEG);
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        while (shadowOf(editor).getNextStartedActivity() != null) {
            // The record of starts so far (picker, editor, gallery) is emptied.
        }
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The idle lets the editor load the photo before a test uses it.
        TestApp.idle();
        return app;
    }

    static File photo(TextToPhotoActivity editor) {
        return new File(editor.getExternalFilesDir(null), "photo.jpg");
    }

    /** Installs an app with its own icon, which is returned. */
    static Drawable install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A ColorDrawable keyed by the package's hash is a distinct object for each call, so tests
        // can check by identity that a button uses that app's icon.
        Drawable icon = new ColorDrawable(pkg.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, icon);
        return icon;
    }

    /** Taps the Share tab and returns its strip of buttons. */
    static LinearLayout openShareTab(TextToPhotoActivity editor) {
        editor.findViewById(R.id.showShare).performClick();
        // The tab's panel must be visible after the tap.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.controlShare).getVisibility());
        return editor.findViewById(R.id.controlShareLayout);
    }

    /** Taps a share button and waits for its export to end. */
    static void export(View button) {
        button.performClick();
        // busy is already true when the click returns, so the export runs past the click, and the
        // wait covers it.
        assertTrue(AppConfig.busy);
        TestApp.waitFor(() -> !AppConfig.busy);
    }

    /** The exported picture is the photo at its own size (the text is drawn over it). */
    static void assertPicture(Uri uri) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decoding only the bounds reads the size without loading any pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), opt);
        assertEquals(400, opt.outWidth);
        assertEquals(300, opt.outHeight);
    }

    @Test
    public void launcherShareTabSavesProjectAndShareButtonSendsPictureToAnyApp() throws Exception {
        TextToPhotoActivity editor = withPhoto(TestApp.LAUNCHER).editor();
        File project = new File(editor.getIntent().getStringExtra("projectPath"));
        // The project file does not exist until the share tab opens and saves it; its .cu text
        // then holds the photo path after 35:.
        assertFalse(project.exists());
        LinearLayout strip = openShareTab(editor);
        assertTrue(project.length() > 0);
        assertTrue(AnimationExporter.readTextFile(project + ".cu").contains("35:" + photo(editor)));

        assertEquals(2, strip.getChildCount());
        export(strip.getChildAt(1));
        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertNull(sent.getPackage());
        assertPicture(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void installedListedAppsGetTheirIconAndSendToThatPackageOnly() throws Exception {
        // Of the three packages, only the two listed ones add buttons, tagged :1 and :3, each with
        // its own icon as background; the unlisted one adds none.
        Drawable talk = install("com.kakao.talk");
        Drawable whatsapp = install("com.whatsapp");
        install("com.example.other");
        TextToPhotoActivity editor = withPhoto(TestApp.LAUNCHER).editor();
        LinearLayout strip = openShareTab(editor);
        assertEquals(4, strip.getChildCount());
        assertEquals(":1", strip.getChildAt(1).getTag());
        assertSame(talk, strip.getChildAt(1).getBackground());
        assertEquals(":3", strip.getChildAt(2).getTag());
        assertSame(whatsapp, strip.getChildAt(2).getBackground());

        // A per-app button sends the same SEND, limited to that package.
        export(strip.getChildAt(2));
        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertPicture(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void messengerButtonOnlyWhenInstalledHandsTheFileToTheMessengerSdk() throws Exception {
        // Without Messenger installed, no Messenger button is added.
        assertEquals(2, openShareTab(withPhoto(TestApp.LAUNCHER).editor()).getChildCount());

        // Robolectric's Messenger is not signed by Facebook, so it cannot take the share.
        Drawable icon = install(MESSENGER);
        TextToPhotoActivity editor = withPhoto(TestApp.LAUNCHER).editor();
        LinearLayout strip = openShareTab(editor);
        assertEquals(3, strip.getChildCount());
        assertSame(icon, strip.getChildAt(1).getBackground());
        // The export path for this format is deleted first, so assertPicture proves this export
        // wrote the file; with the share refused, Messenger's store page is opened instead.
        File exported = new File(AppConfig.buildFilePath(false, 1, AppConfig.photoFormat.ordinal(), ""));
        exported.delete();
        export(strip.getChildAt(1));
        assertPicture(Uri.fromFile(exported));
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + MESSENGER, store.getDataString());

        // A Messenger that takes the share: the SDK trusts it on an emulator for a debuggable app,
        // and it answers the SDK's question for its protocol versions.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.setupContentProvider(MessengerVersions.class, "com.facebook.orca.provider.MessengerPlatformProvider");
        // A device starts the manifest's providers with the process; Robolectric starts none.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.selrovo.cutext.FacebookInitProvider");
        editor = withPhoto(TestApp.LAUNCHER).editor();
        export(openShareTab(editor).getChildAt(1));
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(MESSENGER, share.getPackage());
        assertPicture((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share carries the app's facebook_app_id string under Messenger's APPLICATION_ID
        // extra.
        assertEquals(editor.getString(R.string.facebook_app_id), share.getStringExtra("com.facebook.orca.extra.APPLICATION_ID"));
    }

    /** Messenger's answer to which share protocols it takes. */
    public static final class MessengerVersions extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"version"});
            cursor.addRow(new Object[]{20150314});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pictureRequestGetsTheExportedFileBackThroughTheLauncher() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(LauncherActivity.class.getName(), pm.resolveActivity(PICK_PICTURE, 0).activityInfo.name);
        TestApp app = withPhoto(PICK_PICTURE);
        LinearLayout strip = openShareTab(app.editor());
        assertEquals(2, strip.getChildCount());
        returnsPicture(app, strip.getChildAt(1));

        // Messenger asks with its platform category, which names its package.
        Drawable icon = install(MESSENGER);
        // With the platform category the return button shows Messenger's icon, but the strip still
        // has only two buttons.
        app = withPhoto(new Intent(PICK_PICTURE).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314"));
        strip = openShareTab(app.editor());
        assertEquals(2, strip.getChildCount());
        assertSame(icon, strip.getChildAt(1).getBackground());
        returnsPicture(app, strip.getChildAt(1));
    }

    static void returnsPicture(TestApp app, View button) {
        // The editor sets the picture as its result data and finishes; given that result, the
        // launcher passes the same data on as its own result and finishes too, so the requesting
        // app gets the file.
        TextToPhotoActivity editor = app.editor();
        export(button);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertPicture(result.getData());
        shadowOf(app.launcher).receiveResult(app.editorIntent, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(app.launcher).getResultCode());
        assertEquals(result.getData(), shadowOf(app.launcher).getResultIntent().getData());
        assertTrue(app.launcher.isFinishing());
    }

    @Test
    public void exportShowsProgressKeepsButtonsIdleAndClosesWhenDone() throws Exception {
        TextToPhotoActivity editor = withPhoto(TestApp.LAUNCHER).editor();
        LinearLayout strip = openShareTab(editor);
        // Clicked directly rather than through export, so the dialog can be checked while the
        // export is still running.
        strip.getChildAt(1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        // The dialog cannot be cancelled and the screen stays on during the export; a tap on save
        // meanwhile opens no second dialog.
        assertFalse(shadowOf(progress).isCancelable());
        assertTrue((editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        strip.getChildAt(0).performClick();
        assertSame(progress, ShadowDialog.getLatestDialog());

        // Once busy clears, the dialog is closed and the keep-screen-on flag is removed again.
        TestApp.waitFor(() -> !AppConfig.busy);
        assertFalse(progress.isShowing());
        assertEquals(0, editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void exportOfAVanishedPhotoSendsNothingAndClosesTheDialog() throws Exception {
        // Messenger is installed so the strip has two export buttons, children 1 and 2, and the
        // deleted photo makes both exports fail.
        install(MESSENGER);
        TextToPhotoActivity editor = withPhoto(TestApp.LAUNCHER).editor();
        LinearLayout strip = openShareTab(editor);
        // The photo was removed from the gallery while editing, so the export fails.
        assertTrue(photo(editor).delete());
        export(strip.getChildAt(1));
        // A failed export starts nothing, yet still clears busy, so the wait in export ends.
        assertNull(shadowOf(editor).getNextStartedActivity());
        export(strip.getChildAt(2));
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
