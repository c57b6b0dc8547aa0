/*
 * Builds a picker from the image files in one of AppConfig's directories, chosen by the "target"
 * extra, and hands the chosen or newly allocated project path back to the caller. onCreate lays
 * out a Start button, a hidden Delete button, a new-project tile and one thumbnail per image,
 * sorted newest first. Tapping a thumbnail fills projectPath, loads the title from the matching
 * ".cu" file and shows that file's date. The click handlers, confirmDelete and saveProject share
 * the fields projectPath, selectedView, previewBitmap and deleteButton. Start and Delete first
 * check the storage write permission, and onRequestPermissionsResult resumes the same action once
 * it is granted.
 */
package com.selrovo.cutext.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.FontManager;
import com.selrovo.cutext.R;
import com.selrovo.cutext.TextPrinter;
import com.selrovo.cutext.customview.DeleteButtonView;
import com.selrovo.cutext.customview.ToggleImageView;
import com.selrovo.cutext.util.AnimationExporter;
import com.selrovo.cutext.util.BitmapUtils;
import com.selrovo.cutext.util.ColonStringUtils;
import com.selrovo.cutext.util.ColorUtils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lets the user pick an existing project image of one target type ("PHOTO", "VIDEO" or "MSG") or
 * start a new one. The choice goes back to the caller as the extras projectPath, projectTitle and
 * useProjectSave. projectPath stays "" until a thumbnail is picked, and is "" again after a reset.
 */
public class ProjectPickActivity extends AppCompatActivity {

    /**
     * Path of the picked image; its data file is this path plus ".cu". When the field is still
     * empty, saveProject fills it with a fresh path from newProjectPath.
     */
    String projectPath = "";
    /**
     * Set from the "target" extra in onCreate. It picks the directory in newProjectPath and
     * onCreate, and suffixes the checkbox's preference key.
     */
    String targetType = "";
    /**
     * Passed to requestPermissions so onRequestPermissionsResult knows whether to resume saving or
     * deleting.
     */
    final private int saveRequestCode = 1;
    final private int deleteRequestCode = 2;

    /**
     * Thumbnail last tapped. The OK branch of confirmDelete removes it from previewLayout, and the
     * new-project tile sets it back to null.
     */
    DeleteButtonView selectedView;
    /**
     * Placeholder shown for a new project. It is built in onCreate and rebuilt by the handlers
     * only when null.
     */
    Bitmap previewBitmap;
    /**
     * Same view as toggleDelete, kept as a field so each handler can show it only while a saved
     * project is selected.
     */
    ToggleImageView deleteButton;

