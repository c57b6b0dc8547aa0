/*
 * Hosts an editor that lays text boxes over a photo or a blank transparent canvas, then exports
 * the result as a still image or, through ffmpeg, as an animated GIF, and keeps a project file
 * with a thumbnail. onCreate wires the views and builds every editor panel as an inner instance of
 * one PhotoEditorController. The first window focus sizes the control bar, picks share handlers
 * from the launching intent's text and calls loadProject, which restores the saved project or
 * opens the gallery. Picked photos come back through onActivityResult into loadPhoto, which fits
 * them to the viewer, and exports run exportFile from SaveTask in the background or from the share
 * items. The static AppConfig.busy flag links these paths: pickers and saves raise it, and while
 * it is set loadPhoto, saveProject and the save button do nothing.
 */
package com.selrovo.cutext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selrovo.cutext.activities.HelpActivity;
import com.selrovo.cutext.activities.PatternPickActivity;
import com.selrovo.cutext.activities.SettingsActivity;
import com.selrovo.cutext.customview.StrokeTextView;
import com.selrovo.cutext.customview.ToggleImageView;
import com.selrovo.cutext.util.AnimationExporter;
import com.selrovo.cutext.util.BitmapUtils;
import com.selrovo.cutext.util.ColonStringUtils;
import com.selrovo.cutext.util.FFmpegRunner;
import com.selrovo.cutext.util.PhotoLoader;

import java.io.File;

/**
 * The activity is also a View.OnClickListener; its onClick hides the keyboard, drops the ad banner
 * once auto save is on, and saves the project for the share button id.
 */
