/*
 * Lists the font license files for the current locale as a row of text buttons and shows the
 * chosen license in a TextView. onCreate sets the layout and builds a FontLicenseList. Its
 * constructor reads the asset folder font/license/<locale>, where the locale is the R.array.locale
 * entry at FontManager.localeIndex, and adds one button with a click listener per file. A click
 * reads that file into the viewer and marks the clicked button as the only pressed one. The
 * toolbar gets an up arrow that finishes the activity, and the status bar is tinted on API 21 and
 * above.
 */
package com.selrovo.cutext.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovo.cutext.FontManager;
import com.selrovo.cutext.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FontLicensesActivity extends AppCompatActivity {
    /**
     * Built only for its side effects: onCreate does not store the instance, but every click
     * listener captures it through FontLicenseList.this to reach the buttons array.
     */
    public final class FontLicenseList {
        /**
         * Holds every button in list order, so a click can reset all of them before marking the
         * one that was pressed.
         */
        TextView[] buttons;

        FontLicenseList() {
            String[] fontList = this.listFonts();
            // Needs setContentView to have run first, since the buttons go into layoutFont from
            // the inflated layout.
            LinearLayout layoutFont = (LinearLayout)FontLicensesActivity.
                    this.findViewById(R.id.layoutFont);

            LinearLayout.LayoutParams params = new LinearLayout.
                    LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // A single params object is shared by every button: width wraps the text, height fills
            // the row, and a 3 dp right margin separates neighbours.
            params.setMargins(0,0, this.getSpacingPx(), 0);

            this.buttons = new TextView[fontList.length];

            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i] = new TextView(FontLicensesActivity.this.
                        getApplicationContext());
                this.buttons[i].setLayoutParams(params);

                this.buttons[i].setBackgroundResource(R.drawable.background_unpressed);
                this.buttons[i].setTextColor(Color.BLACK);
                this.buttons[i].setGravity(Gravity.CENTER);
                this.buttons[i].setPadding(this.getSpacingPx(),
                        this.getSpacingPx(),
                        this.getSpacingPx(),
                        this.getSpacingPx());

                // The size is in sp, the unit setTextSize uses by default.
                this.buttons[i].setTextSize(20);

                this.buttons[i].setText(fontList[i]);
                // The tag carries the file name without .txt, and the listener rebuilds the asset
                // path from it.
                this.buttons[i].setTag(fontList[i]);
                this.buttons[i].setOnClickListener(new View.
                        OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        TextView licenseViewer = (TextView)
                                FontLicensesActivity.this.
                                        findViewById(R.id.licenseViewer);
                        InputStream inputStream;
                        BufferedReader reader;

                        try {
                            // For example, a button tagged Sample opens
                            // font/license/<locale>/Sample.txt, where <locale> is the same array
                            // entry that listFonts used.
                            inputStream = getAssets().open("font/license/" +
                                    FontLicensesActivity.this.getResources().
                                    getStringArray(R.array.locale)[FontManager.localeIndex] +
                                    "/" + view.getTag().toString() + ".txt");

                            reader = new BufferedReader(
                                    new InputStreamReader(inputStream,
                                            "UTF-8"));

                            StringBuilder builder = new StringBuilder();

                            String line;

                            BufferedReader bufferedReader =
                                    new BufferedReader(reader);

                            while ((line = bufferedReader.readLine()) != null) {
                                builder.append(line + "\r\n");
                            }

                            reader.close();

                            licenseViewer.setText(builder.toString());
                        }

                        catch(Exception e)
                        {
                        }

                        // Runs even when the read failed, so the highlight still moves while the
                        // viewer keeps its previous text; resetting all buttons first leaves
                        // exactly one pressed.
                        for(int i = 0; i < FontLicenseList.this.buttons.length; i++)
                        {
                            FontLicenseList.this.buttons[i].setBackgroundResource(
                                    R.drawable.background_unpressed);
                        }
                        view.setBackgroundResource(R.drawable.background_pressed);
                    }
                });
                layoutFont.addView(this.buttons[i]);
            }
        }

        /**
         * Returns the file names under the locale's license folder with .txt removed, so
         * Sample.txt becomes Sample; replace removes every occurrence of .txt, not only a trailing
         * one. Returns null when the folder cannot be listed.
         */
        private String[] listFonts() {
            String[] fonts = null;
            try {
                fonts =  FontLicensesActivity.this.
                        getAssets().
                        list("font/license/" +
                        FontLicensesActivity.this.getResources().
                        getStringArray(R.array.locale)[FontManager.localeIndex]);
                for(int i = 0 ; i < fonts.length; i++)
                {
                    fonts[i] = fonts[i].replace(".txt", "");
                }
            }
            catch(IOException error) {
                return null;
            }
            return fonts;
        }

        /**
         * Converts 3 dp to pixels, truncated to an int; at density 2.0 that gives 6 px. The same
         * value serves as button padding on all sides and as the right margin.
         */
        private int getSpacingPx() {
            return (int)TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    3, FontLicensesActivity.this.
                            getApplicationContext().
                            getResources().
                            getDisplayMetrics());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_fontlicenses);
        // Built right after setContentView, because its constructor looks up layoutFont in the
        // inflated layout.
        new FontLicenseList();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(Build.VERSION.SDK_INT >= 21) {
            // set status bar color at >= Lollipop
            Window window = this.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.bgDeepGreen));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        // finish this activity when the home button is pressed
        int id= menu.getItemId();

        if(id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(menu);
    }
}
