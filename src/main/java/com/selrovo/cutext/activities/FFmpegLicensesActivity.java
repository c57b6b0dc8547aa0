/*
 * Shows the text of the asset ffmpeg/ffmpeg.txt in a TextView under a toolbar whose home button
 * closes the screen. onCreate sets the layout, installs the toolbar as the action bar with an up
 * arrow, and tints the status bar on API 21 and above. It then reads the asset line by line into
 * the viewer, and onOptionsItemSelected handles the up arrow.
 */
package com.selrovo.cutext.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrovo.cutext.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FFmpegLicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ffmpeglicenses);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Runs after setSupportActionBar, so the up arrow appears on the toolbar that was just
        // installed.
        this.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(Build.VERSION.SDK_INT >= 21) {
            // set status bar color at >= Lollipop
            Window window = this.getWindow();
            // Drawing the system bar background and clearing translucency are both needed for
            // setStatusBarColor to take effect.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.bgDeepGreen));
        }

        // load license file into TextView
        TextView licenseViewer = (TextView)findViewById(R.id.licenseViewer);
        InputStream inputStream;
        BufferedReader reader;
        try {
            inputStream = getAssets().open("ffmpeg/ffmpeg.txt");
            reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();

            String line;

            BufferedReader bufferedReader = new BufferedReader(reader);
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so each line, the last one included, gets \r\n
                // added back; a file with lines a and b yields "a\r\nb\r\n".
                builder.append(line + "\r\n");
            }
            reader.close();
            licenseViewer.setText(builder.toString());
        }
        catch(IOException error) {
            // On any open or read failure the viewer keeps whatever text the layout gave it.
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        // finish this activity when the home button is pressed
        int id= menu.getItemId();

        // Only the up arrow is handled here; every other item goes to the superclass.
        if(id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(menu);
    }
}
