package com.selrovo.cutext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void addTextBoxTypeAndInsertSymbol() {
        TestApp app = TestApp.newProject(TestApp.LAUNCHER);
        TextToPhotoActivity editor = app.editor();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_addTextBox));
        TextBoxViewer viewer = editor.textViewer;
        assertEquals(1, viewer.boxCount);
        assertEquals(0, viewer.selectedIndex);
        EditText input = editor.findViewById(R.id.editMain);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Hello");
        assertEquals("Hello", viewer.getText());
        input.setSelection(2);
        LinearLayout symbols = editor.findViewById(R.id.controlCacatLayout);
        symbols.getChildAt(0).performClick();
        assertEquals("He\u2606llo", viewer.getText());
        editor.findViewById(R.id.hideInputControl).performClick();
        assertEquals(View.GONE, input.getVisibility());
    }
}