    /**
     * Builds a path in the type's directory from AppConfig.newFileName() and keeps drawing new
     * names while the file at that path has a length above zero. File.length() is 0 for a missing
     * file, so a missing or empty file ends the loop. An unknown type leaves the result ""; a null
     * type makes the switch throw, and the catch also returns "".
     */
    static String newProjectPath(String targetType) {
        String rs = "";

        try {
            switch (targetType) {
                case "PHOTO":
                    rs = AppConfig.photoDir + AppConfig.newFileName();
                    for (File f = new File(rs); f.length() > 0; f = new File(rs)) {
                        rs = AppConfig.photoDir + AppConfig.newFileName();
                    }
                    break;
                case "VIDEO":
                    rs = AppConfig.videoDir + AppConfig.newFileName();
                    for (File f = new File(rs); f.length() > 0; f = new File(rs)) {
                        rs = AppConfig.videoDir + AppConfig.newFileName();
                    }
                    break;
                case "MSG":
                    rs = AppConfig.msgDir + AppConfig.newFileName();
                    for (File f = new File(rs); f.length() > 0; f = new File(rs)) {
                        rs = AppConfig.msgDir + AppConfig.newFileName();
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
        return rs;
    }

    /**
     * Draws the startNewProject string with a TextPrinter onto a black 300x200 dp bitmap and
     * replaces previewBitmap with it. ARGB_4444 stores two bytes per pixel.
     */
    final void createPreviewBitmap() {
        previewBitmap = Bitmap.createBitmap(AnimationExporter.dpToPx(300, this), AnimationExporter.dpToPx(200, this), Bitmap.Config.ARGB_4444);
        Canvas tmpCav = new Canvas(previewBitmap);
        TextPrinter tmpTpr = new TextPrinter(this);
        tmpTpr.setText(getString(R.string.startNewProject));
        tmpCav.drawColor(Color.BLACK);
        tmpTpr.draw(tmpCav);
    }

    /**
     * With no picked project, a fresh path is allocated and useProjectSave follows the checkbox; a
     * picked project always returns useProjectSave true. An empty title becomes the platform's
     * untitled string. If an exception occurs before finish(), it is swallowed and the screen
     * stays open with no result set.
     */
    final void saveProject() {
        try {
            EditText editTitle = findViewById(R.id.editTitle);
            CheckBox projectSaveCheckBox = findViewById(R.id.projectSaveCheckBox);

            Intent rs = new Intent();
            if (projectPath.equals("")) {
                projectPath = newProjectPath(targetType);
                rs.putExtra("useProjectSave", projectSaveCheckBox.isChecked());
            } else {
                rs.putExtra("useProjectSave", true);
            }

            String projectTitle = editTitle.getText().toString();
            if (projectTitle.equals("")) {
                projectTitle = getString(android.R.string.untitled);
            }

            rs.putExtra("projectPath", projectPath);
            rs.putExtra("projectTitle", projectTitle);
            setResult(RESULT_OK, rs);
            finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * On OK, deletes the ".cu" file and the image at projectPath, removes the selected thumbnail
     * and resets the form the same way the new-project tile does. The views are looked up before
     * the dialog so the anonymous listener can capture them as final locals.
     */
    final void confirmDelete() {
        final LinearLayout previewLayout = findViewById(R.id.previewLayout);
        final ImageView preViewer = findViewById(R.id.preViewer);
        final EditText editTitle = findViewById(R.id.editTitle);
        final TextView dateViewer = findViewById(R.id.dateViewer);
        final CheckBox projectSaveCheckBox = findViewById(R.id.projectSaveCheckBox);

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.wouldYouDelete));
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    File dataFile = new File(projectPath + ".cu");
                    dataFile.delete();
                    File imageFile = new File(projectPath);
                    imageFile.delete();

                    if (selectedView != null) {
                        previewLayout.removeView(selectedView);
                    }
                } catch (Exception ignored) {
                }

                // The existing placeholder is reused, and a new one is built only when it is
                // missing.
                if (previewBitmap == null) {
                    createPreviewBitmap();
                }
                preViewer.setImageBitmap(previewBitmap);

                // The path is cleared, so a later Start makes a fresh one and the checkbox decides,
                // as for a new project.
                projectPath = "";

                editTitle.setText("");
                dateViewer.setText("");
                // The checkbox shows again because a new project is back in place, and saveProject
                // reads it only when projectPath is empty.
                projectSaveCheckBox.setVisibility(View.VISIBLE);

                deleteButton.setVisibility(View.INVISIBLE);
            }
        });
        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel only closes the dialog; no file is touched.
                dialogInterface.cancel();
            }
        });
        dialogBuilder.show();
    }

    /**
     * The launching intent must carry extras with a "target" string. getExtras() returning null
     * would throw here, before any view is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectpick);

        AnimationExporter.ensureResourcesLoaded(this);

        // toggles stays all false and enables has only index 8 set; both arrays are handed to the
        // ToggleImageView buttons below.
        boolean[] toggles = new boolean[TextPrinter.effectCount];
        boolean[] enables = new boolean[BackgroundPrinter.effectCount];
        enables[8] = true;

        Bundle intentBundle = getIntent().getExtras();
        targetType = intentBundle.getString("target");

        final RelativeLayout layoutMain = findViewById(R.id.layoutMain);
        final LinearLayout previewLayout = findViewById(R.id.previewLayout);
        final ImageView preViewer = findViewById(R.id.preViewer);
        final EditText editTitle = findViewById(R.id.editTitle);
        editTitle.setHint(android.R.string.untitled);
        final TextView dateViewer = findViewById(R.id.dateViewer);
        final SharedPreferences sharedPreferences = getSharedPreferences("projectPick",Context.MODE_PRIVATE);
        final CheckBox projectSaveCheckBox = findViewById(R.id.projectSaveCheckBox);
        // Explicit activity reference for the permission calls inside anonymous listeners, where
        // this refers to the listener.
        final ProjectPickActivity thisActivity = this;

        createPreviewBitmap();
        preViewer.setImageBitmap(previewBitmap);
        preViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProject();
            }
        });

        // Start button, placed below the title field and right-aligned with it.
        final ToggleImageView toggleSave = new ToggleImageView(this, getString(R.string.start), 0xffff4081, Color.WHITE, Color.WHITE, toggles, enables, FontManager.getTypefaceByLocale("Chewy", "가비아 솔미체",""));
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(AnimationExporter.dpToPx(50, this), AnimationExporter.dpToPx(40, this));
        ll.addRule(RelativeLayout.BELOW, R.id.editTitle);
        ll.addRule(RelativeLayout.ALIGN_RIGHT, R.id.editTitle);
        toggleSave.setLayoutParams(ll);
        toggleSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write permission, a request is made instead, and saveProject runs later
                // from onRequestPermissionsResult under saveRequestCode.
                if ((ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                    ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveRequestCode);
                } else {
                    saveProject();
                }
            }
        });
        layoutMain.addView(toggleSave);

        final ToggleImageView toggleDelete = new ToggleImageView(this, getString(R.string.delete), Color.WHITE, 0xff00ff01, Color.RED, new boolean[TextPrinter.effectCount], enables, Typeface.DEFAULT);
        RelativeLayout.LayoutParams lll = new RelativeLayout.LayoutParams(AnimationExporter.dpToPx(50, this), AnimationExporter.dpToPx(40, this));
        // This view has no BELOW rule, so it sits 50 dp from the parent's top edge.
        lll.setMargins(0,AnimationExporter.dpToPx(50, this),0,0);
        lll.addRule(RelativeLayout.ALIGN_RIGHT, R.id.editTitle);
        toggleDelete.setLayoutParams(lll);
        toggleDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                    ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, deleteRequestCode);
                } else {
                    confirmDelete();
                }
            }
        });
        // Stays hidden until a thumbnail is tapped; confirmDelete and the new-project tile hide it
        // again.
        toggleDelete.setVisibility(View.INVISIBLE);
        layoutMain.addView(toggleDelete);
        deleteButton = toggleDelete;

        File dir;

        AppConfig.createDirectories();
        AppConfig.renameWebpFiles();
        // Any other target lists msgDir but leaves the background unchanged, while newProjectPath
        // returns "" for such a type.
        switch (targetType) {
            case "PHOTO":
                dir = new File(AppConfig.photoDir);
                layoutMain.setBackgroundColor(ColorUtils.withAlpha(102,ColorUtils.adjustBrightness(0xff9cbf5f,-10)));
                break;
            case "VIDEO":
                dir = new File(AppConfig.videoDir);
                layoutMain.setBackgroundColor(ColorUtils.withAlpha(102,ColorUtils.adjustBrightness(0xffff0000,130)));
                break;
            case "MSG":
                dir = new File(AppConfig.msgDir);
                layoutMain.setBackgroundColor(ColorUtils.withAlpha(102,ColorUtils.adjustBrightness(0xff1E90FF,40)));
                break;
            default:
                dir = new File(AppConfig.msgDir);
                break;
        }

        previewLayout.setBackgroundColor(ColorUtils.adjustBrightness(0xAAFFFFFF,-30));
        // The key is per target, for example "useProjectSave_PHOTO", and defaults to true. Each
        // toggle is written at once with commit().
        projectSaveCheckBox.setChecked(sharedPreferences.getBoolean("useProjectSave_"+targetType,true));
        projectSaveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                sharedPreferences.edit().putBoolean("useProjectSave_"+targetType,b).commit();
            }
        });

        try {
            // First tile in previewLayout. Tapping it resets the form to a new project without
            // touching any file.
            ToggleImageView clearEditor = new ToggleImageView(this, getString(R.string.startNewProject), Color.WHITE, 0xff00ff01, 0xff00ff01, new boolean[TextPrinter.effectCount], enables, Typeface.DEFAULT);
            int projectSize = AnimationExporter.dpToPx(55, this);
            LinearLayout.LayoutParams llb = new LinearLayout.LayoutParams(projectSize, projectSize);
            llb.setMargins(0, 0, AnimationExporter.dpToPx(15, this), 0);
            clearEditor.setLayoutParams(llb);
            clearEditor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (previewBitmap == null) {
                        createPreviewBitmap();
                    }
                    preViewer.setImageBitmap(previewBitmap);

                    projectPath = "";

                    editTitle.setText("");
                    dateViewer.setText("");
                    projectSaveCheckBox.setVisibility(View.VISIBLE);

                    // Unlike confirmDelete, this also clears the reference to the selected
                    // thumbnail.
                    selectedView = null;
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            });
            previewLayout.addView(clearEditor);

            // Lists only names that contain neither ".cu" nor ".nomedia". If listFiles returns
            // null, the length access throws and the outer catch ends the listing, leaving just
            // the new-project tile.
            File[] sortedFiles = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String fileName) {
                    return !(fileName.contains(".cu") || fileName.contains(".nomedia"));
                }

            });

            // newest first
            for (int i = 0; i < sortedFiles.length - 1; i++) {
                // Bubble sort: each pass swaps neighbours whose left file is older. For times
                // 1,3,2, the array becomes 3,1,2 at j=0 and then 3,2,1 at j=1.
                for (int j = 0; j < sortedFiles.length - 1 - i; j++) {
                    if (sortedFiles[j].lastModified() < sortedFiles[j + 1].lastModified()) {
                        File temp = sortedFiles[j];
                        sortedFiles[j] = sortedFiles[j + 1];
                        sortedFiles[j + 1] = temp;
                    }
                }
            }

            // Each image becomes a DeleteButtonView thumbnail. A failure on one file skips only
            // that file because of the inner catch.
            for (int i = 0; i < sortedFiles.length; i++) {
                try {
                    final DeleteButtonView pickPhoto = new DeleteButtonView(this);

                    BitmapFactory.Options bitmapOptions;
                    int bitmapWidth;
                    Bitmap pickPhotoBM;

                    bitmapOptions = BitmapUtils.readBitmapOptions(sortedFiles[i]);
                    // scaleByRatio takes the stored size and projectSize to give bitmapWidth,
                    // which is used both for decoding and as the tile width.
                    bitmapWidth = BitmapUtils.scaleByRatio(bitmapOptions.outWidth, bitmapOptions.outHeight, projectSize);
                    // The file is decoded once to test for null and again for scaling. A file that
                    // fails either step is skipped with continue.
                    if (BitmapUtils.decodeScaledBitmap(sortedFiles[i].toString(), projectSize, bitmapWidth) != null) {
                        pickPhotoBM = BitmapUtils.scaleBitmap(BitmapUtils.decodeScaledBitmap(sortedFiles[i].toString(), projectSize, bitmapWidth), bitmapWidth, projectSize);
                        if (pickPhotoBM == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(bitmapWidth, projectSize);
                    llp.setMargins(0, 0, AnimationExporter.dpToPx(15, this), 0);
                    pickPhoto.setLayoutParams(llp);
                    pickPhoto.setImageBitmap(pickPhotoBM);
                    // The tag holds the file path that the click handler reads back.
                    pickPhoto.setTag(sortedFiles[i].toString());

                    // bitmapOptions is also read by the click handler, which decodes the image at
                    // its full stored size.
                    pickPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                preViewer.setBackgroundColor(Color.TRANSPARENT);

                                Bitmap iBM = BitmapUtils.decodeScaledBitmap(view.getTag().toString(), bitmapOptions.outWidth, bitmapOptions.outHeight);
                                if (iBM != null) {
                                    preViewer.setImageBitmap(iBM);
                                }

                                projectPath = view.getTag().toString();

                                // The date shown is the ".cu" file's modification time.
                                // lastModified() gives 0 for a missing file, so the epoch is shown
                                // in that case.
                                File f = new File(projectPath + ".cu");
                                String lastModified;
                                java.util.Date date = new java.util.Date();
                                date.setTime(f.lastModified());
                                lastModified = date.toLocaleString();

                                String title = "";

                                // entry 33 of the project file holds the title
                                String[] infoStrings = AnimationExporter.readTextFile(f.toString()).split("RT;CrLf");
                                // Entries are split on the literal "RT;CrLf". The first entry
                                // whose parsed leading number is 33 supplies the title from its
                                // text after the colon; if none matches, the title stays empty.
                                for (int l = 0; l < infoStrings.length; l++) {
                                    if (ColonStringUtils.parseLeadingInt(infoStrings[l]) == 33) {
                                        title = ColonStringUtils.textAfterColon(infoStrings[l]);
                                        break;
                                    }
                                }
                                editTitle.setText(title);
                                editTitle.setSelection(editTitle.length());
                                dateViewer.setText(lastModified);

                                // Marks this tile for confirmDelete and switches the form to an
                                // existing project, showing Delete and hiding the checkbox.
                                selectedView = pickPhoto;
                                deleteButton.setVisibility(View.VISIBLE);
                                projectSaveCheckBox.setVisibility(View.INVISIBLE);

                            } catch (Exception ignored) {
                            }
                        }
                    });
                    // Every thumbnail has showDelete off, so deletion goes only through the Delete
                    // button.
                    pickPhoto.showDelete = false;
                    previewLayout.addView(pickPhoto);

                } catch (Exception ignored) {
                }
            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Resumes the action matching the request code, and only when the first result is granted. A
     * denial, or an empty result from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case saveRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveProject();
                }
                break;
            }
            case deleteRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    confirmDelete();
                }
            }
        }
    }

}
