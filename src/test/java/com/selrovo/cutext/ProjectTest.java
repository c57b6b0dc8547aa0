/*
 * Drives the project flow under Robolectric. ProjectPickActivity lists the saved projects of one
 * type, and its Start button either opens TextToPhotoActivity through TestApp or, when opened
 * through pick() with a "target" extra, finishes with a result intent. The editor keeps a project
 * as an image at the project path and a text file at that path plus ".cu", written when it pauses
 * or opens the share tab. TestApp supplies the process reset, storage grants and the
 * picker-to-editor hand-off. The helpers at the end build pickers, saved projects and dialog
 * clicks, and each test checks the picker's views, the intent extras, the files on disk and what
 * the editor restores.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovo.cutext.activities.ProjectPickActivity;
import com.selrovo.cutext.util.AnimationExporter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    /** AppConfig keeps its folders in statics: point them at this test's own storage. */
    @Before
    public void ownFolders() {
        TestApp.newProcess();
    }

    // Job 1: the first start offers a new project, and Start opens the editor and the gallery.
    @Test
    public void firstStartOffersNewProjectAndOpensGallery() {
        // Storage is granted up front; without it Start asks for permission first, as
        // storageRequestResumesStartAndDeleteOnGrant shows.
        TestApp.grantStorage();
        TestApp app = new TestApp();
        ProjectPickActivity picker = app.openPicker(TestApp.LAUNCHER);
        // With no saved project the list holds only the new-project entry. Saved projects follow
        // it from index 1.
        assertEquals(1, previews(picker).getChildCount());
        assertNotNull(((BitmapDrawable) ((ImageView) picker.findViewById(R.id.preViewer)).getDrawable()).getBitmap());
        EditText title = picker.findViewById(R.id.editTitle);
        // The title field stays empty and shows the system "untitled" string only as its hint.
        String untitled = picker.getString(android.R.string.untitled);
        assertEquals("", title.getText().toString());
        assertEquals(untitled, title.getHint().toString());
        CheckBox save = picker.findViewById(R.id.projectSaveCheckBox);
        assertTrue(save.isChecked());
        assertEquals(View.VISIBLE, save.getVisibility());
        // A new project cannot be deleted, so its Delete button is hidden but still takes up its
        // place.
        assertEquals(View.INVISIBLE, TestApp.deleteButton(picker).getVisibility());

        TextToPhotoActivity editor = app.start();
        // The path is in photoDir, but nothing exists there until the editor first saves.
        String path = app.editorIntent.getStringExtra("projectPath");
        assertEquals(new File(AppConfig.photoDir), new File(path).getParentFile());
        assertFalse(new File(path).exists());
        assertEquals(untitled, app.editorIntent.getStringExtra("projectTitle"));
        assertTrue(app.editorIntent.getBooleanExtra("useProjectSave", false));
        // A new project with no photo opens the gallery chooser straight away. A reopened project
        // with its photo does not, as the next tests assert.
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        Intent pick = gallery.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    // Job 2: pausing the editor, or opening the share tab, writes the .cu file and the thumbnail.
    @Test
    public void leavingEditorSavesProjectAndThumbnail() {
        TestApp app = TestApp.newProject(TestApp.LAUNCHER);
        TextToPhotoActivity editor = app.editor();
        String path = app.editorIntent.getStringExtra("projectPath");
        type(editor, "Hello");
        // Typing alone writes nothing; the save waits for the pause.
        assertFalse(new File(path + ".cu").exists());
        app.editorController.pause();
        // The file begins with the title record, "33:" then the title, ended by RT;CrLf. The box's
        // text sits in a "21:" record ended by TB;CrLf.
        assertTrue(read(path + ".cu").startsWith("33:" + editor.getString(android.R.string.untitled) + "RT;CrLf34:24:1VW;CrLf"));
        assertTrue(read(path + ".cu").contains("21:HelloTB;CrLf"));
        // The image at the bare path is the thumbnail, and it must decode.
        assertTrue(BitmapFactory.decodeFile(path).getWidth() > 0);

        // The activity is resumed before editing again, so the share click saves with no second
        // pause.
        app.editorController.resume();
        ((EditText) editor.findViewById(R.id.editMain)).setText("Hello again");
        editor.findViewById(R.id.showShare).performClick();
        assertTrue(read(path + ".cu").contains("21:Hello againTB;CrLf"));
    }

    // Job 3: the next start lists the project; picking it shows it, and Start reopens it whole.
    @Test
    public void nextStartListsProjectAndReopensIt() throws Exception {
        File photo = photo("trip.jpg");
        TestApp first = savedProject(photo, "Hello");
        String path = first.editorIntent.getStringExtra("projectPath");
        // Taken from the first editor, so the reopened editor can be compared to it whole.
        String data = first.editor().textViewer.getSerializedData();
        String saved = read(path + ".cu");

        TestApp app = new TestApp();
        ProjectPickActivity picker = app.openPicker(TestApp.LAUNCHER);
        // The saved project follows the new-project entry, and its view is tagged with its path.
        assertEquals(2, previews(picker).getChildCount());
        View thumbnail = previews(picker).getChildAt(1);
        assertEquals(path, thumbnail.getTag());
        thumbnail.performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) picker.findViewById(R.id.preViewer)).getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeFile(path).getWidth(), shown.getWidth());
        assertEquals(picker.getString(android.R.string.untitled), ((EditText) picker.findViewById(R.id.editTitle)).getText().toString());
        // A picked project shows a date, has a Delete button and hides the save checkbox.
        assertNotEquals("", ((TextView) picker.findViewById(R.id.dateViewer)).getText().toString());
        assertEquals(View.VISIBLE, TestApp.deleteButton(picker).getVisibility());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.projectSaveCheckBox).getVisibility());

        TextToPhotoActivity editor = app.start();
        assertEquals(path, app.editorIntent.getStringExtra("projectPath"));
        // The photo comes back with the project, so no chooser is started.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertTrue(editor.photoLoaded);
        assertEquals(1, editor.textViewer.boxCount);
        assertEquals("Hello", editor.textViewer.getText());
        // The red comes from savedProject.
        assertEquals(0xFFFF0000, editor.textViewer.getTextPrinter().getTextColor());
        assertEquals(data, editor.textViewer.getSerializedData());
        app.editorController.pause();
        // Saving an unchanged reopened project must write exactly what was read.
        assertEquals(saved, read(path + ".cu"));
    }

    // Job 4: Delete asks first; cancel keeps the project, OK removes it and resets the picker.
    @Test
    public void deleteRemovesProjectOnlyWhenConfirmed() throws Exception {
        String path = savedProject(null, "Bye").editorIntent.getStringExtra("projectPath");
        TestApp app = new TestApp();
        ProjectPickActivity picker = app.openPicker(TestApp.LAUNCHER);
        previews(picker).getChildAt(1).performClick();

        TestApp.deleteButton(picker).performClick();
        // Cancelling leaves both files and the list as they were.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(path).exists());
        assertTrue(new File(path + ".cu").exists());
        assertEquals(2, previews(picker).getChildCount());

        TestApp.deleteButton(picker).performClick();
        // Confirming removes the image and its .cu file, and the picker goes back to its
        // new-project state.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".cu").exists());
        assertEquals(1, previews(picker).getChildCount());
        assertEquals("", ((EditText) picker.findViewById(R.id.editTitle)).getText().toString());
        assertEquals("", ((TextView) picker.findViewById(R.id.dateViewer)).getText().toString());
        assertEquals(View.INVISIBLE, TestApp.deleteButton(picker).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.projectSaveCheckBox).getVisibility());
        app.start();
        // Start after a delete must not reuse the deleted project's path.
        assertNotEquals(path, app.editorIntent.getStringExtra("projectPath"));
    }

    // Job 5: a caller that asks for VIDEO or MSG gets that type's folder, tint and listing.
    @Test
    public void pickerServesVideoAndMsgTypes() throws Exception {
        TestApp.grantStorage();
        Set<Integer> tints = new HashSet<>();
        // Each type must give the picker its own background colour, so a repeated tint fails the
        // add().
        tints.add(tint(pick("PHOTO")));
        for (String type : new String[]{"VIDEO", "MSG"}) {
            ProjectPickActivity picker = pick(type);
            assertTrue(tints.add(tint(picker)));
            TestApp.startButton(picker).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            String path = shadowOf(picker).getResultIntent().getStringExtra("projectPath");
            assertEquals(new File(type.equals("VIDEO") ? AppConfig.videoDir : AppConfig.msgDir), new File(path).getParentFile());
            // What the caller's editor saves there.
            TestApp.writePhoto(new File(path), 60, 40, Bitmap.CompressFormat.PNG);
            // Writes a bare title record, enough for the picker to list and title the project.
            AnimationExporter.writeTextFile(path + ".cu", "33:" + type + " clipRT;CrLf");

            ProjectPickActivity again = pick(type);
            assertEquals(2, previews(again).getChildCount());
            previews(again).getChildAt(1).performClick();
            assertEquals(type + " clip", ((EditText) again.findViewById(R.id.editTitle)).getText().toString());
        }
        // The VIDEO and MSG projects live in their own folders, so PHOTO still lists only its
        // new-project entry.
        assertEquals(1, previews(pick("PHOTO")).getChildCount());
    }

    // Start and Delete ask for storage when it is missing, and carry on only on a grant.
    @Test
    public void storageRequestResumesStartAndDeleteOnGrant() throws Exception {
        String path = savedProject(null, "Kept").editorIntent.getStringExtra("projectPath");
        // The shadow application keeps denying storage for the rest of the test, so each Start or
        // Delete asks again. Only the result passed to onRequestPermissionsResult decides.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ProjectPickActivity picker = pick("PHOTO");

        TestApp.startButton(picker).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        assertArrayEquals(write, asked.requestedPermissions);
        picker.onRequestPermissionsResult(asked.requestCode, write, new int[]{PackageManager.PERMISSION_DENIED});
        // A refused request leaves the picker open.
        assertFalse(picker.isFinishing());

        previews(picker).getChildAt(1).performClick();
        TestApp.deleteButton(picker).performClick();
        asked = shadowOf(picker).getLastRequestedPermission();
        // The delete dialog waits for the grant instead of showing before it.
        assertNull(ShadowDialog.getLatestDialog());
        picker.onRequestPermissionsResult(asked.requestCode, write, new int[]{PackageManager.PERMISSION_GRANTED});
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path + ".cu").exists());

        TestApp.startButton(picker).performClick();
        asked = shadowOf(picker).getLastRequestedPermission();
        picker.onRequestPermissionsResult(asked.requestCode, write, new int[]{PackageManager.PERMISSION_GRANTED});
        // On a grant the pending Start goes on, and the picker finishes with a result.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    // An unchecked "save project" is remembered for its type only, and the editor then writes nothing.
    @Test
    public void uncheckedSaveIsRememberedPerTypeAndWritesNothing() {
        TestApp.grantStorage();
        TestApp app = new TestApp();
        ((CheckBox) app.openPicker(TestApp.LAUNCHER).findViewById(R.id.projectSaveCheckBox)).setChecked(false);
        assertFalse(((CheckBox) pick("PHOTO").findViewById(R.id.projectSaveCheckBox)).isChecked());
        assertTrue(((CheckBox) pick("VIDEO").findViewById(R.id.projectSaveCheckBox)).isChecked());

        TextToPhotoActivity editor = app.start();
        assertFalse(app.editorIntent.getBooleanExtra("useProjectSave", true));
        // The chooser is cancelled, so the project has no photo.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        type(editor, "Not kept");
        app.editorController.pause();
        editor.findViewById(R.id.showShare).performClick();
        String path = app.editorIntent.getStringExtra("projectPath");
        // Neither the pause nor the share click wrote the .cu file or the image.
        assertFalse(new File(path + ".cu").exists());
        assertFalse(new File(path).exists());
    }

    // The checkbox decides for a new project only: a picked project is always saved, and
    // "start new project" after a pick makes the choice count again.
    @Test
    public void saveCheckboxDecidesOnlyForNewProjects() throws Exception {
        String path = savedProject(null, "Mine").editorIntent.getStringExtra("projectPath");
        ProjectPickActivity picker = pick("PHOTO");
        ((CheckBox) picker.findViewById(R.id.projectSaveCheckBox)).setChecked(false);
        previews(picker).getChildAt(1).performClick();
        TestApp.startButton(picker).performClick();
        assertEquals(path, shadowOf(picker).getResultIntent().getStringExtra("projectPath"));
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("useProjectSave", false));

        picker = pick("PHOTO");
        previews(picker).getChildAt(1).performClick();
        // Going back to the new-project entry shows the checkbox again. The unchecked choice
        // remembered from the first picker then holds.
        previews(picker).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.projectSaveCheckBox).getVisibility());
        assertEquals(View.INVISIBLE, TestApp.deleteButton(picker).getVisibility());
        TestApp.startButton(picker).performClick();
        assertNotEquals(path, shadowOf(picker).getResultIntent().getStringExtra("projectPath"));
        assertFalse(shadowOf(picker).getResultIntent().getBooleanExtra("useProjectSave", true));
    }

    // The .cu records: a title with a colon and text over several lines come back as written; a
    // photo that is gone opens the project with text only, and the next save drops its record.
    @Test
    public void cuRecordsRoundTripAndGonePhotoOpensTextOnly() throws Exception {
        File photo = photo("gone.jpg");
        TestApp first = savedProject(photo, "Line one\nLine two");
        String path = first.editorIntent.getStringExtra("projectPath");
        TextBoxViewer viewer = first.editor().textViewer;
        // The editor is resumed after savedProject's pause, so a second box can be typed and
        // saved.
        first.editorController.resume();
        type(first.editor(), "Second");
        first.editorController.pause();
        String data = viewer.getSerializedData();
        // Deleting the photo makes the next opening run without it.
        assertTrue(photo.delete());

        TestApp app = new TestApp();
        ProjectPickActivity picker = app.openPicker(TestApp.LAUNCHER);
        previews(picker).getChildAt(1).performClick();
        ((EditText) picker.findViewById(R.id.editTitle)).setText("Trip: day 1");
        TextToPhotoActivity editor = app.start();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertFalse(editor.photoLoaded);
        // Both boxes come back, and the viewer's serial form matches the one taken before the
        // photo was removed.
        assertEquals(2, editor.textViewer.boxCount);
        assertEquals(data, editor.textViewer.getSerializedData());
        app.editorController.pause();
        // The "35:" record is gone once the photo is, while the two-line text record keeps its
        // newline.
        assertFalse(read(path + ".cu").contains("35:"));
        assertTrue(read(path + ".cu").contains("21:Line one\nLine twoTB;CrLf"));

        picker = pick("PHOTO");
        previews(picker).getChildAt(1).performClick();
        assertEquals("Trip: day 1", ((EditText) picker.findViewById(R.id.editTitle)).getText().toString());
    }

    // The listing shows the images, not their .cu files, newest first, and takes old ".webp"
    // names without their extension.
    @Test
    public void listingIsNewestFirstWithoutCuFiles() throws Exception {
        TestApp.grantStorage();
        pick("PHOTO");
        File dir = new File(AppConfig.photoDir);
        long now = System.currentTimeMillis();
        // Written ages in minutes are 3, 1 and 2, so newest first is cu_2, cu_3, cu_1.
        String[] names = {"cu_1", "cu_2", "cu_3.webp"};
        long[] ages = {3, 1, 2};
        for (int i = 0; i < names.length; i++) {
            File f = TestApp.writePhoto(new File(dir, names[i]), 40, 30, Bitmap.CompressFormat.PNG);
            assertTrue(f.setLastModified(now - ages[i] * 60_000));
            AnimationExporter.writeTextFile(f + ".cu", "33:x");
        }

        ViewGroup list = previews(pick("PHOTO"));
        // Four entries, the new-project entry and three images, so none of the .cu files is
        // listed.
        assertEquals(4, list.getChildCount());
        assertEquals(new File(dir, "cu_2").toString(), list.getChildAt(1).getTag());
        // "cu_3.webp" is listed under its name without the extension.
        assertEquals(new File(dir, "cu_3").toString(), list.getChildAt(2).getTag());
        assertEquals(new File(dir, "cu_1").toString(), list.getChildAt(3).getTag());
    }

    private static ProjectPickActivity pick(String type) {
        // The "target" extra chooses the project type, and setup() takes the activity through
        // create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectPickActivity.class).putExtra("target", type);
        return Robolectric.buildActivity(ProjectPickActivity.class, intent).setup().get();
    }

    private static ViewGroup previews(ProjectPickActivity picker) {
        return picker.findViewById(R.id.previewLayout);
    }

    private static int tint(ProjectPickActivity picker) {
        return ((ColorDrawable) picker.findViewById(R.id.layoutMain).getBackground()).getColor();
    }

    private static void clickDialog(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle();
    }

    private static File photo(String name) throws Exception {
        // The photo sits in the app's files folder, outside every project folder, so the picker
        // never lists it.
        return TestApp.writePhoto(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), 400, 300, Bitmap.CompressFormat.JPEG);
    }

    private static void type(TextToPhotoActivity editor, String text) {
        // A box is added first, since the typed text goes into the added box.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_addTextBox));
        ((EditText) editor.findViewById(R.id.editMain)).setText(text);
    }

    /** A new project with one red box of text, on the photo if one is given, saved by a pause. */
    private static TestApp savedProject(File photo, String text) {
        TestApp app = TestApp.newProject(TestApp.LAUNCHER);
        TextToPhotoActivity editor = app.editor();
        if (photo != null) {
            assertTrue(shadowOf(editor).clickMenuItem(R.id.action_loadPhoto));
            Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
            shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        type(editor, text);
        editor.textViewer.setTextColor(0xFFFF0000);
        editor.textViewer.setTextFx(3);
        editor.textViewer.setBgFx(2);
        editor.textViewer.setEffect(1, true);
        app.editorController.pause();
        return app;
    }

    private static String read(String path) {
        return AnimationExporter.readTextFile(path);
    }
}
