/*
 * Drives the app's start under Robolectric the way a user opening it would. The first test grants
 * storage and opens the project picker through TestApp. It starts the editor, checks the extras
 * the editor was started with, and prints the picker and editor view trees with print. It then
 * feeds an answer from the editor back to the launcher, which should pass it on and close. The
 * second test builds LauncherActivity directly and shows that a cancelled pick closes it without
 * starting anything else.
 */
package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovo.cutext.activities.ProjectPickActivity;
import com.selrovo.cutext.customview.ToggleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start, as a user opens the app: `mvn -q test -Dtest=LauncherTest` prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Runs before each test so that every test begins from what TestApp.newProcess sets up, not
     * from the state an earlier test left behind.
     */
    @Before
    public void newProcess() {
        TestApp.newProcess();
    }


    /** The visible views that show text or carry an id, one per line, indented by depth. */
    static void print(String title, View view, String indent) {
        // Only the outermost call has an empty indent, because every recursive call adds two
        // spaces, so the title header is printed once per tree.
        if (indent.isEmpty()) System.out.println("== " + title);
        // Returning before the children skips the whole subtree of a hidden or gone view, not just
        // the view itself.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without a positive id are given an empty name instead of having a resource entry
        // name looked up for them.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof ToggleImageView && ((ToggleImageView) view).label != null ? ((ToggleImageView) view).label.getText() : "";
        // A group with more than 12 children is printed as one line, for example "with 20
        // buttons", and the loop below then visits none of its children.
        int children = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + (children > 12 ? " with " + children + " buttons" : ""));
        for (int i = 0; i < children && children <= 12; i++) print(title, ((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    @Test
    public void launcherOpensThePickerThenTheEditorWithItsExtras() {
        TestApp.grantStorage();
        TestApp app = new TestApp();
        ProjectPickActivity picker = app.openPicker(TestApp.LAUNCHER);
        assertEquals("PHOTO", app.pickIntent.getStringExtra("target"));
        print("Project picker", picker.getWindow().getDecorView(), "");

        // The picker has already been answered inside TestApp, so start returns the editor and
        // app.editorIntent holds the intent that opened it.
        TextToPhotoActivity editor = app.start();
        Intent extras = app.editorIntent;
        assertEquals(TestApp.LAUNCHER.toString(), extras.getStringExtra("gotIntent"));
        assertTrue(extras.getStringExtra("projectPath").startsWith(AppConfig.photoDir));
        assertEquals(editor.getString(android.R.string.untitled), extras.getStringExtra("projectTitle"));
        assertTrue(extras.getBooleanExtra("useProjectSave", false));
        assertFalse(editor.isFinishing());
        print("Photo editor", editor.getWindow().getDecorView(), "");
        Menu menu = ((android.support.v7.widget.Toolbar) editor.findViewById(R.id.toolbar)).getMenu();
        System.out.println("== Menu");
        for (int i = 0; i < menu.size(); i++) System.out.println("  " + menu.getItem(i).getTitle());
        assertEquals(8, menu.size());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.controlPreset).getVisibility());

        // The editor's answer goes back through the launcher, which then closes.
        Intent answer = new Intent().setData(android.net.Uri.parse("file:///x.png"));
        // The editor's intent is passed as the request, so the launcher sees the result of the
        // editor it started and not of the picker.
        shadowOf(app.launcher).receiveResult(app.editorIntent, Activity.RESULT_OK, answer);
        assertTrue(app.launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(app.launcher).getResultCode());
        assertEquals(answer, shadowOf(app.launcher).getResultIntent());
    }

    @Test
    public void cancelledPickCloses() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, TestApp.LAUNCHER).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        // Takes the next plain start off the queue, so the null check after the cancel only sees
        // starts that the cancel caused.
        shadowOf(launcher).getNextStartedActivity();
        // A cancelled pick carries no data, so null is passed as the result intent.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
