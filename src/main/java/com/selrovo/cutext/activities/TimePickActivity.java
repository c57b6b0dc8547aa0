/*
 * Shows a screen where a start and an end time are typed as four fields each (hours, minutes,
 * seconds and tenths) and writes both totals back to AppConfig in milliseconds. onCreate first
 * fills the eight fields from the stored values. It then attaches focus listeners that record the
 * last focused field in focusedInput, and text watchers that rewrite and cap each field. The done
 * button rebuilds both millisecond totals from the fields, stores them in AppConfig, reports
 * RESULT_OK, hides the keyboard and closes. The result carries no data, so the new span is passed
 * only through the shared static fields in AppConfig.
 */
package com.selrovo.cutext.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.R;
import com.selrovo.cutext.util.AnimationExporter;

/**
 * Edits two spans, a start and an end, as time fields of hours, minutes, seconds and tenths. The
 * spans are kept in milliseconds in AppConfig.timeStartMillis and AppConfig.timeEndMillis.
 */
public class TimePickActivity extends Activity {

    /**
     * Last of the eight fields to gain focus. The done handler takes its window token to hide the
     * soft keyboard, so a field must have gained focus before that click.
     */
    EditText focusedInput;

    /**
     * Builds the screen in one pass, in this order: view lookup, focus chain, initial text, focus
     * listeners, text watchers, done button, then initial focus. The initial text is written
     * before the watchers are attached, so zero-padded values such as 02 are not passed through
     * the watchers at startup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timepick);

        final EditText hours = (EditText) findViewById(R.id.hour);
        final EditText min = (EditText) findViewById(R.id.min);
        final EditText sec = (EditText) findViewById(R.id.sec);
        final EditText sec2 = (EditText) findViewById(R.id.sec2);
        final EditText hours_end = (EditText) findViewById(R.id.hourEND);
        final EditText min_end = (EditText) findViewById(R.id.minEND);
        final EditText sec_end = (EditText) findViewById(R.id.secEND);
        final EditText sec2_end = (EditText) findViewById(R.id.sec2END);

        // Chains the keyboard's next action through the start fields in order, and from start
        // tenths into end hours, so all eight fields can be filled in one sequence.
        hours.setNextFocusDownId(R.id.min);
        min.setNextFocusDownId(R.id.sec);
        sec.setNextFocusDownId(R.id.sec2);
        sec2.setNextFocusDownId(R.id.hourEND);

        // The end chain runs hours to minutes to seconds to tenths; no next target is set for
        // sec2_end here.
        hours_end.setNextFocusDownId(R.id.minEND);
        min_end.setNextFocusDownId(R.id.secEND);
        sec_end.setNextFocusDownId(R.id.sec2END);


        // Splits timeStartMillis (milliseconds) into the start fields. For 3723400 this gives
        // hours 01, min 02, sec 03 and tenths 4. Hours are taken modulo 24, so a span of a day or
        // more wraps.
        sec2.setText(String.format("%01d", AppConfig.timeStartMillis % 1000 % 1000 / 100));
        // Whole seconds within the minute: 3723400 / 1000 = 3723, and 3723 % 60 = 3.
        sec.setText(String.format("%02d", (AppConfig.timeStartMillis / 1000) % 60));
        // Whole minutes within the hour: 3723400 / 60000 = 62, and 62 % 60 = 2.
        min.setText(String.format("%02d", (AppConfig.timeStartMillis / (1000 * 60)) % 60));
        // Whole hours: 3723400 / 3600000 = 1, then modulo 24 keeps the result between 0 and 23.
        hours.setText(String.format("%02d", (AppConfig.timeStartMillis / (1000 * 60 * 60)) % 24));

        // Same split as the start fields, applied to timeEndMillis for the end fields.
        sec2_end.setText(String.format("%01d", AppConfig.timeEndMillis % 1000 % 1000 / 100));
        sec_end.setText(String.format("%02d", (AppConfig.timeEndMillis / 1000) % 60));
        min_end.setText(String.format("%02d", (AppConfig.timeEndMillis / (1000 * 60)) % 60));
        hours_end.setText(String.format("%02d", (AppConfig.timeEndMillis / (1000 * 60 * 60)) % 24));

        // Each of the eight focus listeners records its field only when it gains focus (b is
        // true). Losing focus leaves focusedInput pointing at the previous field.
        hours.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedInput = (EditText)view;
                }
            }
        });

        min.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedInput = (EditText)view;
                }
            }
        });

        sec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedInput = (EditText)view;
                }
            }
        });

        sec2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedInput = (EditText)view;
                }
            }
        });

        hours_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedInput = (EditText)view;
                }
            }
        });

        min_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    focusedInput = (EditText) view;
                }
            }
        });

        sec_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    focusedInput = (EditText) view;
                }
            }
        });

        sec2_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    focusedInput = (EditText) view;
                }
            }
        });

        // Only afterTextChanged does any work. It passes the text through
        // AnimationExporter.sumDigits and, when the decimal string of the returned int differs
        // from the text, writes that string back. That setText fires this watcher again, and the
        // rewriting stops once the text equals its own sumDigits form.
        hours.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    hours.setText(modified);
                    // Moves the cursor to the end of the rewritten text so typing continues after
                    // the last character.
                    hours.setSelection(hours.length());
                }if (!editable.toString().equalsIgnoreCase("")){
                    // Caps hours at 23, the largest value the modulo 24 split above can show. The
                    // selection at 2 places the cursor after both characters of "23".
                    if(AnimationExporter.sumDigits(editable.toString()) > 23) {
                        hours.setText("23");
                        hours.setSelection(2, 2);
                    }
                }

            }
        });

        // Same rewrite as the hours watcher, with a cap of 59 to match the modulo 60 used when the
        // field is filled.
        min.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }


            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    min.setText(modified);
                    min.setSelection(min.length());
                }

                // The cap is checked after the rewrite, so text that is both rewritten and above
                // 59 ends up as "59".
                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 59) {
                        min.setText("59");
                        min.setSelection(2, 2);
                    }
                }


            }
        });

        // Same rewrite and cap of 59 as the minutes watcher.
        sec.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    sec.setText(modified);
                    sec.setSelection(sec.length());
                }

                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 59) {
                        sec.setText("59");
                        sec.setSelection(2, 2);
                    }
                }


            }
        });

        // Tenths hold one digit, so the cap is 9 and the cursor goes to position 1, after that
        // single character.
        sec2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    sec2.setText(modified);
                    sec2.setSelection(sec2.length());
                }

                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 9) {
                        sec2.setText("9");
                        sec2.setSelection(1, 1);
                    }
                }


            }
        });

        // End-time counterpart of the start hours watcher, with the same cap of 23.
        hours_end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    hours_end.setText(modified);
                    hours_end.setSelection(hours_end.length());
                }

                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 23) {
                        hours_end.setText("23");
                        hours_end.setSelection(2, 2);
                    }
                }


            }
        });

        // End-time counterpart of the start minutes watcher, capped at 59.
        min_end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    min_end.setText(modified);
                    min_end.setSelection(min_end.length());
                }

                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 59) {
                        min_end.setText("59");
                        min_end.setSelection(2, 2);
                    }
                }


            }
        });

        // End-time counterpart of the start seconds watcher, capped at 59.
        sec_end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    sec_end.setText(modified);
                    sec_end.setSelection(sec_end.length());
                }

                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 59) {
                        sec_end.setText("59");
                        sec_end.setSelection(2, 2);
                    }
                }

            }
        });

        // End-time counterpart of the start tenths watcher, capped at 9 with the cursor at
        // position 1.
        sec2_end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String modified = String.valueOf(AnimationExporter.sumDigits(editable.toString()));

                if(!modified.equals(editable.toString())){
                    sec2_end.setText(modified);
                    sec2_end.setSelection(sec2_end.length());
                }

                if (!editable.toString().equalsIgnoreCase("")){
                    if(AnimationExporter.sumDigits(editable.toString()) > 9) {
                        sec2_end.setText("9");
                        sec2_end.setSelection(1, 1);
                    }
                }

            }
        });

        Button done = (Button) findViewById(R.id.done);

        // Rebuilds both spans from the fields and reverses the split done at the top. For the
        // start fields 01, 02, 03 and 4 the sum is 3600000 + 120000 + 3000 + 400 = 3723400, which
        // the split turns back into the same four fields.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty fields are skipped and add nothing, so a blank field counts as zero. With
                // hours 23, minutes 59, seconds 59 and tenths 9 the total is 82800000 + 3540000 +
                // 59000 + 900 = 86399900, well within int range.
                int startMillis = 0;

                if(!hours.getText().toString().equals("")){
                    startMillis += AnimationExporter.sumDigits(hours.getText().toString()) * 60 * 60 * 1000;
                }
                if(!min.getText().toString().equals("")){
                    startMillis += AnimationExporter.sumDigits(min.getText().toString()) * 60 * 1000;
                }
                if(!sec.getText().toString().equals("")){
                    startMillis += AnimationExporter.sumDigits(sec.getText().toString()) * 1000;
                }
                if(!sec2.getText().toString().equals("")){
                    startMillis += AnimationExporter.sumDigits(sec2.getText().toString()) * 100;
                }

                // Same sum as the start span, built from the four end fields.
                int endMillis = 0;

                if(!hours_end.getText().toString().equals("")){
                    endMillis += AnimationExporter.sumDigits(hours_end.getText().toString()) * 60 * 60 * 1000;
                }
                if(!min_end.getText().toString().equals("")){
                    endMillis += AnimationExporter.sumDigits(min_end.getText().toString()) * 60 * 1000;
                }
                if(!sec_end.getText().toString().equals("")){
                    endMillis += AnimationExporter.sumDigits(sec_end.getText().toString()) * 1000;
                }
                if(!sec2_end.getText().toString().equals("")){
                    endMillis += AnimationExporter.sumDigits(sec2_end.getText().toString()) * 100;
                }

                // Both totals go straight into the shared static fields. Any later reader of
                // AppConfig, including the next opening of this screen, sees the new span.
                AppConfig.timeStartMillis = startMillis;
                AppConfig.timeEndMillis = endMillis;

                // RESULT_OK is sent without an Intent, so the caller has to read the span from
                // AppConfig.
                setResult(Activity.RESULT_OK);

                // Closes the soft keyboard through the window token of the last focused field,
                // before the screen finishes.
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedInput.getWindowToken(), 0);

                // Ends the screen only after the values are stored and the result is set, so the
                // caller sees them when this screen returns.
                finish();
            }
        });

        // Runs after the focus listeners are attached, so min's listener can record it in
        // focusedInput, which the done handler needs for the keyboard token.
        min.requestFocus();
        // Places the cursor after the two padded digits written into min above, ready for the user
        // to overwrite or extend them.
        min.setSelection(2, 2);


    }
}
