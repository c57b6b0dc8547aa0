/*
 * Edits the shared static AppConfig.textSize. The field opens with the cursor after the current
 * value, and the keyboard is forced up each time the window gains focus. Done converts the text
 * with AnimationExporter.sumDigits, stores the result, returns RESULT_OK, hides the keyboard and
 * closes.
 */
package com.selrovo.cutext.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.R;
import com.selrovo.cutext.util.AnimationExporter;

/**
 * Screen for editing AppConfig.textSize, prefilled with its current value.
 */
public class TextSizeInputActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textsize_input);

        final EditText editTextSize = findViewById(R.id.editTextSize);
        editTextSize.setText(String.valueOf(AppConfig.textSize));
        editTextSize.requestFocus();
        try {
            // The cursor goes after the last character so typing extends the current value.
            editTextSize.setSelection(editTextSize.length());
        } catch (Exception e) { }

        Button buttonDone = findViewById(R.id.done);

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception leaves AppConfig.textSize unchanged and the screen open with no
                // result set.
                try {
                    String textSizeString = editTextSize.getText().toString();
                    int textSize = AnimationExporter.sumDigits(textSizeString);
                    // Results at or below 0 become 1, so AppConfig.textSize is always at least 1
                    // after Done.
                    if(textSize <= 0) {
                        textSize = 1;
                    }
                    AppConfig.textSize = textSize;
                    setResult(RESULT_OK);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Hides the keyboard that onWindowFocusChanged forced open, before the
                    // activity finishes.
                    imm.hideSoftInputFromWindow(editTextSize.getWindowToken(), 0);
                    finish();
                } catch (Exception e) { }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            findViewById(R.id.editTextSize).requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard to stay up until it is hidden explicitly, which
            // the Done handler does.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            findViewById(R.id.editTextSize).requestFocus();
        }
    }

}
