package com.selrovo.cutext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrovo.cutext.activities.ProjectPickActivity;

/**
 * The app's start: the project picker for photos, then the photo editor on the picked project.
 * The editor learns how the app was started from gotIntent, and its result goes back to the
 * caller of this screen.
 */
public class LauncherActivity extends Activity {
    private final int requestProject = 1;
    private final int requestEditor = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, ProjectPickActivity.class).putExtra("target", "PHOTO"), requestProject);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestProject && resultCode == RESULT_OK) {
            Intent editor = new Intent(this, TextToPhotoActivity.class).putExtras(data);
            editor.putExtra("gotIntent", getIntent().toString());
            startActivityForResult(editor, requestEditor);
            return;
        }
        if (requestCode == requestEditor) {
            setResult(resultCode, data);
        }
        finish();
    }
}