public class TextToPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only by loadPhoto after a photo has been fitted; it makes resizeViewer use the fitted
     * size, lets the crop panel open and lets CropTask do its work.
     */
    boolean photoLoaded = false;
    /**
     * Limits the one-time layout work in onWindowFocusChanged, including loadProject, to the first
     * focus gain of this activity instance.
     */
    private boolean layoutInitialized = false;
    private String intentSource;
    private File photoFile;
    TextBoxViewer textViewer;
    private ImageView photoViewer;
    private EditText editText;
    private boolean adShown = false;
    /**
     * True when the loaded photo is a GIF that BitmapUtils accepts as a movie; exportFile then
     * overlays the text with ffmpeg instead of calling exportImage, and the crop and animation
     * panels are hidden.
     */
    private boolean animatedGif = false;
    AlertDialog errorDialog = null;

    /**
     * Result of the last save: -1 until SaveTask.doInBackground sets it, reset to -1 by the save
     * button before each save, and read by SaveTask.onPostExecute to choose the message shown.
     */
    int saveStatus = -1;
    /**
     * Log of the last export: the ffmpeg output and commands for animations, or the exception
     * text; a failed save offers to email it.
     */
    String statusMessage = "";
    /**
     * These codes are compile-time constants, which is what lets them serve as case labels in
     * SaveTask.onPostExecute.
     */
    private final int statusOk = 0;
    private final int statusFailed = 1;
    private final int statusRetry = 2;
    private final int statusNoPermission = 3;
    private ProgressDialog progressDialog;
    /**
     * Base path of the project: saveProject writes the data to this path plus .cu and the WEBP
     * thumbnail to the path itself; an empty path turns saving off.
     */
    private String projectPath = "";
    private String projectTitle = "";
    /**
     * Taken from the useProjectSave extra; Bundle.getBoolean yields false when the extra is
     * missing, which also turns project saving off.
     */
    private boolean useProjectSave = true;
    private AdView adView;

    /**
     * Every panel below is an inner-class instance of this controller, so the controller must
     * exist before any panel is built.
     */
    public PhotoEditorController editorController;
    public EditorController.FontPanel fontPanel;
    public EditorController.TextAlignHorizontalPanel alignHorizontalPanel;
    public EditorController.TextAlignVerticalPanel alignVerticalPanel;
    public EditorController.BackgroundPanel backgroundPanel;
    public EditorController.TextColorPanel textColorPanel;
    public EditorController.TextFxPanel textFxPanel;
    public EditorController.BgFxPanel bgFxPanel;
    public EditorController.StrokeColorPanel strokePanel;
    public EditorController.AnimationPanel animationPanel;
    public EditorController.TextSizePanel textSizePanel;

    /**
     * Request codes double as case labels in onActivityResult and onRequestPermissionsResult, so
     * each one must stay distinct within the switch that handles it.
     */
    private final int requestPickPhoto = 100;
    private final int requestCamera = 200;
    private final int requestSaveStorage = 300;
    private final int requestSettings = 13;
    private final int requestLoadPermission = 11;
    private final int requestColorPhotoPermission = 400;
    private final int requestPatternPick = 500;
    private final int requestShaderPick = 600;
    private final int requestBackgroundPick = 700;
    private final int requestBackgroundPermission = 800;
    private final int requestTextSize = 23;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When AnimationExporter reports a load failure the activity finishes at once with
        // RESULT_CANCELED, and none of the views, fields or panels below are set up.
        if (AnimationExporter.hasLoadFailure()) {

            setResult(RESULT_CANCELED);
            AppConfig.busy = true;
            finish();
        } else {

            setContentView(R.layout.activity_texttophoto);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            AnimationExporter.ensureResourcesLoaded(this);

            // Raised before anything can load so that loadPhoto and saveProject stay idle until
            // loadProject runs on first focus; loadProject, or onActivityResult after the gallery
            // pick it may start, clears it again.
            AppConfig.busy = true;

            // Window.setStatusBarColor exists only from API 21, hence the version check before
            // touching the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.bgBrown));
            }

            // The launching intent must carry extras with gotIntent set, because intentSource is
            // later searched with indexOf and contains.
            intentSource = getIntent().getExtras().getString("gotIntent");
            projectPath = getIntent().getExtras().getString("projectPath");
            projectTitle = getIntent().getExtras().getString("projectTitle");
            useProjectSave = getIntent().getExtras().getBoolean("useProjectSave");

            this.photoViewer = (ImageView) findViewById(R.id.photoViewer);
            this.editText = (EditText) findViewById(R.id.editMain);
            // The watcher mirrors every edit of the input field into the selected text box; the
            // setText in showTextInput also passes through it and writes the same text back.
            this.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // textViewer is assigned a few lines below; this callback runs only on later
                    // edits, by which point the field is set.
                    TextToPhotoActivity.this.textViewer.setText(s.toString());
                }
            });

            this.textViewer = (TextBoxViewer) findViewById(R.id.PreViewer);
            this.textViewer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // A tap on the preview either opens the text input, when the viewer has flagged its
            // edit handle as pressed, or refreshes the open panel so it shows the values of the
            // box just selected and then closes the input.
            this.textViewer.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (textViewer.editPressed) {
                        showTextInput();
                        textViewer.editPressed = false;
                    } else
                        try {
                            // Six panels are refreshed here; for any other open panel the tap just
                            // hides the input. An exception from a refresh is swallowed and also
                            // skips hideTextInput.
                            switch (editorController.currentPanel) {
                                case R.id.showFont:
                                    fontPanel.highlightSelectedFont();
                                    alignHorizontalPanel.refresh();
                                    alignVerticalPanel.refresh();
                                    break;
                                case R.id.showTextSize:
                                    textSizePanel.refresh();
                                    break;
                                case R.id.showTextColor:
                                    textColorPanel.refreshColorButtons();
                                    textColorPanel.refreshFxButtons();
                                    break;
                                case R.id.showStrokeColor:
                                    strokePanel.refresh();
                                    break;
                                case R.id.showFx:
                                    textFxPanel.refresh();
                                    bgFxPanel.refresh();
                                    break;
                                case R.id.showAnimation:
                                    animationPanel.refresh();
                                    break;
                            }

                            hideTextInput();
                        } catch (Exception e) {
                        }


                }
            });

            // The controller gets this activity both as context and as activity. Panels kept in
            // fields are the ones refreshed from the preview tap handler; the others are built
            // without being stored.
            editorController = new PhotoEditorController(this, this);
            editorController.new PresetPanel();

            this.fontPanel = editorController.new FontPanel();

            this.alignHorizontalPanel = editorController.new TextAlignHorizontalPanel();
            this.alignVerticalPanel = editorController.new TextAlignVerticalPanel();
            this.backgroundPanel = editorController.new BackgroundPanel();
            this.textColorPanel = editorController.new TextColorPanel();
            this.textFxPanel = editorController.new TextFxPanel();
            this.bgFxPanel = editorController.new BgFxPanel();
            this.strokePanel = editorController.new StrokeColorPanel();
            editorController.new SeekBarController();
            editorController.new SymbolPalette(this.editText);
            this.animationPanel = editorController.new AnimationPanel();
            this.textSizePanel = editorController.new TextSizePanel();

            // Share items for the main launch or a content URI; MAIN counts only when found after
            // the first character, since indexOf must be above zero. Other launch kinds get their
            // share handler in onWindowFocusChanged.
            if (intentSource.indexOf("MAIN") > 0 || intentSource.contains("content://")) {
                editorController.new PhotoMessengerShare();
                editorController.new PhotoShareItem();
                editorController.new PhotoGenericShareItem();
            }

            // Sharing clears AppConfig.busy first, because saveProject writes nothing
            // while it is set.
            findViewById(R.id.showShare).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editorController.showPanel(R.id.showShare);
                    AppConfig.busy = false;
                    saveProject();
                }
            });

            editorController.new CropButtons();

            ((StrokeTextView) findViewById(R.id.textColorButtonPhoto)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without read permission the request goes out and onRequestPermissionsResult
                    // opens the shader picker for this request code; with it the picker opens
                    // directly.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(TextToPhotoActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(TextToPhotoActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, TextToPhotoActivity.this.requestColorPhotoPermission);
                    } else {
                        pickPhotoShader();
                    }
                }
            });

            ((StrokeTextView) findViewById(R.id.textColorButtonPattern)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // PatternPickActivity answers with a pattern extra that onActivityResult hands
                    // on to the viewer.
                    Intent intent = new Intent(TextToPhotoActivity.this, PatternPickActivity.class);
                    startActivityForResult(intent, requestPatternPick);
                }
            });

            ((TextView) findViewById(R.id.backgroundButtonPhoto)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A background photo is offered only while a text box is selected;
                    // selectedIndex -1 means none, and the tap then does nothing.
                    if (textViewer.selectedIndex != -1) {
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(TextToPhotoActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(TextToPhotoActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestBackgroundPermission);
                        } else {
                            pickPhotoBackground();
                        }
                    }
                }
            });

            this.editText.setTypeface(FontManager.koreanTypeface);

            findViewById(R.id.hideInputControl).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideTextInput();
                }
            });

            LinearLayout shareControlLayout = (LinearLayout) findViewById(R.id.controlShareLayout);

            // The save icon is 55dp square with a 15dp left margin, each converted to pixels by
            // dpToPx.
            LinearLayout.LayoutParams icParam = new LinearLayout.LayoutParams(dpToPx(55), dpToPx(55));
            icParam.setMargins(dpToPx(15), 0, 0, 0);

            boolean[] icSaveFlags = new boolean[19];
            icSaveFlags[6] = true;
            ToggleImageView icSave = new ToggleImageView(this, getString(R.string.icSave),
                    Color.WHITE, 0xFF010101, 0xFF13B0A5,
                    new boolean[40], icSaveFlags, FontManager.getTypefaceByLocale("Chewy", "\uace0\uc591\uccb4", ""));
            icSave.setLayoutParams(icParam);

            icSave.setBackgroundResource(R.drawable.ic_save);

            icSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While busy is set (a picker or a save in progress), the save button
                    // is ignored. The project is saved before the export, and saveStatus and
                    // statusMessage are reset so the result dialog reflects only this save.
                    if (!AppConfig.busy) {

                        saveProject();

                        saveStatus = -1;
                        statusMessage = "";
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(TextToPhotoActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(TextToPhotoActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestSaveStorage);
                        } else {
                            startSave();

                        }
                    }

                }
            });

            // Index 0 puts the save icon first in the share row, ahead of any views the layout
            // already holds.
            shareControlLayout.addView(icSave, 0);

            this.adView = (AdView) findViewById(R.id.adView);

            // The banner loads only while auto save is off; with auto save on it is removed at
            // once and the control layout re-anchored.
            if (!AppConfig.autoSaveEnabled) {

                AdRequest adRequest = new AdRequest.Builder().addTestDevice("3E5EEBB3FA75A92E32F59C286F0B71CA").build();
                this.adView.loadAd(adRequest);

                // adShown lets onClick remove the banner later if auto save has been turned on in
                // the meantime.
                adShown = true;
            } else {
                hideAdBanner();
            }

            findViewById(R.id.cropButtonDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {

                        // Each crop needs a new CropTask, since an AsyncTask instance runs only
                        // once; the decode and crop happen off the UI thread and onPostExecute
                        // reloads the photo.
                        CropTask task = new CropTask();
                        task.execute();

                    } catch (Exception ex) {

                    }


                }
            });

            findViewById(R.id.showCropPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The crop panel opens only after a photo was loaded, since CropTask works on
                    // photoFile.
                    if (photoLoaded) {
                        editorController.showPanel(v.getId());
                    }
                }
            });
        }

    }

    /**
     * Converts density-independent pixels to pixels and truncates the fraction: 55dp at a density
     * of 2.75 is 151.25 and becomes 151.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()
        );
        return (int) px;
    }

    // Animated GIF photos are merged with the text layer by ffmpeg; everything else goes through exportImage.
    private File exportFile(boolean selectName) {
        File resultFile;

        // The GIF branch keeps the photo's own pixel size, bumped up to even numbers: a 301 by 200
        // GIF gets a 302 by 200 text layer.
        if (this.animatedGif) {
            BitmapFactory.Options opt = BitmapUtils.readBitmapOptions(this.photoFile);
            int targetWidth = opt.outWidth;
            int targetHeight = opt.outHeight;

            if (AnimationExporter.isOdd(targetHeight))
                targetHeight++;
            if (AnimationExporter.isOdd(targetWidth))
                targetWidth++;

            // A non-empty palette left by an earlier export is deleted, so the length check after
            // palettegen tells whether this run wrote one.
            String paletteFilePath = AppConfig.filesDirPath + "palette.png";
            File tmpPalette = new File(paletteFilePath);
            if (tmpPalette.length() > 0)
                tmpPalette.delete();

            Bitmap result;
            Canvas canvas;

            // The text layer is a transparent ARGB bitmap; each box is rescaled to the target
            // width, drawn and recycled in turn.
            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            canvas = new Canvas(result);

            for (int i = 0; i < this.textViewer.boxCount; i++) {
                this.textViewer.rescaleBox(targetWidth, i);
                this.textViewer.drawBox(i, canvas);
                this.textViewer.recycleBox(i);
            }

            // PNG keeps the text layer's transparency, so the overlay below shows the GIF through
            // the empty areas.
            File savedFile = new File(AppConfig.buildFilePath(false, 1, Bitmap.CompressFormat.PNG.ordinal(), ""));
            BitmapUtils.saveBitmap(result, savedFile.toString(), Bitmap.CompressFormat.PNG);

            resultFile = new File(AppConfig.buildFilePath(true, 1, 3, ""));
            FFmpegRunner.installFfmpeg(this);
            // The first pass overlays the text layer on every GIF frame at the top-left corner and
            // builds a palette from the result; the second overlays again and maps the frames to
            // that palette to write the output. Each pass runs a second time when its output file
            // is still empty.
            String command = "-v warning -i " + this.photoFile.toString().replace(" ", "\n") + " -i " + savedFile.toString() + " -filter_complex [0][1]overlay=0:0[x];[x]palettegen -y " + tmpPalette.toString();
            FFmpegRunner.runFfmpeg(command);
            if (tmpPalette.length() < 1)
                FFmpegRunner.runFfmpeg(command);
            command = "-v warning -i " + this.photoFile.toString().replace(" ", "\n") + " -i " + tmpPalette.toString() + " -i " + savedFile.toString() + " -filter_complex [0][2]overlay=0:0[x];[x][1]paletteuse -y " + resultFile.toString();
            FFmpegRunner.runFfmpeg(command);
            if (resultFile.length() < 1)
                FFmpegRunner.runFfmpeg(command);
        } else {
            resultFile = exportImage(selectName);
        }

        return resultFile;
    }

    /**
     * With a loaded photo the text viewer's content area takes the fitted size passed in; without
     * one it takes the viewer's own measured size and the arguments are ignored, as with the 0 by
     * 0 call from onWindowFocusChanged.
     */
    private void resizeViewer(int w, int h) {

        if (this.photoLoaded) {


            this.textViewer.setContentSize(w, h);
            this.textViewer.invalidate();

        } else {

            this.textViewer.setContentSize(this.textViewer.getWidth(), this.textViewer.getHeight());
        }


    }

    private void loadPhoto(File photo) {


        try {


            // The old image is cleared before the busy check, so a call while busy still blanks
            // the viewer.
            photoViewer.setImageResource(0);

            // While AppConfig.busy is set this call does nothing. The pickers and
            // startSave set the flag, and onActivityResult and loadProject clear it before
            // loading.
            if (AppConfig.busy) {

                // just pass
            } else {
                // A file counts as an animated GIF only if its path contains gif, Gif or GIF and
                // BitmapUtils accepts it as a movie; a path spelled gIf fails the first test.
                this.animatedGif = false;
                if (photo.toString().contains("gif") || photo.toString().contains("Gif") || photo.toString().contains("GIF"))
                    this.animatedGif = BitmapUtils.isValidMovie(photo.toURL());

                // Only the photo's pixel size is read here; Glide does the actual decoding further
                // down.
                BitmapFactory.Options opt = BitmapUtils.readBitmapOptions(photo);

                int vw = photoViewer.getWidth();
                int vh = photoViewer.getHeight();

                int bw = opt.outWidth;
                int bh = opt.outHeight;


                final int rotation = BitmapUtils.readExifRotation(photo.toString());

                // For a photo rotated 90 or 270 degrees, the viewer's sides are swapped before
                // fitting. The fitted size is swapped back for Glide, which turns the photo
                // upright, and further down, so the text viewer receives the size as it is
                // displayed.
                if (rotation == 90 || rotation == 270) {

                    vw = photoViewer.getHeight();
                    vh = photoViewer.getWidth();

                }


                // A landscape photo is first fitted by width, any other by height, then refitted
                // if that overflows the other side. A 1000 by 800 viewer and a 4000 by 3000 photo
                // give 1000 by 750; a 500 by 1000 viewer and a 3000 by 4000 photo first fit 750 by
                // 1000, which is too wide, so the height becomes that of a 500 wide photo, about
                // 666, and the width stays 500.
                int fitWidth;
                int fitHeight;
                if (bw > bh) {
                    fitHeight = BitmapUtils.scaleByInverseRatio(opt.outWidth, opt.outHeight, vw);
                    fitWidth = vw;
                } else {
                    fitWidth = BitmapUtils.scaleByRatio(opt.outWidth, opt.outHeight, vh);
                    fitHeight = vh;
                }

                if (vh < fitHeight) {
                    fitWidth = BitmapUtils.scaleByRatio(opt.outWidth, opt.outHeight, vh);
                } else {
                    vh = fitHeight;
                }

                if (vw < fitWidth) {
                    vh = BitmapUtils.scaleByInverseRatio(opt.outWidth, opt.outHeight, vw);
                } else {
                    vw = fitWidth;
                }

                final int vw1 = vw;
                final int vh1 = vh;

                Glide.with(this).load(photo).apply(new RequestOptions().override(rotation == 90 || rotation == 270 ? vh1 : vw1, rotation == 90 || rotation == 270 ? vw1 : vh1).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()).into(photoViewer);

                if (rotation == 90 || rotation == 270) {
                    int tmp = vw1;
                    vw = vh1;
                    vh = tmp;
                } else {
                    vw = vw1;
                    vh = vh1;
                }

                // The GIF export draws one static text layer over all frames, so for a GIF the
                // crop and animation panels are hidden and any running text animation stops.
                if (animatedGif) {
                    findViewById(R.id.showCropPhoto).setVisibility(View.GONE);
                    findViewById(R.id.showAnimation).setVisibility(View.GONE);
                    this.textViewer.stopAnimation();
                } else {
                    findViewById(R.id.showCropPhoto).setVisibility(View.VISIBLE);
                    findViewById(R.id.showAnimation).setVisibility(View.VISIBLE);
                }
                // photoLoaded is set only after the fit; an exception anywhere above is swallowed
                // and leaves the previous photo state in place.
                this.photoLoaded = true;
                resizeViewer(vw, vh);

            }


        } catch (Exception e) {

        }


    }

    private File exportImage(boolean selectName) {
        Bitmap result;

        int targetWidth = 0;
        int targetHeight = 0;

        // fs is the configured size, the GIF size when the text animates, and -1 means the photo's
        // own pixels. Otherwise the viewer's shorter side gets fs: content 600 by 800 with fs 1080
        // gives 1080 by 1440, content 800 by 600 gives 1440 by 1080.
        int fs = AppConfig.textOnPhotoSize;
        int af = textViewer.getAnimationFrameCount();
        if (af > 1) {
            fs = AppConfig.animatedGifSize;
        }
        int bw = 0;
        int bh = 0;
        int rs = 0;
        if (this.photoFile != null) {
            BitmapFactory.Options opt = BitmapUtils.readBitmapOptions(this.photoFile);
            rs = BitmapUtils.readExifRotation(this.photoFile.toString());
            bw = opt.outWidth;
            bh = opt.outHeight;
        }
        if (fs == -1) {
            targetWidth = bw;
            targetHeight = bh;
        } else {
            if (this.textViewer.contentHeight > this.textViewer.contentWidth) {
                targetWidth = fs;
                targetHeight = BitmapUtils.scaleByInverseRatio(this.textViewer.contentWidth, this.textViewer.contentHeight, targetWidth);
            } else {
                targetWidth = BitmapUtils.scaleByRatio(this.textViewer.contentWidth, this.textViewer.contentHeight, fs);
                targetHeight = fs;
            }
        }
        if (AnimationExporter.isOdd(targetHeight))
            targetHeight++;
        if (AnimationExporter.isOdd(targetWidth))
            targetWidth++;

        // When the target is wider than the photo, with the photo's sides swapped for 90 or 270
        // degrees, the photo's full size is used instead: 1440 by 1080 over an 800 by 600 photo
        // becomes 800 by 600. That size can be odd, so both sides are made even again.
        if (this.photoFile != null) {
            if (rs == 90 || rs == 270) {
                if (targetWidth > bh) {
                    targetWidth = bh;
                    targetHeight = bw;
                }
            } else {
                if (targetWidth > bw) {
                    targetWidth = bw;
                    targetHeight = bh;
                }
            }
        }

        if (AnimationExporter.isOdd(targetHeight))
            targetHeight++;
        if (AnimationExporter.isOdd(targetWidth))
            targetWidth++;

        try {


            boolean usePng = false;

            if (this.photoFile != null) {

                // get() blocks until Glide has decoded and center-cropped the photo at the target
                // size; SaveTask calls this from its background thread.
                result = Glide.with(this).asBitmap().load(this.photoFile).apply(new RequestOptions().override(targetWidth, targetHeight).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)).submit().get();
                if (result == null) {
                    statusMessage = "Out of memory";
                    return null;
                }
            } else {
                // With no photo the boxes go onto a transparent bitmap, saved as PNG to keep the
                // transparency.
                result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                usePng = true;
            }


            // With fewer than two animation frames the boxes are drawn straight onto the decoded
            // photo and saved once, in the configured photo format unless the canvas is
            // transparent.
            if (af < 2) {

                android.graphics.Canvas canvas;

                canvas = new android.graphics.Canvas(result);

                for (int i = 0; i < this.textViewer.boxCount; i++) {
                    this.textViewer.rescaleBox(targetWidth, i);
                    this.textViewer.drawBox(i, canvas);
                    this.textViewer.recycleBox(i);
                }

                File outputFile = null;
                if (usePng) {
                    outputFile = new File(AppConfig.buildFilePath(selectName, 1, Bitmap.CompressFormat.PNG.ordinal(), ""));
                    BitmapUtils.saveBitmap(result, outputFile.toString(), Bitmap.CompressFormat.PNG);
                } else {
                    outputFile = new File(AppConfig.buildFilePath(selectName, 1, AppConfig.photoFormat.ordinal(), ""));
                    BitmapUtils.saveBitmap(result, outputFile.toString(), AppConfig.photoFormat);
                }

                return outputFile;
            } else {

                // A two-frame animation is written as three frames; any other count is kept, so 5
                // frames give 5 files.
                int saveCount = af;

                if (af == 2)
                    saveCount = 3;

                // One frame bitmap is reused: for each frame the photo is drawn and the viewer's
                // current text bitmap over it. startSaving and releaseSaving bracket the loop that
                // calls getResizedBitmap once per frame.
                Bitmap frame = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

                android.graphics.Canvas canvas;

                canvas = new android.graphics.Canvas(frame);

                String[] savedImagePath = new String[saveCount];

                File outputFile;

                outputFile = new File(AppConfig.buildFilePath(selectName, saveCount, 3, ""));

                this.textViewer.startSaving(targetWidth, targetHeight);

                for (int i = 0; i < saveCount; i++) {
                    if (usePng) {

                        // Frame names are zero-padded to three digits (000, 001, ...) to match the
                        // %03d input pattern in the ffmpeg commands below. Without a photo the
                        // frames are PNG, otherwise JPEG, and the pattern's extension follows
                        // usePng in the same way.
                        savedImagePath[i] = AppConfig.filesDirPath + String.format("%03d", i) + AppConfig.pngExt;

                        BitmapUtils.saveBitmap(textViewer.getResizedBitmap(), savedImagePath[i], Bitmap.CompressFormat.PNG);
                    } else {
                        canvas.drawBitmap(result, 0, 0, BitmapUtils.bitmapPaint);
                        canvas.drawBitmap(textViewer.getResizedBitmap(), 0, 0, BitmapUtils.bitmapPaint);

                        savedImagePath[i] = AppConfig.filesDirPath + String.format("%03d", i) + AppConfig.jpgExt;
                        BitmapUtils.saveBitmap(frame, savedImagePath[i], Bitmap.CompressFormat.JPEG);
                    }
                }

                this.textViewer.releaseSaving();

                FFmpegRunner.installFfmpeg(this);

                // As in exportFile, a non-empty old palette is removed first so the size check
                // after palettegen refers to this run.
                String paletteFilePath = AppConfig.filesDirPath + "palette.png";
                File tmpPalette = new File(paletteFilePath);
                if (tmpPalette.length() > 0)
                    tmpPalette.delete();

                // The frame pattern's extension must match what the loop wrote: jpg frames over a
                // photo, png frames on a transparent canvas.
                String cmd = "-v warning -i " + AppConfig.filesDirPath + "%03d.jpg -filter_complex palettegen -y " + tmpPalette.toString();

                if (usePng)
                    cmd = "-v warning -i " + AppConfig.filesDirPath + "%03d.png -filter_complex palettegen -y " + tmpPalette.toString();
                String paletteOutput = FFmpegRunner.runFfmpeg(cmd);
                // If palettegen left no palette, it runs once more, and the second output replaces
                // the first in paletteOutput.
                if (tmpPalette.length() < 1)
                    paletteOutput = FFmpegRunner.runFfmpeg(cmd);

                // Frames per second come from the frame count and the viewer's speed percentage:
                // 10 frames at speed 50 give 10 × 2 × 0.5 = 10, and anything under 0.1 is raised
                // to 0.1. The -r before -i sets the input frame rate.
                double speed = saveCount * 2 * (textViewer.getAnimationSpeed() / 100.0);
                if (speed < 0.1)
                    speed = 0.1;

                cmd = "-v warning -r " + speed + " -i " + AppConfig.filesDirPath + "%03d.jpg -i " + paletteFilePath + " -filter_complex [0][1]paletteuse" + AppConfig.dithering + " -y " + outputFile.toString();


                if (usePng)
                    cmd = "-v warning -r " + speed + " -i " + AppConfig.filesDirPath + "%03d.png -i " + paletteFilePath + " -filter_complex [0][1]paletteuse" + AppConfig.dithering + " -y " + outputFile.toString();
                // If the GIF is still empty after the first run the command runs again and the
                // retry is marked in the log.
                statusMessage = FFmpegRunner.runFfmpeg(cmd);
                if (outputFile.length() < 1)
                    statusMessage = "***overlay retried***\n\n" + FFmpegRunner.runFfmpeg(cmd);


                // The message always gathers the palette output, the final command and the encode
                // output; SaveTask shows it only when the save failed.
                statusMessage = "*TTP* \n\n" + paletteOutput + "\n\n" + cmd + "\n\n" + statusMessage;

                // delete the temporary frame images
                for (int i = 0; i < savedImagePath.length; i++) {
                    // Frame files are deleted whether or not the encode succeeded, a failed delete
                    // is ignored, and the palette stays until the next export removes it.
                    File tmpFile = new File(savedImagePath[i]);
                    try {
                        tmpFile.delete();
                    } catch (Exception e) {

                    }
                }

                return outputFile;
            }

        } catch (Exception e) {
            // Any exception yields null with its text in statusMessage; SaveTask counts a null
            // file as a failed save.
            statusMessage = e.toString();
            return null;
        }
    }

    /**
     * Destroys and hides the banner, then anchors the control layout to the bottom at a fixed
     * 115dp height, taking the space the banner used.
     */
    private void hideAdBanner() {

        this.adShown = false;
        this.adView.destroy();

        adView.setVisibility(View.GONE);


        LinearLayout l = (LinearLayout) findViewById(R.id.controlLayout);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AnimationExporter.dpToPx(115, this));

        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        l.setLayoutParams(rlp);

    }

    /**
     * Raises AppConfig.busy so the save button and loadPhoto stay idle until
     * SaveTask.onPostExecute clears it.
     */
    final void startSave() {

        AppConfig.busy = true;


        try {

            // Each save gets a new SaveTask, since an AsyncTask runs once: onPreExecute shows the
            // spinner, doInBackground exports, and onPostExecute clears busy and reports.
            SaveTask task = new SaveTask();
            task.execute();

        } catch (Exception e) {

        }
    }

    /**
     * Writes the project as projectPath + ".cu" plus a WEBP thumbnail at projectPath itself. Does
     * nothing when project saving is off, while AppConfig.busy is set, or when projectPath
     * is empty.
     */
    final void saveProject() {
        if (!useProjectSave)
            return;
        if (!AppConfig.busy) {
            if (!projectPath.equals("")) {
                // Records are id:value pairs joined by the RT;CrLf marker: 33 holds the title, 35
                // the photo path when the photo file is non-empty, and 34 the viewer's serialized
                // boxes. loadProject reads back only 34 and 35.
                StringBuilder sb = new StringBuilder();

                sb.append("33:" + projectTitle);
                sb.append("RT;CrLf");
                if (photoFile != null && photoFile.length() > 0) {
                    sb.append("35:" + photoFile.toString());
                    sb.append("RT;CrLf");
                }

                int targetWidth = 0;
                int targetHeight = 0;

                // The 35 record comes before 34, so on load the photo is fitted before the boxes
                // are restored.
                sb.append("34:" + this.textViewer.getSerializedData());
                sb.append("RT;CrLf");
                AnimationExporter.writeTextFile(projectPath + ".cu", sb.toString());

                try {
                    // Without a photo the thumbnail is the viewer's full size on white, with every
                    // box not marked deleted drawn at the viewer width.
                    if (this.photoFile == null || this.photoFile.length() == 0) {
                        targetWidth = this.textViewer.getWidth();
                        targetHeight = this.textViewer.getHeight();

                        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_4444);

                        Canvas canvas = new Canvas(result);
                        canvas.drawColor(Color.WHITE);

                        for (int i = 0; i < this.textViewer.boxCount; i++) {
                            if (!this.textViewer.isBoxDeleted(i)) {
                                this.textViewer.rescaleBox(targetWidth, i);
                                this.textViewer.drawBox(i, canvas);
                                this.textViewer.recycleBox(i);
                            }
                        }

                        BitmapUtils.saveBitmapCompressed(result, projectPath, Bitmap.CompressFormat.WEBP);
                    } else {
                        // With a photo the thumbnail is 200dp tall with the photo's aspect ratio,
                        // narrowed to the viewer width when wider. At density 2.75 a 4000 by 3000
                        // photo gives 733 wide by 550 tall, which fits a 1080 pixel viewer
                        // unchanged.
                        BitmapFactory.Options opt = BitmapUtils.readBitmapOptions(this.photoFile);
                        targetHeight = AnimationExporter.dpToPx(200, this);
                        targetWidth = BitmapUtils.scaleByRatio(opt.outWidth, opt.outHeight, targetHeight);

                        if (targetWidth > this.textViewer.getWidth()) {
                            targetHeight = BitmapUtils.scaleByInverseRatio(targetWidth, targetHeight, this.textViewer.getWidth());
                            targetWidth = this.textViewer.getWidth();
                        }


                        Bitmap result;
                        Canvas canvas;
                        final int rotation;
                        try {
                            rotation = BitmapUtils.readExifRotation(this.photoFile.toString());
                            if (rotation == 90 || rotation == 270) {
                                int tmp = targetWidth;
                                targetWidth = targetHeight;
                                targetHeight = tmp;
                            }

                            Bitmap temp = BitmapUtils.decodeScaledBitmap(this.photoFile.toString(), targetHeight, targetWidth);
                            // A null decode leaves result null, new Canvas(null) then throws, and
                            // the generic catch below gives the same white canvas as the
                            // out-of-memory case.
                            if (temp != null) {
                                result = BitmapUtils.scaleBitmap(temp, targetWidth, targetHeight);
                            } else {
                                result = temp;
                            }


                            canvas = new Canvas(result);


                        } catch (OutOfMemoryError e) {
                            // A decode that runs out of memory falls back to a white canvas of the
                            // thumbnail size, so the boxes are still drawn and saved.
                            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_4444);

                            canvas = new Canvas(result);
                            canvas.drawColor(Color.WHITE);
                        } catch (Exception ex) {
                            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_4444);

                            canvas = new Canvas(result);
                            canvas.drawColor(Color.WHITE);
                        }

                        for (int i = 0; i < this.textViewer.boxCount; i++) {
                            if (!this.textViewer.isBoxDeleted(i)) {
                                this.textViewer.rescaleBox(targetWidth, i);
                                this.textViewer.drawBox(i, canvas);
                                this.textViewer.recycleBox(i);
                            }
                        }

                        BitmapUtils.saveBitmapCompressed(result, projectPath, Bitmap.CompressFormat.WEBP);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    private void loadProject() {


        File sf = new File(projectPath + ".cu");
        // A missing or empty project file counts as a new project, and the gallery opens to pick
        // its photo.
        if (sf.length() == 0) {
            pickPhotoFromGallery();
        } else {


            String data = AnimationExporter.readTextFile(sf.toString());
            // Each record is split at the RT;CrLf marker and dispatched on its leading number;
            // records with other ids, such as the title, are skipped.
            String[] elems = data.split("RT;CrLf");
            int id;
            for (int i = 0; i < elems.length; i++) {
                id = ColonStringUtils.parseLeadingInt(elems[i]);
                switch (id) {


                    case 34:
                        this.textViewer.setSerializedData(ColonStringUtils.textAfterColon(elems[i]));
                        break;
                    case 35:
                        // A photo path whose file is now missing or empty is dropped, so the
                        // project opens without a photo.
                        this.photoFile = new File(ColonStringUtils.textAfterColon(elems[i]));
                        if (this.photoFile.length() > 0) {
                            // loadPhoto only runs while busy is false. The flag is
                            // therefore cleared around the call and set again, keeping the guard
                            // up until all records are read.
                            AppConfig.busy = false;
                            loadPhoto(this.photoFile);
                            AppConfig.busy = true;
                        } else {
                            this.photoFile = null;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Only now is busy cleared, enabling saves and later photo loads, and animated text
            // restarts.
            AppConfig.busy = false;

            if (textViewer.getAnimationFrameCount() > 1) {
                textViewer.startAnimation();
            }

        }

    }

    /**
     * Each picker raises busy before leaving the activity. onActivityResult clears it for
     * every request code, including cancels.
     */
    private void pickPhotoFromGallery() {
        AppConfig.busy = true;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser has an empty title; the chosen image comes back under requestPickPhoto in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(intent, ""), requestPickPhoto);
    }

    final void pickPhotoShader() {
        AppConfig.busy = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ""), requestShaderPick);
    }

    final void pickPhotoBackground() {
        AppConfig.busy = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ""), requestBackgroundPick);
    }

    /**
     * Copies the selected box's text into the input field with the cursor at its end, shows the
     * input controls and forces the soft keyboard open.
     */
    public final void showTextInput() {
        this.editText.setText(this.textViewer.getText());
        this.editText.setSelection(this.textViewer.getText().length());
        this.editText.setVisibility(View.VISIBLE);
        findViewById(R.id.controlCacat).setVisibility(View.VISIBLE);
        findViewById(R.id.hideInputControl).setVisibility(View.VISIBLE);
        this.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        this.editText.requestFocus();
    }

    public final void hideTextInput() {

        // Looks the field up by id again, giving the same view held in editText, and hides the
        // keyboard using its window token.
        EditText editText = (EditText) findViewById(R.id.editMain);
        editText.setVisibility(View.GONE);
        findViewById(R.id.controlCacat).setVisibility(View.GONE);
        findViewById(R.id.hideInputControl).setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File selectedFile;
        // Clearing busy here is what lets loadPhoto below act on the picked photo and makes the
        // save button respond again.
        AppConfig.busy = false;

        switch (requestCode) {


            case requestSettings:
                // Returning from settings reloads the stored settings into AppConfig for later
                // exports.
                AppConfig.loadSettings(this);
                break;

            // The size is taken from AppConfig.textSize. With all lines checked, every line gets
            // it and the per-line enabled flags are cleared; otherwise setTextSize applies it and
            // all enabled flags are cleared. Auto size is unchecked either way.
            case requestTextSize:
                if (resultCode == RESULT_OK) {
                    if (this.textViewer != null && this.textViewer.getTextPrinter() != null) {
                        CheckBox checkBox = (CheckBox) findViewById(R.id.checkSelectAllLine);
                        CheckBox checkAutoSize = (CheckBox) findViewById(R.id.checkAutoTextSize);
                        TextView labelTextSize = (TextView) findViewById(R.id.labelTextSize);
                        checkAutoSize.setChecked(false);
                        if (checkBox.isChecked()) {
                            this.textViewer.setTextSizeToAllLine(AppConfig.textSize);
                            for (int i = 0; i < this.textViewer.getTextPrinter().pieces.length; i++) {
                                this.textViewer.getTextPrinter().setPieceAutoSize(i, false);
                            }
                        } else {

                            this.textViewer.setTextSize(AppConfig.textSize);
                            this.textViewer.getTextPrinter().setAllAutoSize(false);
                        }
                        labelTextSize.setText(String.valueOf(AppConfig.textSize));
                    }
                }
                break;

            case requestPickPhoto:

                // PhotoLoader turns the returned URI into a file path; a null result intent or a
                // path that cannot be resolved ends in the swallowed exception, leaving the photo
                // unchanged.
                if (resultCode == RESULT_OK) {
                    try {
                        selectedFile = new File(PhotoLoader.resolvePath(this, data.getData()));
                        this.photoFile = selectedFile;
                        loadPhoto(selectedFile);
                    } catch (Exception e) {
                    }
                }
                break;

            case requestCamera:

                if (resultCode == RESULT_OK) {
                    try {
                        // The camera wrote to the fixed path that action_takePhoto passed as
                        // EXTRA_OUTPUT; the same buildFilePath arguments rebuild it here.
                        selectedFile = new File(AppConfig.buildFilePath(false, 1, 0, "cam"));
                        this.photoFile = selectedFile;
                        loadPhoto(selectedFile);
                    } catch (Exception e) {
                    }
                }
                break;

            case requestPatternPick:

                if (resultCode == RESULT_OK) {
                    try {
                        this.textViewer.setPattern(data.getExtras().getString("pattern"));

                    } catch (Exception e) {
                    }
                }
                break;

            case requestBackgroundPick:

                if (resultCode == RESULT_OK) {
                    try {
                        selectedFile = new File(PhotoLoader.resolvePath(this, data.getData()));
                        // The background photo goes to the viewer; photoFile, the main photo, is
                        // left untouched.
                        this.textViewer.setPhotoBG(selectedFile);

                    } catch (Exception e) {
                    }
                }
                break;

            case requestShaderPick:

                if (resultCode == RESULT_OK) {
                    try {
                        // Unlike the background, the shader takes the resolved path as a string
                        // rather than a File.
                        this.textViewer.setPhotoShader(PhotoLoader.resolvePath(this, data.getData()));
                    } catch (Exception e) {
                    }
                }
                break;


        }
    }

    /**
     * Asks before leaving. Confirming finishes with RESULT_CANCELED and clears busy.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.backPressed));
        builder.getContext();
        builder.setPositiveButton(getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        AppConfig.busy = false;
                        finish();
                        if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        }

                    }
                }
        );
        builder.setNegativeButton(getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {

                        if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        }

                    }
                }
        );
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Any tap routed here first closes the keyboard; with auto save on, a banner still showing
        // is removed once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        if (AppConfig.autoSaveEnabled) {
            if (adShown) {
                hideAdBanner();
            }
        }

        switch (v.getId()) {


            case R.id.showShare:
                saveProject();
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_texttophoto, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // onSettingsChanged runs for every menu item, including the ones handed on to the
        // superclass.
        this.textViewer.onSettingsChanged();

        switch (id) {
            case R.id.action_addTextBox:
                // addTextBox reports whether a box was added; only then does the text input open
                // for it.
                if (this.textViewer.addTextBox()) {
                    showTextInput();
                }
                break;


            case R.id.action_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), requestSettings);
                break;
            case R.id.action_loadPhoto:
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestLoadPermission);
                } else {
                    pickPhotoFromGallery();
                }
                break;
            case R.id.action_takePhoto:
                // busy is raised before leaving for the camera, and onActivityResult clears it on
                // return.
                AppConfig.busy = true;
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new File(AppConfig.buildFilePath(false, 1, 0, "cam"))));
                startActivityForResult(cameraIntent, requestCamera);
                break;


            case R.id.action_recommandToFriends:
                String appName = this.getResources().getString(R.string.app_name);
                String emailContent = this.getResources().getString(R.string.storeURI) + getPackageName();
                // Shares a store link for this package through any app that handles the configured
                // text MIME type.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{""});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName);
                emailIntent.setType(this.getResources().getString(R.string.textMime));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
                TextToPhotoActivity.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.recommend)));
                break;

            case R.id.action_rateThisApp:
                Uri uri = Uri.parse(getResources().getString(R.string.storeURI) + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // If no activity handles the first store URI, the market URI resource is tried
                // instead.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException blah) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.marketURI) + getPackageName())));
                }
                break;

            case R.id.contactDeveloper:
                final Intent emailIntention = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@mail.example", null));
                // Opens an email chooser addressed to the fixed support address.
                TextToPhotoActivity.this.startActivity(Intent.createChooser(emailIntention, "Send email..."));
                break;

            case R.id.help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Animation stops and the project is saved while leaving; when the pause comes from a
        // picker or save, busy is raised and saveProject writes nothing. Exceptions are swallowed
        // so super.onPause, which Android requires, always runs.
        try {
            if (textViewer.getAnimationFrameCount() > 1) {
                textViewer.stopAnimation();
            }
            saveProject();
            hideTextInput();

        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case requestLoadPermission:
                // grantResults may be empty when the request was interrupted, hence the length
                // check before reading it.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoFromGallery();
                }
                break;
            case requestColorPhotoPermission:
                pickPhotoShader();
                break;
            case requestBackgroundPermission:
                pickPhotoBackground();
                break;
            case requestSaveStorage:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSave();
                } else {
                    // A refused write permission ends the save here with a toast; busy was never
                    // raised, so the save button stays usable.
                    Toast.makeText(this, getResources().getString(R.string.permissionError), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        try {
            // Restarts the text animation paused in onPause; exceptions are swallowed so
            // super.onResume always runs.
            if (textViewer.getAnimationFrameCount() > 1) {
                textViewer.startAnimation();
            }
        } catch (Exception e) {

        }

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus gain, when the views have been measured and getWidth returns
        // real sizes.
        if (hasFocus && !layoutInitialized) {

            int bCount = 6;
            // When the control bar is narrower than the screen the gap is shared out: bar 900 and
            // main 1080 give d = -180 and p = 30 extra pixels per child. Integer division
            // truncates, so -181 also gives 30, and the divisor stays 6 whatever the child count.
            int d = findViewById(R.id.controlMeta).getWidth() - findViewById(R.id.layoutMain).getWidth();
            if (d < 0) {
                int p = d / bCount * -1;

                LinearLayout l = (LinearLayout) findViewById(R.id.controlMeta);

                int childCount = l.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View v = l.getChildAt(i);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(v.getWidth() + p, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    lp.setMargins(0, 0, dpToPx(1), 0);
                    v.setLayoutParams(lp);
                }

            }

            // photoLoaded is still false here, so the viewer takes its own measured size before
            // loadProject may load a photo.
            resizeViewer(0, 0);

            // A launch whose text names the first configured package returns the image as the
            // activity result; other launches without MAIN or a content URI send it, with share
            // index 1 when the intent text holds that flag and 2 otherwise.
            if (this.intentSource.contains(getResources().getStringArray(R.array.packageName)[0]))
                editorController.new PhotoReturnResultShare();
            else if (this.intentSource.indexOf("MAIN") < 0 && !this.intentSource.contains("content://")) {
                if (intentSource.contains("flg=0x1000000"))
                    editorController.new PhotoSendShare(1);
                else
                    editorController.new PhotoSendShare(2);
            }

            // The flag is set before loadProject, so returning from the gallery that loadProject
            // may open does not rerun this block.
            layoutInitialized = true;

            loadProject();

        }
    }


    /**
     * Each share item exports through exportFile(false) and ignores its index argument.
     */
    final class PhotoEditorController extends com.selrovo.cutext.EditorController {


        public final class PhotoReturnResultShare extends com.selrovo.cutext.EditorController.ReturnResultShare {
            @Override
            public void shareToPackage(int packageIndex) {

                try {


                    // sharedFile is inherited from the base share class; its URI goes back as the
                    // result data and the activity finishes.
                    final Intent intent = new Intent().setData(Uri.fromFile(sharedFile));
                    TextToPhotoActivity.this.setResult(RESULT_OK, intent);
                    TextToPhotoActivity.this.finish();

                } catch (Exception e) {
                }
            }

            @Override
            public File createExportFile(int index) {
                // exportFile(false) passes false as selectName to buildFilePath, where SaveTask
                // passes true.
                return TextToPhotoActivity.this.exportFile(false);
            }
        }

        public final class PhotoGenericShareItem extends com.selrovo.cutext.EditorController.GenericShareItem {
            @Override
            public File createExportFile(int index) {
                return TextToPhotoActivity.this.exportFile(false);
            }
        }

        public final class PhotoMessengerShare extends com.selrovo.cutext.EditorController.MessengerShare {
            @Override
            public File createExportFile(int index) {
                return TextToPhotoActivity.this.exportFile(false);
            }
        }

        public final class PhotoSendShare extends com.selrovo.cutext.EditorController.SendShare {
            @Override
            public File createExportFile(int index) {
                return TextToPhotoActivity.this.exportFile(false);
            }

            PhotoSendShare(int shareIndex) {
                super(shareIndex);
            }
        }

        public final class PhotoShareItem extends com.selrovo.cutext.EditorController.ShareItemBase {

            @Override
            public File createExportFile(int index) {
                return TextToPhotoActivity.this.exportFile(false);
            }

        }

        PhotoEditorController(Context context, Activity activity) {
            super(context, activity, true);


        }

    }

    final class CropTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Object doInBackground(String... params) {

            try {
                // Nothing happens unless a photo is loaded and the viewer reports a crop box.
                if (TextToPhotoActivity.this.photoLoaded) {
                    Rect cropBox = TextToPhotoActivity.this.textViewer.getCropBox();
                    if (cropBox != null) {

                        BitmapFactory.Options opt = BitmapUtils.readBitmapOptions(TextToPhotoActivity.this.photoFile);

                        int rotation = BitmapUtils.readExifRotation(TextToPhotoActivity.this.photoFile.toString());

                        double multi = 0;

                        // fs is the height the photo is decoded at, and -1 means the photo's own
                        // height: a 4000 by 3000 photo decodes 3000 tall, with tw the matching
                        // width, 4000.
                        int fs = AppConfig.textOnPhotoSize;
                        if (fs == -1)
                            fs = opt.outHeight;
                        int tw = BitmapUtils.scaleByRatio(opt.outWidth, opt.outHeight, fs);
                        // multi maps viewer coordinates to decoded pixels. With tw 2000 and
                        // contentWidth 1000, multi is 2.0, and a box at left 50 with width 300
                        // becomes left 100 with width 600. A rotated photo is decoded upright,
                        // so its width is fs.
                        multi = (double) (rotation == 90 || rotation == 270 ? fs : tw) / (double) TextToPhotoActivity.this.textViewer.contentWidth;

                        int sw = tw;
                        int sh = fs;

                        // Glide's override takes the sides swapped for a rotated photo, as in
                        // loadPhoto.
                        if (rotation == 90 || rotation == 270) {
                            int tmp = sw;
                            sw = sh;
                            sh = tmp;
                        }


                        Bitmap temp = Glide.with(TextToPhotoActivity.this).asBitmap().load(TextToPhotoActivity.this.photoFile).apply(new RequestOptions().override(sw, sh).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)).submit().get();

                        if (temp != null) {


                            // Offsets are floored at zero and sizes capped at the decoded bitmap;
                            // an exception from createBitmap is swallowed, leaving photoFile as it
                            // was.
                            int cleft = (int) (cropBox.left * multi);
                            if (cleft < 0)
                                cleft = 0;
                            int ctop = (int) (cropBox.top * multi);
                            if (ctop < 0)
                                ctop = 0;
                            int cwidth = (int) (cropBox.width() * multi);
                            if (cwidth > temp.getWidth())
                                cwidth = temp.getWidth();
                            int cheight = (int) (cropBox.height() * multi);
                            if (cheight > temp.getHeight())
                                cheight = temp.getHeight();

                            Bitmap croppedBitmap = Bitmap.createBitmap(temp,
                                    cleft,
                                    ctop,
                                    cwidth,
                                    cheight);

                            // The crop goes to its own file and replaces photoFile, so later
                            // exports, thumbnails and project records use the cropped image.
                            TextToPhotoActivity.this.photoFile = new File(AppConfig.buildFilePath(false, 1, 0, "c"));
                            BitmapUtils.saveBitmap(croppedBitmap, TextToPhotoActivity.this.photoFile.toString(), Bitmap.CompressFormat.JPEG);

                        }

                    }
                }


            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // On the UI thread the viewer is told settings changed and the photo, cropped or not,
            // is reloaded; loadPhoto does nothing if busy is set at that moment.
            TextToPhotoActivity.this.textViewer.onSettingsChanged();
            TextToPhotoActivity.this.loadPhoto(TextToPhotoActivity.this.photoFile);

        }

    }

    final class SaveTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {

            // The screen stays on during the export, and a running text animation stops until
            // onPostExecute restarts it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (textViewer.getAnimationFrameCount() > 1) {
                textViewer.stopAnimation();
            }

            // Output directories are created before the export writes to them; the spinner cannot
            // be cancelled and shows a separate message for animated text.
            AppConfig.createDirectories();
            progressDialog = new ProgressDialog(TextToPhotoActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            if (textViewer.getAnimationFrameCount() > 1) {
                progressDialog.setMessage(getResources().getText(R.string.pleaseWaitForGif));
            } else {
                progressDialog.setMessage(getResources().getText(R.string.pleaseWait));
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {

            // Runs off the UI thread, so the blocking Glide and ffmpeg calls in the export are
            // allowed here.
            File savedFile = TextToPhotoActivity.this.exportFile(true);

            // A status already set to statusRetry is kept. Otherwise a null or empty file fails,
            // and a non-empty file is announced to the media scanner and counts as saved.
            if (TextToPhotoActivity.this.saveStatus != statusRetry) {
                if (savedFile == null) {
                    TextToPhotoActivity.this.saveStatus = statusFailed;
                } else if (savedFile.length() > 0) {

                    TextToPhotoActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(savedFile.toURI().toString())));
                    TextToPhotoActivity.this.saveStatus = statusOk;
                } else {
                    TextToPhotoActivity.this.saveStatus = statusFailed;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // busy is cleared before any message, making the save button and photo loads work
            // again.
            AppConfig.busy = false;

            if (progressDialog != null)
                progressDialog.dismiss();
            switch (TextToPhotoActivity.this.saveStatus) {
                case statusFailed:
                case statusRetry:

                    // A failed save with a logged message asks whether to email the log; the
                    // subject carries the error title and the version name after a dash. Without a
                    // message a plain toast appears.
                    if (TextToPhotoActivity.this.statusMessage != "") {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TextToPhotoActivity.this);
                        builder.setMessage(getText(R.string.wouldYouSendErrorReportToDeveloper));
                        builder.getContext();
                        builder.setPositiveButton(getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        String versionName = "";
                                        try {
                                            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                            versionName = "-" + pinfo.versionName;
                                        } catch (PackageManager.NameNotFoundException e) {

                                        }
                                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                                        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.ffmpegError) + versionName);
                                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, TextToPhotoActivity.this.statusMessage);
                                        TextToPhotoActivity.this.startActivity(Intent.createChooser(emailIntent, ""));
                                    }
                                }
                        );
                        builder.setNegativeButton(getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        );
                        builder.create().show();
                    } else {
                        Toast.makeText(TextToPhotoActivity.this, TextToPhotoActivity.this.getResources().getString(R.string.savingFailed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // statusNoPermission gets only a toast; a saveStatus of -1 matches no case, so
                // nothing is shown.
                case statusNoPermission:
                    Toast.makeText(TextToPhotoActivity.this, TextToPhotoActivity.this.getResources().getString(R.string.permissionError), Toast.LENGTH_SHORT).show();
                    break;
                case statusOk:
                    Toast.makeText(TextToPhotoActivity.this, TextToPhotoActivity.this.getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    break;
            }
            // The animation stopped in onPreExecute restarts once the save has finished.
            if (textViewer.getAnimationFrameCount() > 1) {
                textViewer.startAnimation();
            }
        }
    }

}
