package com.selrovo.cutext;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selrovo.cutext.activities.ProjectPickActivity;
import com.selrovo.cutext.util.FFmpegRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Drives the app as a user does: launcher, project picker, editor. */
final class TestApp {
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    LauncherActivity launcher;
    Intent pickIntent;
    ActivityController<ProjectPickActivity> picker;
    ActivityController<TextToPhotoActivity> editorController;
    Intent editorIntent;

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Forgets what the app keeps once per process (settings, paths, fonts, the ffmpeg copy, the busy
     * flag), as a new process would: Robolectric keeps statics between tests, not their folders.
     */
    static void newProcess() {
        AppConfig.autoSaveDir = null;
        AppConfig.busy = false;
        AppConfig.autoSaveEnabled = false;
        FontManager.fontList = null;
        FFmpegRunner.ffmpegPath = "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that runs on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            idle();
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
    }

    /** The launcher, started by the given intent; it opens the picker at once. */
    ProjectPickActivity openPicker(Intent start) {
        launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        pickIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(ProjectPickActivity.class, pickIntent).setup();
        return picker.get();
    }

    /** The Start button that the picker adds under the title. */
    static View startButton(ProjectPickActivity picker) {
        ViewGroup main = picker.findViewById(R.id.layoutMain);
        return main.getChildAt(main.getChildCount() - 2);
    }

    static View deleteButton(ProjectPickActivity picker) {
        ViewGroup main = picker.findViewById(R.id.layoutMain);
        return main.getChildAt(main.getChildCount() - 1);
    }

    /** Taps Start and hands the picker's answer to the launcher, which starts the editor. */
    TextToPhotoActivity start() {
        startButton(picker.get()).performClick();
        shadowOf(launcher).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        editorIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        editorController = Robolectric.buildActivity(TextToPhotoActivity.class, editorIntent).setup();
        editorController.windowFocusChanged(true);
        idle();
        return editorController.get();
    }

    /** From the launcher to the editor of a new project, with the first gallery pick cancelled. */
    static TestApp newProject(Intent start) {
        grantStorage();
        TestApp app = new TestApp();
        app.openPicker(start);
        TextToPhotoActivity editor = app.start();
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertNotNull(gallery);
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        return app;
    }

    TextToPhotoActivity editor() {
        return editorController.get();
    }

    static File writePhoto(File file, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }
}
