/*
 * Wires the editor screen's control panels to the PreViewer found in the activity. Each inner
 * class looks up its buttons by view id, attaches listeners that call previewer setters, and has a
 * refresh method that reads the previewer back to mark the current choice. Tab buttons call
 * showPanel, which hides the views of the panel in currentPanel, recolours the tabs and shows the
 * new views; the seek bar controller reads the same currentPanel. Button rows are found by
 * counting consecutive ids whose tags share a prefix, and the number after the colon picks the
 * setting. Share buttons export the preview on a background task, then pass the file on.
 */
package com.selrovo.cutext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.internal.FacebookSignatureValidator;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.selrovo.cutext.activities.FullScreenActivity;
import com.selrovo.cutext.activities.TextSizeInputActivity;
import com.selrovo.cutext.customview.BgFxButton;
import com.selrovo.cutext.customview.ColorPickerDialog;
import com.selrovo.cutext.customview.ControlLayout;
import com.selrovo.cutext.customview.ControlLayout.OnVisibilityChangedListener;
import com.selrovo.cutext.customview.CustomButton;
import com.selrovo.cutext.customview.DeleteButtonView;
import com.selrovo.cutext.customview.DeleteButtonView.OnDeleteConfirmedListener;
import com.selrovo.cutext.customview.LabelView;
import com.selrovo.cutext.customview.PressableTextView;
import com.selrovo.cutext.customview.StrokeTextView;
import com.selrovo.cutext.customview.ToggleImageView;
import com.selrovo.cutext.util.AnimationExporter;
import com.selrovo.cutext.util.BitmapUtils;
import com.selrovo.cutext.util.ColorUtils;
import com.selrovo.cutext.util.StylePresets;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class EditorController
{
	public Activity activity;
	public Context context;
	/**
	 * View with id PreViewer, looked up once in the constructor; every panel reads and writes
	 * settings through this reference.
	 */
	public PreViewer previewer;
	/**
	 * Request code 33 goes with the FullScreenActivity launch in FullScreenShareItem.
	 */
	private final int fullScreenRequestCode = 33, shareRequestCode = 44;
	/**
	 * Id of the tab button whose panel is showing. showPanel compares against it and the seek bar
	 * listeners switch on it, so it must hold one of the tab ids handled there.
	 */
	public int currentPanel;
	/**
	 * When true, showPanel hides the image ratio button, and preset clicks show a toast if the
	 * preview is not animated, though the preset is still applied.
	 */
	public boolean imageMode;
		

	
	/**
	 * Needs the activity's layout already set, since the PreViewer is found by id here. The preset
	 * tab counts as the open panel at start, so the first showPanel call to another tab hides
	 * controlPreset.
	 */
	EditorController(Context context, Activity activity, boolean imageMode)
	{
		this.context = context;
		this.activity = activity;
		previewer = ((PreViewer)activity.findViewById(R.id.PreViewer));
		this.imageMode = imageMode;
		currentPanel = R.id.showPreset;
		
	}
	
	/**
	 * Returns the integer after the first colon: tag "ani:3" gives 3 and ":2" gives 2. With no
	 * colon, indexOf is -1 and the whole string is parsed, so "7" gives 7. A non-numeric part
	 * throws NumberFormatException.
	 */
	public static int parseTagNumber(String string)
	{
		return Integer.parseInt(string.substring(string.indexOf(":")+1));
	}
	
	/**
	 * Returns the text before the first colon, so "ani:3" gives "ani". A tag with no colon makes
	 * substring(0,-1) throw, and countTaggedButtons treats that as the end of a row.
	 */
	private static String parseTagPrefix(String string)
	{
		return string.substring(0,string.indexOf(":"));
	}
	
	//firstId부터 이어지는 id 중 태그 접두어가 같은 버튼의 개수 (255개에 이르면 0)
	public final int countTaggedButtons(int firstId)
	{
		// The first view must exist and carry a tag with a colon, since this lookup sits outside
		// the try. Ids are then probed from firstId upward; i=0 is firstId itself and always
		// matches. Counting stops at the first id whose view is missing, has no tag, lacks a colon
		// or has a different prefix, and that offset is the count: with tags fx:0, fx:1, fx:2 and
		// then bg:0, the result is 3.
		String prefix = parseTagPrefix(activity.findViewById(firstId).getTag().toString());
		for(int i=0;i<255;++i)
		{
			try
			{
				if(prefix.equals(parseTagPrefix(activity.findViewById(firstId+i).getTag().toString())))
				{
					continue;
				}
			}
			catch(Exception e)
			{
				
			}
			// Reached on a prefix mismatch or on any exception from the lookup, since the continue
			// is skipped in both cases.
			return i;
		}
		return 0;
	}
	
	/**
	 * Gives each button in the tagged row starting at cropButtonCustom a listener that passes the
	 * button's tag number to previewer.onItemSelected.
	 */
	public final class CropButtons
	{
		CropButtons()
		{
			int targetId;
			for(int i=0;i<countTaggedButtons(R.id.cropButtonCustom);++i)
			{
				targetId = R.id.cropButtonCustom + i;
				activity.findViewById(targetId).setOnClickListener(new OnClickListener(){
					public void onClick(View v)
					{
						// The index comes from the tag, not from the loop position, so a button's
						// tag number decides which item it selects.
						int index = parseTagNumber(v.getTag().toString());
						previewer.onItemSelected(index);
					}
				});
			}
		}
	}
	
	/**
	 * Fills controlCacatLayout with one button per string in FontManager.excludedFontNames;
	 * tapping a button inserts that string into the given EditText at the cursor.
	 */
	public final class SymbolPalette //문자판 (х,☆,一....)
	{
		EditText editText;
		SymbolPalette(EditText editText)
		{
			this.editText = editText;
			addSymbolButtons();
		}
		
		private void addSymbolButtons()
		{
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.controlCacatLayout);
			for(int i=0;i<FontManager.excludedFontNames.length;++i)
			{
				// A button whose construction or layout throws is skipped by the empty catch, and
				// the loop moves on to the next string.
				try
				{
					// Each button is drawn with FontManager.koreanTypeface and no text or
					// background effects, since both effect arrays are freshly allocated and all
					// false.
					ToggleImageView toggleImageView = new ToggleImageView(context,FontManager.excludedFontNames[i],0xff010101,Color.TRANSPARENT,Color.TRANSPARENT,new boolean[TextPrinter.effectCount],new boolean[BackgroundPrinter.effectCount],FontManager.koreanTypeface); 
					toggleImageView.label.setLetterSpacing(-50); //장평
					// A 40dp square converted to pixels for the display density, with 2dp left and
					// 3dp right margins.
					LinearLayout.LayoutParams toggleButtonLayout= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()));
					toggleButtonLayout.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()), 0);//버튼의 위치 조정
					toggleImageView.setLayoutParams(toggleButtonLayout);
					// The tag holds the string itself, which the click handler inserts.
					toggleImageView.setTag(FontManager.excludedFontNames[i]);
					toggleImageView.setOnClickListener(new OnClickListener() //각 문자경들에 대한 리스너
					{
						public void onClick(View view)
						{
							// The cursor position is read before setText replaces the content,
							// then restored as cursor+1, so inserting at 4 leaves the cursor at 5.
							int cursor= editText.getSelectionStart(); //커서의 위치를 가져옴
							editText.setText(editText.getText().insert(cursor, view.getTag().toString())); //새 문자를 대입
							editText.setSelection(cursor+1); //대입한 문자 뒤로 커서 이동
						}
					});
					linearLayout.addView(toggleImageView); //toggleImageView를 LinearLayout에 결합

				}
				catch(Exception e)
				{
				
				}
			}
		}
	}
	//Preset窓フラグメント
	public final class PresetPanel
	{
		/**
		 * Hooks the preset tab to showPanel and builds the panel's buttons once;
		 * rebuildPresetPanel repeats the build after clearing them.
		 */
		PresetPanel()
		{
			activity.findViewById(R.id.showPreset).setOnClickListener(new OnClickListener() //프리셋 버튼누르면 일처리
			{
				public void onClick(View v)
				{
					showPanel(v.getId());
				}
			});
			buildPresetPanel();
		}
		
		/**
		 * Returns 42 visibility flags, one per built-in preset, read one character each from
		 * preset.dat: "0" hides a preset and any other character shows it. Positions past the end
		 * of a short file throw in substring and fall back to true, so "1101" gives flag 2 false
		 * and flags 0, 1 and 3 to 41 true. A missing or empty file has length 0 and shows all 42.
		 */
		static boolean[] loadPresetFlags() //preset.dat를 불러와 "0"이면 false, 그 외는 true
		{
			boolean[] preset = new boolean[42];
			
			File f = new File(AppConfig.filesDirPath+"preset.dat");
			if(f.length()>0) //preset.dat가 있을시
			{
				String data = AnimationExporter.readTextFile(f.toString()); 
				for(int i=0;i<42;++i)
				{
					try
					{
						if(data.substring(i,i+1).equals("0"))
						{
							preset[i] = false;
						}
						else
						{
							preset[i] = true;
						}
					}
					catch(Exception e)
					{
						preset[i] = true;
					}
				}
			}
			else //preset.dat가 없을시
			{
				for(int i=0;i<42;++i)
				{
					
					preset[i] = true;
				}
			}
			
			return preset;
		}

		/**
		 * Builds the preset row in a fixed child order that the delete toggle relies on: the save
		 * button at index 0, then saved user presets newest first (new saves go in at index 1),
		 * then visible built-in presets 0 to 41, then the rotate and delete buttons as the last
		 * two children. User presets keep their file path and serialized data in tags keyed by
		 * resource ids, and built-in labels keep their preset number.
		 */
		private void buildPresetPanel()
		{
			final LinearLayout layout = (LinearLayout)activity.findViewById(R.id.controlPresetLayout); //전체 프리셋 부분
			// Wide buttons are 55dp high, with a width from BitmapUtils.scaleByAspect(1610,55).
			// Square buttons are 55dp both ways. Both get 2dp left and 3dp right margins.
			LinearLayout.LayoutParams presetPressableLayout = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BitmapUtils.scaleByAspect(1610,55), context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics())); //버튼의 가로,세로
			presetPressableLayout.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()), 0); //버튼의 위치 조정
			LinearLayout.LayoutParams presetSquareLayout= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()));//버튼의 가로, 세로
			presetSquareLayout.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()), 0); //버튼의 위치 조정
			// The preset tables are set up here, before the labels below read imageRatios.
			StylePresets.initialize();
			//프리셋별 표시 여부를 boolean 배열로 가져옴
			boolean[] preset = loadPresetFlags(); //로드
			
			// Runs before the preset folder is checked and listed below.
			AppConfig.createDirectories();
			
			// The " + " save button. Its click serializes the current style and, if that text is
			// not empty, writes it to a new .dat file and adds a matching preset button at index
			// 1, just after itself, so the newest save comes first.
			ToggleImageView saveButton= new ToggleImageView(context," + ", Color.WHITE,0xff010101,0xff010101,new boolean[TextPrinter.effectCount],new boolean[BackgroundPrinter.effectCount],FontManager.getTypefaceByLocale("","",""));
			saveButton.setLayoutParams(presetSquareLayout);
			saveButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view)
			{
						try
						{
							// An empty string means there is nothing to save, so nothing is
							// written or added.
							String data = previewer.getSerializedDataForPreset();
							if(!data.equals(""))
							{
								// The file name comes from AppConfig.newFileName(). The same path
								// is stored on the button so its delete handler can find the file.
								String path = AppConfig.presetDir+AppConfig.newFileName()+".dat";
								AnimationExporter.writeTextFile(path,data);
								
								PressableTextView presetButton = new PressableTextView(context,data,context.getString(R.string.app_name));
								presetButton.setLayoutParams(presetPressableLayout);
								presetButton.setTag(R.string.filePath,path); //태그에 파일 이름을 넣음
								presetButton.setTag(R.string.serializedData,data); //태그에 데이터명을 넣음
								presetButton.setOnClickListener(new OnClickListener(){
									public void onClick(View view)
									{
										//저장한 프리셋을 적용하는 리스너
										previewer.setSerializedDataForPreset(view.getTag(R.string.serializedData).toString());
									}
								});
								// Deleting removes the button from the row and deletes the preset
								// file named in its filePath tag.
								presetButton.setOnDeleteConfirmedListener(new OnDeleteConfirmedListener(){
									public void onDeleteConfirmed(View view) //저장한 프리셋 삭제하는 부분
									{
										layout.removeView(view);
										File f = new File(view.getTag(R.string.filePath).toString());
										try
										{
											f.delete();
										}
										catch(Exception e)
										{
									
										}
									}
								});
								layout.addView(presetButton,1);
							}
						}
						catch(Exception e)
						{
					
						}
				return;
			}	
			});
			layout.addView(saveButton);
			
			// Saved presets are loaded only when the preset folder exists; each .dat file becomes
			// one button.
			File f = new File(AppConfig.presetDir);
			if(f.exists()) //프리셋 폴더가 존재하는 경우
			{
				
				
				File[] fileList = f.listFiles(new FilenameFilter(){
					public boolean accept(File dir, String name)
					{
						// Accepts any name containing ".dat", so both "a.dat" and "a.dat.bak"
						// pass.
						return (name.contains(".dat"));
					}
				});
				//파일을 변경된 날짜 내림차순(최신순)으로 정렬
				for(int i=0;i<fileList.length-1;++i)
				{
					// A bubble sort: each pass swaps neighbours so the older file moves right,
					// leaving the array ordered newest first by lastModified. For example, times
					// 5, 9, 7 become 9, 7, 5.
					for(int j=0;j<fileList.length-1-i;++j)
					{
						if(fileList[j].lastModified()<fileList[j+1].lastModified())
						{
							File temp = fileList[j];
							fileList[j] = fileList[j+1];
							fileList[j+1] = temp;
						}
					}
				}

				for(int i=0;i<fileList.length;++i) //최신순으로 부터 저장
				{
					// The file text is used both as the button's preview data and as the
					// serialized preset applied on click.
					String data = AnimationExporter.readTextFile(fileList[i].toString());
					PressableTextView button = new PressableTextView(context,data,context.getString(R.string.app_name));
					button.setLayoutParams(presetPressableLayout);
					button.setTag(R.string.filePath,fileList[i].toString());
					button.setTag(R.string.serializedData,data);
					button.setOnClickListener(new OnClickListener(){
						public void onClick(View view)
						{
							if(imageMode)//이미지라면 &&
							{
								if(!previewer.isAnimated())//이미지일 경우
								{
									Toast.makeText(context, context.getString(R.string.clickPencilPlease), Toast.LENGTH_SHORT).show();
								}
							}
							previewer.setSerializedDataForPreset(view.getTag(R.string.serializedData).toString());

					
						}
					});
					// Same as on freshly saved buttons: removes the button, then deletes the file
					// whose path is stored in its filePath tag.
					button.setOnDeleteConfirmedListener(new OnDeleteConfirmedListener(){
						public void onDeleteConfirmed(View view)
						{
							layout.removeView(view);
							File f = new File(view.getTag(R.string.filePath).toString());
							try
							{
								f.delete();
							}
							catch(Exception e)
							{
							
							}
						}
					});
					// Appended in sorted order, so these buttons follow the save button newest
					// first.
					layout.addView(button);
				}//한번에 저장된 총 개수가 프리셋창에 나타남.
			}
			
			// Built-in presets 0 to 41 get a LabelView only when their flag is true. A hidden
			// preset gets no view at all until the flags change and the row is rebuilt.
			for(int i=0;i<42;++i)
			{
				try
				{
					
					if(preset[i]) //i번째 프리셋이 숨겨지지 않았는지 검사
					{
						LabelView label = new LabelView(context,i,activity.getString(R.string.app_name));
						// Preset 0 and every preset whose imageRatios code is not 11 get the wide
						// layout; code 11 gets the square one. Preset 0 is always wide, since its
						// ratio is re-rolled on each click.
						if(i==0||StylePresets.imageRatios[i]!=11)
						{
							label.setLayoutParams(presetPressableLayout);
						}
						else
						{
							label.setLayoutParams(presetSquareLayout);
						}
						label.setTag(i); //태그를 프리셋 번호로 한다.
						label.setOnClickListener(new OnClickListener() //label을 클릭하면
						{
							public void onClick(View view)
							{
								// The preset number is read back from the tag because the loop
								// variable i changes and cannot be captured by the listener.
								int n = Integer.parseInt(view.getTag().toString());
								if(imageMode) //이미지 모드라면
								{
									if(!previewer.isAnimated())//애니메이트가 안되면
									{
										Toast.makeText(context, context.getString(R.string.clickPencilPlease), Toast.LENGTH_SHORT).show();
									}
								}
								// Preset 0 is random: its slot in each StylePresets table is
								// rewritten on every click, and the setPreset calls below then
								// apply it.
								if(n==0) //랜덤모드면
								{
									
									Random r = new Random();
									StylePresets.fillColors[0]=ColorUtils.presetColors[r.nextInt(ColorUtils.presetColors.length)];
									StylePresets.shadowColors[0]=ColorUtils.paletteColors[r.nextInt(ColorUtils.paletteColors.length)];
									
									//효과 배열
									if(r.nextInt(10)>3)
									{
										// nextInt(10)>3 holds for draws 4 to 9, so six clicks in
										// ten get a random text effect, and the rest clear both
										// slots to -1. effectSlotB is written only when slot A is
										// 12 or in the clearing branch; otherwise it keeps its
										// previous value.
										StylePresets.effectSlotA[0]=r.nextInt(TextPrinter.effectCount);
										if(StylePresets.effectSlotA[0]==12)StylePresets.effectSlotB[0]=3;
									}
									else
									{
										StylePresets.effectSlotA[0]=-1;
										StylePresets.effectSlotB[0]=-1;
									}	
									// Only a draw of 9 passes nextInt(10)>8, so one click in ten
									// gets a random background layer; otherwise the layer is -1.
									if(r.nextInt(10)>8)StylePresets.primaryLayer[0]=r.nextInt(BackgroundPrinter.effectCount);
									else StylePresets.primaryLayer[0]=-1;
									//캔버스 사이즈
									int a=r.nextInt(100);
									// a in 0..99 picks the ratio code: 0-9 gives 11 (10%), 10-29
									// gives 43 (20%), 30-69 gives 1610 (40%) and 70-99 gives 169
									// (30%).
									if(a<10) StylePresets.imageRatios[0]=11;
									else if(a<30) StylePresets.imageRatios[0]=43;
									else if(a<70) StylePresets.imageRatios[0]=1610;
									else if(a<100) StylePresets.imageRatios[0]=169;
									//폰트 배열
									StylePresets.fontIndexes[0]=r.nextInt(FontManager.fontList.typefaces.length);
								}
								// With bit 31 set, the preset is applied to every piece in turn:
								// tp.currentLine moves to each index before setPreset.
								if(StylePresets.getEffectMask(n)[31]) //프리셋 선택된 것의 애니메이션 효과 비트가 켜져있다면
								{
									// Nothing is applied when there is no text printer yet.
									if(previewer.getTextPrinter()!=null) 	//프린터가 있다면
									{
										previewer.getTextPrinter().setEffectEnabled(StylePresets.getEffectMask(n)[31]); //프린터의 애니메이션 효과 설정
										int length = previewer.getTextPrinter().pieces.length;
										for(int i=0;i<length;++i)
										{
											TextPrinter tp = previewer.getTextPrinter();
											if(i>=0&&i<tp.pieces.length)
											{
												tp.currentLine=i;
											}
											previewer.setPreset(n);
											
										}
										
									}
								}
								else
								{
									
									if(previewer.getTextPrinter()!=null) 
									{
										// When the printer's animation flag is on, the first
										// piece's bit 31 and the printer's flag are both turned
										// off before the new preset is applied. An exception from
										// a missing first piece is ignored.
										if(previewer.getTextPrinter().effectEnabled)
										{
											TextPrinter tp = previewer.getTextPrinter();
											try
											{
												tp.pieces[0].preset.flags[31]=false;
											}
											catch(Exception e)
											{
												
											}
											previewer.getTextPrinter().setEffectEnabled(false); //애니메이션 효과 플래그 해제
										}
									// Runs only when a text printer exists.
									previewer.setPreset(n);
									}
								}
									
								
							}
						});
						label.setOnDeleteConfirmedListener(new OnDeleteConfirmedListener(){
							public void onDeleteConfirmed(View v)
							{
								// The flags are reloaded from preset.dat rather than taken from
								// this build, so deletions made since the panel was built are
								// kept. They are written back as a string of "1" and "0": deleting
								// preset 5 with no file yet writes five 1s, a 0 and thirty-six 1s.
								final int presetListNumber = Integer.parseInt(v.getTag().toString());
								boolean[] mask = loadPresetFlags();
								mask[presetListNumber] = false;
								StringBuilder sb = new StringBuilder();
								for(int i=0;i<42;++i)
								{
									if(mask[i])
									{
										sb.append("1");
									}
									else
									{
										sb.append("0");
									}
								}
								AnimationExporter.writeTextFile(AppConfig.filesDirPath+"preset.dat", sb.toString());//preset.dat에 저장
								// The label is hidden, not removed, so it still counts as a child
								// for the delete toggle until the next rebuild.
								v.setVisibility(View.GONE);
							}
						});
						layout.addView(label); //레이블 리스트에 추가
					}
				}
				catch(Exception e)
				{
					
				}
			}
			
			// The rotate button deletes preset.dat and rebuilds the row, so all 42 built-in
			// presets show again. Saved user presets are separate files and stay.
			ImageView rotateButton = new ImageView(context); // rotate버튼을 만드는 일
			rotateButton.setBackgroundResource(android.R.drawable.ic_menu_rotate);
			rotateButton.setLayoutParams(presetSquareLayout);
			rotateButton.setOnClickListener(new OnClickListener(){ //버튼을 누르면
			
				public void onClick(View v)
				{

					File f = new File(AppConfig.filesDirPath+"preset.dat");
					try
					{
						if(f.length()>0)
						{
							f.delete(); //preset.dat삭제
						}
					}
					catch(Exception e)
					{
						
					}
					rebuildPresetPanel();
				}
			});
			layout.addView(rotateButton);
			
			// The delete button flips delete mode for every preset button at once.
			final ImageView button = new ImageView(context); // 삭제 버튼 만드는 거
			button.setBackgroundResource(android.R.drawable.ic_menu_delete);
			button.setLayoutParams(presetSquareLayout);
			button.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					
					
					try
					{
						boolean newFlag = true;
						// Children 1 to count-3 are visited, which skips the save button at index
						// 0 and the rotate and delete buttons at the end; with no presets the loop
						// does not run. The new state is the opposite of child 1's and is applied
						// to all, so the row stays in step. A child that is not a DeleteButtonView
						// throws ClassCastException, which ends the loop.
						for(int i=1;i<layout.getChildCount()-2;++i)
						{
							DeleteButtonView label = (DeleteButtonView)layout.getChildAt(i);
							if(i==1) newFlag=!label.showDelete;
							label.showDelete = newFlag;
							label.invalidate();
						}
					
						
					}
					catch(ClassCastException e)
					{
						
					}
					
					
					
				}
			});
			layout.addView(button);
			
		}
		
		
		
		/**
		 * Clears every child of the preset row and builds it again. This recreates all listeners,
		 * re-reads preset.dat and the preset folder, and runs StylePresets.initialize again.
		 */
		public final void rebuildPresetPanel()
		{
			LinearLayout layout = (LinearLayout)activity.findViewById(R.id.controlPresetLayout);
			layout.removeAllViews();
			buildPresetPanel();
		}
		
	}
	//seekbar설정
	public final class SeekBarController
	{
		/**
		 * These fields are filled while the controller is constructed, so the layout must already
		 * be set. AnimationPanel uses the same seekBar1 view.
		 */
		private final SeekBar dial = (SeekBar)activity.findViewById(R.id.seekBar1);
		private final CustomButton label1 = (CustomButton)activity.findViewById(R.id.seekbarLabel1);
		private final CustomButton label2 = (CustomButton)activity.findViewById(R.id.seekbarLabel2);
		private final CustomButton label3 = (CustomButton)activity.findViewById(R.id.seekbarLabel3);
		
		/**
		 * Which label the bar edits: 0, 1 or 2 for label1, label2 and label3. refreshSeekBar
		 * clamps it to the labels the current panel shows.
		 */
		public int selectedLabel=0;
		
		SeekBarController()
		{
			try
			{
				label1.touchEnabled=false; //표시 레이블
				label2.touchEnabled=false;
				label3.touchEnabled=false;
				
				
					// When the seek bar area becomes visible, the bar is reloaded for the panel
					// now open; this is how switching tabs updates its range and position.
					ControlLayout cl = (ControlLayout)activity.findViewById(R.id.controlSeekBar);
					cl.setOnVisibilityChangedListener(new OnVisibilityChangedListener(){
						public void onVisibilityChanged(int value)
						{
							
							if(value==View.VISIBLE)
							{
								refreshSeekBar();
							}
							
						}
					});
				
			
				dial.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()	{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are applied. setProgress calls from refreshSeekBar also
						// fire this listener, but with fromUser false, so they do not write back.
						if(fromUser) 
						{
							switch(editor().currentPanel)
							{
								case R.id.showTextColor:
								switch(selectedLabel)
								{
									case 0: editor().previewer.setTextAlpha(progress); break;
									// Skew is centred on 50: progress 70 gives -0.05*20 = -1.0, 50
									// gives 0 and 30 gives 1.0.
									case 1: editor().previewer.setTextSkewX(-0.05f*(progress-50)); break;
								}
								break;
								case R.id.showStrokeColor: 
								switch(selectedLabel)
								{
									case 0: editor().previewer.setStrokeAlpha(progress); break;
									// Width adjust is progress minus 50, so the 0..100 bar covers
									// -50..50.
									case 2: editor().previewer.setStrokeWidthAdjust(progress-50); break;
								}
								break;
								case R.id.showBackground:
								switch(selectedLabel)
								{
									case 0: editor().previewer.setBackgroundAlpha(progress); break;
								}
								break;
								case R.id.showAnimation:
								// The animation panel has no labels, so selectedLabel is ignored
								// here.
								editor().previewer.setAnimationSpeed(progress); 
								break;
							}
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar){}
					public void onStopTrackingTouch(SeekBar seekBar){}
				});
				// Each label only changes selectedLabel and reloads the bar; no value is written
				// until the user drags.
				label1.setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						selectedLabel=0;
						refreshSeekBar();
					}
				});
				label2.setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						selectedLabel=1;
						refreshSeekBar();
					}
				});
				label3.setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						selectedLabel=2;
						refreshSeekBar();
					}
				});
			}
			catch(Exception e)
			{
				
			}
		}
		/**
		 * Shows each label whose flag is set and makes the others GONE, changing visibility only
		 * when it differs. It then marks only the label for selectedLabel as chosen.
		 */
		private void updateLabelVisibility(boolean flag1,boolean flag2,boolean flag3)
		{
			if(flag1){if(label1.getVisibility()!=View.VISIBLE)label1.setVisibility(View.VISIBLE);}
			else{if(label1.getVisibility()==View.VISIBLE)label1.setVisibility(View.GONE);}

			if(flag2){if(label2.getVisibility()!=View.VISIBLE)label2.setVisibility(View.VISIBLE);}
			else{if(label2.getVisibility()==View.VISIBLE)label2.setVisibility(View.GONE);}

			if(flag3){if(label3.getVisibility()!=View.VISIBLE)label3.setVisibility(View.VISIBLE);}
			else{if(label3.getVisibility()==View.VISIBLE)label3.setVisibility(View.GONE);}
			
			switch(selectedLabel)
			{
				case 0:label1.setChosen(true);label2.setChosen(false);label3.setChosen(false);break;
				case 1:label1.setChosen(false);label2.setChosen(true);label3.setChosen(false);break;
				case 2:label1.setChosen(false);label2.setChosen(false);label3.setChosen(true);break;
			}
		}
		/**
		 * Sets the range for the chosen label (255 for alpha, 100 for the other two), then loads
		 * the previewer's current value into the bar for the open panel. Other panels leave the
		 * bar as it is.
		 */
		public final void refreshSeekBar()
		{
			switch(selectedLabel)
			{
				case 0: dial.setMax(255); break; 
				case 1: dial.setMax(100); break;
				case 2: dial.setMax(100); break;
			}
			switch(editor().currentPanel) //현재 패널
			{
				case R.id.showTextColor:
				if(selectedLabel>1) selectedLabel=1;
				updateLabelVisibility(true, true, false); //레이블이 보인다(1,2)
				switch(selectedLabel)
				{
					case 0: dial.setProgress(editor().previewer.getTextAlpha()); break;
					// The inverse of the drag mapping: skew -1.0 shows as 50+20 = 70, which the
					// drag listener turns back into -1.0.
					case 1: dial.setProgress(50+(int)(-20*editor().previewer.getTextSkewX())); break;
				}
				break;
				case R.id.showStrokeColor: 
				// The stroke panel has no label2, so 1 becomes 2. Both labels take max 100, so the
				// range set above still fits.
				if(selectedLabel>2) selectedLabel=2; else if(selectedLabel==1) selectedLabel=2;
				updateLabelVisibility(true, false, true);
				switch(selectedLabel)
				{
					case 0: dial.setProgress(editor().previewer.getStrokeAlpha()); break;
					// The inverse of the drag mapping: an adjust of -10 shows at 40.
					case 2: dial.setProgress(50+editor().previewer.getStrokeWidthAdjust()); break;
				}
				break;
				case R.id.showBackground:
				if(selectedLabel>0) selectedLabel=0;
				// The selection falls back to alpha here, so the bar takes alpha's maximum rather
				// than the one set above for the earlier selection.
				dial.setMax(255);
				updateLabelVisibility(true, false, false);
				switch(selectedLabel)
				{
					case 0: dial.setProgress(editor().previewer.getBackgroundAlpha()); break;
				}
				break;
				case R.id.showAnimation:
				// Speed uses 0..255 whatever label is selected, and all three labels are hidden.
				dial.setMax(255);
				updateLabelVisibility(false, false, false);
				dial.setProgress(editor().previewer.getAnimationSpeed());
				break;
			}
			
		}

		/**
		 * Returns the enclosing controller, the same object whose previewer and currentPanel the
		 * listeners read.
		 */
		final EditorController editor()
		{
			return EditorController.this;
		}
	}
	//fullscreen 아이템 연결
	public final class FullScreenShareItem
	{
		/**
		 * Adds the full screen button to the share row. It launches FullScreenActivity with the
		 * current animation effect in extra "animation", using request code 33.
		 */
		FullScreenShareItem()
		{
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.controlShareLayout);
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()));
			lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()), 0, 0, 0);//버튼 위치 조정
			boolean[] iconFlags = new boolean[TextPrinter.effectCount];
			boolean[] overlayFlags = new boolean[BackgroundPrinter.effectCount];
			overlayFlags[8] = true;
			ToggleImageView toggleImage = new ToggleImageView(context,activity.getString(R.string.icFullscreen),0xffedaab3,iconFlags,overlayFlags,FontManager.pickByLocale("Bangers","고양체",""));
			toggleImage.setLayoutParams(lp);
			toggleImage.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					Intent intent = new Intent(context,FullScreenActivity.class);//전체영상 보여주는 intent
					intent.putExtra("animation", previewer.getAniEffect());
					activity.startActivityForResult(intent, fullScreenRequestCode);
					
				}
			});
			linearLayout.addView(toggleImage);
		}
	}
	//share intent 설정
	public class ShareItemBase
	{
		/**
		 * Target package names from R.array.packageName. Entry 0 is used by MessengerShare; this
		 * class makes buttons from entry 1 onward.
		 */
		private String[] packageNames; 	//패키지명
		/**
		 * Result of the last export. ExportTask writes it on the background thread and
		 * shareToPackage reads it; it is null when the export made no file.
		 */
		public File sharedFile; 	//공유할 파일
		ProgressDialog progressDialog; 	//로딩 대화상자
		/**
		 * Share target saved by startExport for ExportTask to read. It indexes both packageNames
		 * and R.array.supportAnimation.
		 */
		int pendingIndex;
		
		/**
		 * The constructor calls the overridable addShareButtons, so each subclass puts its own
		 * button in the share row. This runs before the subclass's own field assignments.
		 */
		ShareItemBase()
		{
			addShareButtons(context); 	//공유버튼 결합
		}
		
		/**
		 * Sends sharedFile with ACTION_SEND, the MIME type from shareMimeType and the package at
		 * index. It runs from ExportTask's background thread, and a missing app or any other
		 * exception is caught and ignored.
		 */
		public void shareToPackage(int index)
		{
			try
			{
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType(activity.getResources().getText(R.string.shareMimeType).toString());
				intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(sharedFile));
				intent.setPackage(packageNames[index]);
				context.startActivity(intent);
			}
			catch(Exception e)
			{
				
			}
		}
		
		public void addShareButtons(Context context)
		{
			packageNames = activity.getResources().getStringArray(R.array.packageName);
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.controlShareLayout);
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()));
			lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()), 0, 0, 0);//버튼 위치 조정
			// Starts at 1 because entry 0 belongs to the Messenger button. An app that is not
			// installed makes getApplicationIcon throw NameNotFoundException and gets no button,
			// so buttons appear only for installed apps.
			for(int i=1;i<packageNames.length;++i)
			{
				try
				{
					Drawable drawable = context.getPackageManager().getApplicationIcon(packageNames[i]);//어플의 아이콘을 받음
					
					CustomButton button = new CustomButton(context); 	//버튼
					button.setLayoutParams(lp);
					button.setBackground(drawable);  //버튼에 drawable을 적용시킴
					// The tag is ":" plus the array index, e.g. ":3", so parseTagNumber returns 3
					// and the click exports for packageNames[3].
					button.setTag(":"+i);	//어플의 태그 결합
					button.setOnClickListener(new OnClickListener() //공유 버튼에 꾹꾹누르면
					{
						public void onClick(View view)
						{
							startExport(parseTagNumber(view.getTag().toString()));
						}
					});
					
					linearLayout.addView(button);
				}
				catch(PackageManager.NameNotFoundException e)
				{
					
				}
			}
		}
		
		/**
		 * Runs one export: onPreExecute prepares the UI, doInBackground writes the file and shares
		 * it, and onPostExecute undoes the UI changes. The String parameters are not used; the
		 * target comes from pendingIndex.
		 */
		final class ExportTask extends AsyncTask<String,Void,Object> 	//비동기식 이미지 저장
		{

			@Override
			protected final Object doInBackground(String... params) 	//공유할 파일 생성
			{
				
				// Cleared first, so a failed export leaves null and shareToPackage is not called
				// with the previous file.
				sharedFile = null;
				sharedFile = createExportFile(pendingIndex); //파일 생성
				if(sharedFile!=null)	//파일이 있다면
				{							
					shareToPackage(pendingIndex);	//해당 위치의 어플로 공유
				}
				return null;
			}
			
			@Override
			protected final void onPostExecute(Object obj)	
			{
				
				// Runs on the UI thread after the background work, whether or not a file was made.
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면 켜짐 유지 해제
				if(progressDialog!=null)progressDialog.dismiss(); //밑에 설정한 Dialog삭제
				AppConfig.busy = false;
			}
			

						
			@Override
			protected final void onPreExecute()
			{

				
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면 켜짐 유지
				if(previewer.getAnimationFrameCount()>1) //애니메이션 Frame이 1개보다 많다면 정지
				{
					previewer.stopAnimation();
				}
				
				// A spinner the user cannot cancel stays up until onPostExecute dismisses it.
				progressDialog = new ProgressDialog(context); 	//새로운 Dialog
				progressDialog.setMessage(activity.getResources().getText(R.string.pleaseWait)); 	//대화상자 Message Body부분의 문자열
				progressDialog.setTitle("");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
		}
		
		public final void startExport(int pendingIndex_)
		{
			// pendingIndex is a field the background task reads, so it is set before execute.
			// AppConfig.busy stays true from here until onPostExecute.
			pendingIndex = pendingIndex_;
			AppConfig.busy = true;
			new ExportTask().execute(); //이미지 저장 비동기식 실행
		}

		/**
		 * Picks how to export from R.array.supportAnimation at the target index. Values 0, 1, 3
		 * and 4 call exportPreview with false, 5 calls it with true, and 2 renders one frame to a
		 * WEBP file. Any other value leaves f null, so nothing is shared.
		 */
		public File createExportFile(int pendingIndex_)
		{
			String exportPath;
			String stampName;
			File f = null;
			switch(activity.getResources().getIntArray(R.array.supportAnimation)[pendingIndex_])
			{
							

				case 0:
					f = AnimationExporter.exportPreview(false,previewer,context);
					break;
				case 1:
					f = AnimationExporter.exportPreview(false,previewer,context);
					break;
				case 2://정지 이미지를 WEBP로 저장
					
					stampName="";
					// The path is built by AppConfig.buildFilePath with an empty stamp name.
					exportPath = AppConfig.buildFilePath(false, 1, 2, stampName);
					f = new File(exportPath);
					// startSaving, getNextBitmapForSaving and releaseSaving run in this order:
					// saving is set up at the scaled width and image size from AppConfig, one
					// bitmap is taken and written, and the saving state is released.
					previewer.startSaving(AppConfig.getScaledWidth(), AppConfig.getImageSize());
					BitmapUtils.saveBitmap(previewer.getNextBitmapForSaving(), f.toString(), Bitmap.CompressFormat.WEBP); //저장
					previewer.releaseSaving();
					break;
				case 3:
					f = AnimationExporter.exportPreview(false,previewer,context);
					break;
				case 4:
					f = AnimationExporter.exportPreview(false,previewer,context);
					break;
				case 5:
					f = AnimationExporter.exportPreview(true,previewer,context);
					break;
			}
			return f;
		}

	}
	
	/**
	 * A share button that, after export, hands the file back to the calling activity as the
	 * RESULT_OK data Uri and finishes, instead of sending it to another app. shareIndex picks the
	 * export kind from supportAnimation.
	 */
	public class SendShare extends ShareItemBase
	{
		int shareIndex;
		SendShare(int shareIndex_)
		{
			shareIndex = shareIndex_;
		}
		/**
		 * Runs on ExportTask's background thread once the file exists; the activity closes with
		 * the file Uri as its result.
		 */
		@Override
		public final void shareToPackage(int index)
		{
			try
			{
				Intent returnIntent = new Intent();
				returnIntent.setData(Uri.fromFile(sharedFile));
				activity.setResult(Activity.RESULT_OK,returnIntent);
				activity.finish();
			}
			catch(Exception e)
			{
				
			}
		}

		@Override
		public final void addShareButtons(Context context)
		{
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.controlShareLayout);
			
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()));
			lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()), 0, 0, 0);
			boolean[] iconFlags = new boolean[TextPrinter.effectCount];
			boolean[] overlayFlags = new boolean[BackgroundPrinter.effectCount];
			overlayFlags[6] = true;
			ToggleImageView toggleImage = new ToggleImageView(context,activity.getString(R.string.icSend),0xffffcd52,iconFlags,overlayFlags,FontManager.pickByLocale("Chewy","고양체",""));
			toggleImage.setLayoutParams(lp);
			toggleImage.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					
					// shareIndex is read at click time, after construction has finished; it is
					// assigned only after the base constructor has added this button.
					startExport(shareIndex);
				}
			});
			linearLayout.addView(toggleImage);
		}


		
	}
	
	/**
	 * One share button that exports with supportAnimation entry 2 and sends the file with
	 * ACTION_SEND and no package set, so the system decides which app receives it.
	 */
	public class GenericShareItem extends ShareItemBase
	{
		@Override
		public final void shareToPackage(int index)
		{
			try
			{
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType(activity.getResources().getText(R.string.shareMimeType).toString());
				intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(sharedFile));
				activity.startActivity(intent);
			}
			catch(Exception e)
			{
		
			}
		}
		
		@Override
		public final void addShareButtons(Context context)
		{
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.controlShareLayout); 
			
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()));
			lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()), 0, 0, 0);
			CustomButton button = new CustomButton(context);
			button.setLayoutParams(lp);
	
			button.setBackgroundResource(R.drawable.ic_share);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					startExport(2);
					
				}
			});
			linearLayout.addView(button);
		}
	}

	/**
	 * Keeps MessengerShare's button, which exports with index 0, but returns the file to the
	 * caller as the RESULT_OK data Uri and finishes the activity.
	 */
	public class ReturnResultShare extends MessengerShare
	{
		@Override
		public void shareToPackage(int index)
		{
			Intent returnIntent = new Intent().setData(Uri.fromFile(sharedFile));
			activity.setResult(Activity.RESULT_OK,returnIntent);
			activity.finish();
		}
	}

	/**
	 * A button built from the icon of packageNames[0]. It exports with index 0 and passes the file
	 * to Messenger through the Messenger SDK.
	 */
	public class MessengerShare extends ShareItemBase
	{
		/**
		 * Request code handed to MessengerUtils.shareToMessenger.
		 */
		private final int requestCode = 1;
		
		@Override
		public void shareToPackage(int index)
		{
			String mimeType = activity.getResources().getText(R.string.shareMimeType).toString();
			// The Uri comes from File.toURI, so it is a file: Uri, and it is wrapped with the
			// shared MIME type in ShareToMessengerParams.
			final ShareToMessengerParams data = ShareToMessengerParams.newBuilder(Uri.parse(sharedFile.toURI().toString()), mimeType).build();
			
			// When the signature check for package com.facebook.orca fails, the store page opens
			// and nothing is shared.
			if (!FacebookSignatureValidator.validateSignature(activity, "com.facebook.orca")) {  //페북메신저 설치 확인
			    MessengerUtils.openMessengerInPlayStore(activity);
			} else {
			    // The SDK checks Messenger's protocol version, attaches the app id and opens the
			    // store page when that Messenger cannot take the share.
			    MessengerUtils.shareToMessenger(activity, requestCode, data);
			}
		}
		
		@Override
		public final void addShareButtons(Context context)
		{	
			String packageName = activity.getResources().getStringArray(R.array.packageName)[0];
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.controlShareLayout);
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 59, context.getResources().getDisplayMetrics()));
			lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()), 0, 0, 0);
			try
			{
				// No button is added when that package is not installed.
				Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
				CustomButton button = new CustomButton(context);
				button.setLayoutParams(lp);
				button.setBackground(drawable);
				button.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						startExport(0);
					}
				});
				linearLayout.addView(button);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				
			}
		}

		
	}

	//Text크기 조절
	public final class TextSizePanel
	{
		CheckBox autoSizeCheck,selectAllCheck;
		/**
		 * Text size when the current drag began; the seek bar moves relative to it.
		 */
		int baseProgress;
		TextView sizeLabel;
		
		
		private final int textSizeRequestCode = 23;
		
		TextSizePanel()
		{
			activity.findViewById(R.id.showTextSize).setOnClickListener(new OnClickListener(){
				public void onClick(View v)  
				{
					// Shows the panel, then syncs the checkbox and the size label to the current
					// line.
					showPanel(R.id.showTextSize);
					refresh();
				}
			});
		
			autoSizeCheck = (CheckBox)activity.findViewById(R.id.checkAutoTextSize);
			SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarTextSize);
			selectAllCheck = (CheckBox)activity.findViewById(R.id.checkSelectAllLine);
			sizeLabel = (TextView)activity.findViewById(R.id.labelTextSize);
			
			sizeLabel.setOnClickListener(new OnClickListener(){//폰트 크기를 적는 부분
				public void onClick(View v)
				{
			
					if(previewer!=null) //크기 값을 전달해주어야 함
					{
						if(previewer.getTextPrinter()!=null)
						{
							try
							{
								// The current size is stored in AppConfig.textSize before
								// TextSizeInputActivity starts. The result comes back under
								// textSizeRequestCode (23).
								AppConfig.textSize = previewer.getTextPrinter().getTextSize();
								Intent intent = new Intent(context,TextSizeInputActivity.class);
								activity.startActivityForResult(intent,textSizeRequestCode);
							}
							catch(Exception e)
							{
								
							}
						}
					}
				}
			});
			
			// Checking "all lines" copies the auto-size checkbox to every piece; unchecking it
			// changes nothing.
			selectAllCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{
					if(previewer.getTextPrinter()!=null)
					{
						if(isChecked)
						{
							boolean autoSizeValue = autoSizeCheck.isChecked();
							int length = previewer.getTextPrinter().pieces.length;
							for(int i=0;i<length;++i)
							{
								previewer.getTextPrinter().setPieceAutoSize(i, autoSizeValue);	
							}
							
						}
					}
				}
			});
			// A click listener, not a checked-change one, so setChecked calls from the seek bar
			// and from refresh do not re-run it. With "all lines" every piece gets the value;
			// otherwise setAllAutoSize is called with it. The label then shows the size after the
			// change.
			autoSizeCheck.setOnClickListener(new OnClickListener(){
				public void onClick(View view)
				{
					if(previewer.getTextPrinter()!=null)
					{
						boolean autoSizeValue = autoSizeCheck.isChecked();
						if(selectAllCheck.isChecked())
						{
							int length = previewer.getTextPrinter().pieces.length;
							for(int i=0;i<length;++i)
							{
								previewer.getTextPrinter().setPieceAutoSize(i, autoSizeValue);	
							}
						}
						else
						{
							previewer.getTextPrinter().setAllAutoSize(autoSizeValue);
						}
						previewer.invalidate();
						sizeLabel.setText(String.valueOf(previewer.getTextPrinter().getTextSize()));
					}
				}
			});
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{	
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					if(fromUser)
					{
						// The bar is relative: it rests at 100, and each step from there adds to
						// the size at touch start. With a size of 40, dragging to 130 gives 70,
						// and dragging to 20 gives -40, which is raised to 1.
						int targetValue = (progress-100)+baseProgress;
					
						if(targetValue<=0) targetValue=1;
						
						
						if(previewer.getTextPrinter()!=null)
						{
							// Any manual size turns auto size off, on the checkbox and on the
							// affected pieces.
							autoSizeCheck.setChecked(false);
							if(selectAllCheck.isChecked())
							{
								previewer.setTextSizeToAllLine(targetValue);
								for(int i=0;i<previewer.getTextPrinter().pieces.length;++i)
								{
									previewer.getTextPrinter().setPieceAutoSize(i, false);
								}
							}
							else
							{
								previewer.setTextSize(targetValue);
								previewer.getTextPrinter().setAllAutoSize(false);
							}
							sizeLabel.setText(String.valueOf(targetValue));
						}
					}
				}
				
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					if(previewer.getTextPrinter()!=null)
					{
						// Without a printer, baseProgress keeps its old value, but the drag then
						// applies nothing either.
						baseProgress = previewer.getTextPrinter().getTextSize();
					}
				}	
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// Snaps back to the centre so the next drag starts from the new size.
					seekBar.setProgress(100);
				}
			});
		}
		
		/**
		 * Shows the auto-size state of the current line and the printer's text size. Any
		 * exception, such as one from a currentLine outside pieces, is ignored.
		 */
		public final void refresh()
		{
			try
			{
				if(previewer.getTextPrinter()!=null)
				{
					boolean isAutoSize = previewer.getTextPrinter().pieces[previewer.getTextPrinter().currentLine].autoSize;
					if(isAutoSize!=autoSizeCheck.isChecked())
					{
						autoSizeCheck.setChecked(isAutoSize);
					}
					
					sizeLabel.setText(String.valueOf(previewer.getTextPrinter().getTextSize()));
				}
			}
			catch(Exception e)
			{
				
			}
		}

		
	}
	//애니메이션 선택 창 
	public final class AnimationPanel 
	{
		/**
		 * The same seekBar1 view as SeekBarController's dial; refresh sets its progress to the
		 * animation speed.
		 */
		private SeekBar speedSeekBar;
		TextView[] animationButtons;

		AnimationPanel()
		{
		
			activity.findViewById(R.id.showAnimation).setOnClickListener(new OnClickListener(){
				public void onClick(View v) 
				{
					showPanel(v.getId());
					refresh();
				}
			});
			
			// The buttons form a row of consecutive ids from aniButtonBlink, and each tag number
			// is an effect index.
			animationButtons = new TextView[countTaggedButtons(R.id.aniButtonBlink)];
			speedSeekBar = (SeekBar)activity.findViewById(R.id.seekBar1);
			
			for(int i=0;i<animationButtons.length;++i)				//버튼 id는 R.id.aniButtonBlink부터 1씩 더해진다.
			{
				animationButtons[i] = (TextView)activity.findViewById(R.id.aniButtonBlink + i);
				animationButtons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View v)
					{
						int f = parseTagNumber(v.getTag().toString());
						TextView button = (TextView)activity.findViewById(v.getId());
						for(int i=0;i<animationButtons.length;++i)
						{
							animationButtons[i].setBackgroundResource(R.drawable.background_unpressed);
						}
						
						// All buttons are cleared first, so when setEffect returns false none
						// stays highlighted.
						if(previewer.setEffect(f,false))
						{
							button.setBackgroundResource(R.drawable.background_pressed);
						}
					}
				});
			}
		}
		
		/**
		 * Marks the button whose tag number equals previewer.getAniEffect(); if none matches, all
		 * stay unpressed.
		 */
		public final void refresh()
		{
			
			speedSeekBar.setProgress(previewer.getAnimationSpeed());		
			int currentEffect = previewer.getAniEffect();
			for(int i=0;i<animationButtons.length;++i)
			{
				if(currentEffect==parseTagNumber(animationButtons[i].getTag().toString()))
				{
					animationButtons[i].setBackgroundResource(R.drawable.background_pressed);
				}
				else
				{
					animationButtons[i].setBackgroundResource(R.drawable.background_unpressed);
				}
			}
			
		}
		
		
	}
	//수직 정렬
	public final class TextAlignVerticalPanel  
	{
		/**
		 * Sized when the panel is constructed, from the tagged row starting at
		 * textAlignVerticalButtonTop.
		 */
		private StrokeTextView[] buttons = new StrokeTextView[countTaggedButtons(R.id.textAlignVerticalButtonTop)];

		TextAlignVerticalPanel()
		{
			for(int i=0;i<buttons.length;++i)
			{
				buttons[i] = (StrokeTextView)activity.findViewById(R.id.textAlignVerticalButtonTop + i);
				buttons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						int targetIndex = parseTagNumber(view.getTag().toString());
						previewer.setTextAlignVertical(targetIndex);
						refresh();
					}
				});
			}
		}
		
		/**
		 * Turns the button whose tag number equals the current vertical alignment green and the
		 * others white.
		 */
		public final void refresh()
		{
			int targetIndex = previewer.getTextAlignVertical();
			for(int i=0;i<buttons.length;++i)
			{
				StrokeTextView button = (StrokeTextView)activity.findViewById(buttons[i].getId());
				if(parseTagNumber(button.getTag().toString())==targetIndex)
				{
					button.setTextColor(Color.GREEN);
				}
				else
				{
					button.setTextColor(Color.WHITE);
				}
			}
		}

	}
	//수평 정렬
	public final class TextAlignHorizontalPanel
	{
		/**
		 * Sized when the panel is constructed, from the tagged row starting at
		 * textAlignHorizontalButtonLeft.
		 */
		private StrokeTextView[] buttons = new StrokeTextView[countTaggedButtons(R.id.textAlignHorizontalButtonLeft)];
		
		TextAlignHorizontalPanel()
		{
			for(int i=0;i<buttons.length;++i)
			{
				buttons[i] = (StrokeTextView)activity.findViewById(R.id.textAlignHorizontalButtonLeft + i);
				buttons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						int targetIndex = parseTagNumber(view.getTag().toString());
						previewer.setTextAlignHorizontal(targetIndex);
						refresh();
					}
				});
			}
		}
		
		/**
		 * Turns the button whose tag number equals the current horizontal alignment green and the
		 * others white.
		 */
		public final void refresh()
		{
			int targetIndex = previewer.getTextAlignHorizontal();
			for(int i=0;i<buttons.length;++i)
			{
				StrokeTextView button = (StrokeTextView)activity.findViewById(buttons[i].getId());
				if(parseTagNumber(button.getTag().toString())==targetIndex)
				{
					button.setTextColor(Color.GREEN);
				}
				else
				{
					button.setTextColor(Color.WHITE);
				}
			}
		}

		
	}
	//BgFx배경 효과
	public final class BgFxPanel  
	{
		/**
		 * Sized from the row starting at bgFxButtonStar; each tag number indexes the array from
		 * previewer.getBgFxSettings().
		 */
		private BgFxButton[] buttons = new BgFxButton[countTaggedButtons(R.id.bgFxButtonStar)];
		
		BgFxPanel()
		{
			for(int i=0;i<buttons.length;++i)
			{
				buttons[i] = (BgFxButton)activity.findViewById(R.id.bgFxButtonStar + i);
				buttons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						// setBgFx gets the index; refresh then reads the flags back to show the
						// result.
						int targetIndex = parseTagNumber(view.getTag().toString());
						previewer.setBgFx(targetIndex); //preview와 setBgFx연결
						refresh();
					}
				});				
			}
		}
		
		/**
		 * Copies each flag into its button's showOverlay and redraws only the buttons whose state
		 * changed.
		 */
		public final void refresh()
		{
			boolean[] settings = previewer.getBgFxSettings(); //setBgFx 불러옴
			for(int i=0;i<buttons.length;++i) //bgfxbutton개수만큼 반복
			{
				BgFxButton button = buttons[i];
				boolean flag = settings[parseTagNumber(buttons[i].getTag().toString())];
				
				if(button.showOverlay!=flag) //bgfx버튼 showOverlay와 불러온 bgfx의 설정이 다를시
				{
					button.showOverlay = flag;
					button.invalidate();// 다시 그려줌
				}
			
			}
		}
	} 
	
	public final class TextFxPanel
	{
		private StrokeTextView[] buttons;
		
		TextFxPanel()
		{
			//효과
			activity.findViewById(R.id.showFx).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					showPanel(v.getId());
					refresh();
				}
			});
			
			buttons = new StrokeTextView[countTaggedButtons(R.id.strokeTextViewMassy)];
			for(int i=0;i<buttons.length;++i)
			{
				buttons[i]= (StrokeTextView)activity.findViewById(R.id.strokeTextViewMassy + i);
				buttons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View v)
					{
						int f = parseTagNumber(v.getTag().toString()); 
						// Tag 22 is not passed to setTextFx; clicking it only refreshes the
						// highlights.
						if(f!=22)
						{
							previewer.setTextFx(f);
						}
						refresh();
					}					
				});
			}			
		}
		
		/**
		 * Each button starts white and turns green when the flag at its tag number is set, so
		 * several can be green at once.
		 */
		public final void refresh()
		{
			boolean[] settings = previewer.getTextFxSettings();
			for(int i=0;i<buttons.length;++i)
			{
				StrokeTextView button = (StrokeTextView)activity.findViewById(buttons[i].getId());
				button.setTextColor(Color.WHITE);
				if(settings[parseTagNumber(button.getTag().toString())])
				{
					button.setTextColor(Color.GREEN);
				}
			}			
		}	
	}
	//글꼴窓フラグメント
	public final class FontPanel
	{
		/**
		 * One button per non-null typeface, in FontManager order, so an index here can differ from
		 * the index in fontList.
		 */
		TextView[] fontButtons;
		
		FontPanel() 
		{
			//폰트
			activity.findViewById(R.id.showFont).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					showPanel(v.getId());
					highlightSelectedFont();
				}
			});
			
			LinearLayout layout = (LinearLayout)activity.findViewById(R.id.layoutFontButton);
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, paddingPx(), 0);
			
			// Counts first so the array holds only non-null typefaces: typefaces {A, null, B} give
			// two buttons, for A and B.
			int cnt=0;
			for(int i=0;i<FontManager.fontList.typefaces.length;++i)
			{
				if(FontManager.fontList.typefaces[i]!=null) 
				{
					cnt++; //cnt: 폰트의 개수
				}
			}
			
			fontButtons = new TextView[cnt]; //cnt 저장을 위해 fontButtons 할당
			
			int k=0;
			for(int i=0;i<FontManager.fontList.typefaces.length;++i)
			{
				if(FontManager.fontList.typefaces[i]!=null) 
				{
					fontButtons[k] = new TextView(context);
					fontButtons[k].setLayoutParams(lp);
					fontButtons[k].setBackgroundResource(R.drawable.background_unpressed); 
					fontButtons[k].setTextColor(Color.BLACK);
					fontButtons[k].setTypeface(FontManager.fontList.typefaces[i]);
					// The tag holds the font name that setTypeface receives on click.
					fontButtons[k].setTag(FontManager.fontList.names[i]); //글꼴버튼에서 이름을 대입
					fontButtons[k].setGravity(Gravity.CENTER);
					fontButtons[k].setPadding(paddingPx(), 0, paddingPx(), 0);
					fontButtons[k].setTextSize(20);
					fontButtons[k].setOnClickListener(new OnClickListener()
					{
						public void onClick(View view) //글꼴 버튼지 클릭됐을 경우 
						{
							try
							{
						
								previewer.setTypeface(view.getTag().toString());//폰트 이름을 문자열로 설정
								for(int i=0;i<fontButtons.length;++i)
								{
									fontButtons[i].setBackgroundResource(R.drawable.background_unpressed);
								}
								view.setBackgroundResource(R.drawable.background_pressed);
							}
							catch(Exception e)
							{
						
							}
						}
					});
					layout.addView(fontButtons[k]);
					k++; //fontButtons 저장용 변수 
				}
			}
			// Needs at least one typeface, since button 0 is marked pressed right away.
			fontButtons[0].setBackgroundResource(R.drawable.background_pressed); //첫 번째 폰트버튼을 눌렸다 표시
			refreshFontExamples();
		}
		
		private int paddingPx()
		{
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
		}
		
		/**
		 * Button 0 always shows FontManager's first name. The others show their own name when
		 * AppConfig.showFontName is set, and the fontExample sample text otherwise. Exceptions are
		 * ignored.
		 */
		public final void refreshFontExamples()
		{
			try
			{
				fontButtons[0].setText(FontManager.fontList.names[0]); //폰트의 첫 버튼의 이름을 붙임
				for(int i=1;i<fontButtons.length;++i)
				{
					if(AppConfig.showFontName)
					{
						fontButtons[i].setText(fontButtons[i].getTag().toString()); //i번 째 글꼴버튼에 글꼴이름 설정
					}
					else
					{
						fontButtons[i].setText(activity.getResources().getText(R.string.fontExample)); //i번 째 글꼴버튼에 글꼴예시 설정
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		/**
		 * Clears every button, then marks the first one whose typeface equals the previewer's.
		 * With no match all stay unpressed, and a null typeface leaves the row unchanged.
		 */
		public final void highlightSelectedFont()
		{
			try
			{
				Typeface typeface = previewer.getTypeface();
				if(typeface!=null) //typeface정의되어있으면 
				{
					try
					{
						for(int i=0;i<fontButtons.length;++i)
						{
							fontButtons[i].setBackgroundResource(R.drawable.background_unpressed); //폰트 배열 버튼전부 눌리지않았다
						}
					}
					catch(Exception e)
					{
						
					}
					for(int i=0;i<fontButtons.length;++i)
					{
						if(fontButtons[i].getTypeface().equals(typeface))
						{
							fontButtons[i].setBackgroundResource(R.drawable.background_pressed); //글꼴 버튼중에 지정한 typeface를 가진 버튼눌려있다
							return;
						}
					}				
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}
	//text색 지정
	public final class TextColorPanel
	{
		/**
		 * colorButtons take their colour from their own text colour; textFxButtons are pattern
		 * buttons whose tag numbers are text effect indexes.
		 */
		private StrokeTextView[] colorButtons, textFxButtons;
		
		TextColorPanel()
		{
			//PRINTER부분에서 TEXTCOLOR버튼 클릭
			activity.findViewById(R.id.showTextColor).setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					showPanel(v.getId());
					refreshColorButtons(); //페인트 버튼갱신
					refreshFxButtons();//패턴버튼 갱신
				}
			});
			//색을 지정하는 버튼들
			colorButtons = new StrokeTextView[countTaggedButtons(R.id.textColorButtonSnow)];
			activity.findViewById(R.id.textColorButtonPalette).setOnClickListener(new OnClickListener(){ //팔레트 버튼
					
				public void onClick(View v) 
				{
					// The dialog opens at the current text colour, and each change in it is
					// applied straight away.
					int old = previewer.getTextColor();
					new ColorPickerDialog(context,old,new ColorPickerDialog.OnColorChangedListener(){

						public void onColorChanged(int color) //선택한 색 바뀜
						{
							previewer.setTextColor(color);
						}
					}).show();
				}
			});
			
			for(int i=0;i<colorButtons.length;++i)
			{
				colorButtons[i] = (StrokeTextView)activity.findViewById(R.id.textColorButtonSnow + i);
				colorButtons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view) //각 폰트색 버튼들을 눌렀을 경우
					{
						StrokeTextView button = (StrokeTextView)activity.findViewById(view.getId());
						// The colour applied is the button's own default text colour, so the
						// layout decides each button's colour.
						previewer.setTextColor(button.getTextColors().getDefaultColor()); 
						// Colour highlights are refreshed before pattern highlights, so an active
						// pattern clears them again in refreshFxButtons.
						refreshColorButtons();
						refreshFxButtons();//패턴버튼갱신
					}
				});	
			}
			
			//패턴들
			textFxButtons = new StrokeTextView[countTaggedButtons(R.id.textColorButtonMango)];
			for(int i=0;i<textFxButtons.length;++i)
			{
				LinearGradient lg;
				
				textFxButtons[i] = (StrokeTextView)activity.findViewById(R.id.textColorButtonMango + i);
				// Each pattern button's paint gets a shader that previews its effect. Tags 0, 32
				// and 33 share a horizontal gradient from TextPrinter.gradientColorsA, 9 and 34
				// share gradientColorsB, 15 uses gradientColorsC, 2 and 8 get vertical gradients,
				// 20 gets the ring shader, and other tags keep plain paint.
				switch(parseTagNumber(textFxButtons[i].getTag().toString()))  //각 패턴의 태그번호 해석
				{
					case 0:
					case 32:
					case 33:
					float[] positions1h = {0,0.14f,0.28f, 0.42f,0.56f,0.7f,0.85f};
					// Gradients span 200 pixels and repeat, so the pattern tiles across wider
					// text.
					lg = new LinearGradient(0,0,200,0, TextPrinter.gradientColorsA, positions1h, Shader.TileMode.REPEAT);
					textFxButtons[i].getPaint().setShader(lg); //패턴 지정
					break;
					case 2:
					int[] colors1v = {0xff9c6c30,0xffce9c49,0xfff7c76f,0xfff6de80,0xfffbe89c};
					float[] positions2v = {0,0.25f,0.5f, 0.75f,0.9f};      
					lg = new LinearGradient(0,0,0,200, colors1v, positions2v, Shader.TileMode.REPEAT);
					textFxButtons[i].getPaint().setShader(lg); //패턴 지정
					break;
					case 8:
					int[] colors2v = {0xffe5e5e5,0xffd1d1d1,0xffffffff,0xffffffff,0xffd1d1d1,0xffe5e5e5};
					float[] positions3v = {0,0.2f,0.4f, 0.5f,0.6f,0.8f};      
					lg = new LinearGradient(0,0,0,200, colors2v, positions3v, Shader.TileMode.REPEAT);
					textFxButtons[i].getPaint().setShader(lg); //패턴 지정
					break;
					case 9:
					case 34:
					float[] positions2h = {0,0.2f,0.4f, 0.6f,0.8f,1.0f};
					lg = new LinearGradient(0,0,200,0, TextPrinter.gradientColorsB, positions2h, Shader.TileMode.REPEAT);
					textFxButtons[i].getPaint().setShader(lg); //패턴 지정
					break;
					case 15:
					float[] positions3h = {0.2f,0.5f, 0.8f};
					lg = new LinearGradient(0,0,200,0, TextPrinter.gradientColorsC, positions3h, Shader.TileMode.REPEAT);
					textFxButtons[i].getPaint().setShader(lg); //패턴 지정
					break;
					case 20:
					textFxButtons[i].getPaint().setShader(BitmapUtils.ringShader); 
					break;
				}
				
				textFxButtons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						int type = parseTagNumber(view.getTag().toString());
						previewer.setTextFx(type);
						refreshFxButtons();
					
					}
				});
			}
			
		}
		
		/**
		 * Marks the colour button whose colour equals the current text colour exactly, alpha
		 * included; the others are unpressed.
		 */
		public final void refreshColorButtons()
		{
			int textColor = previewer.getTextColor();
			for(int i=0;i<colorButtons.length;++i)
			{
				if(colorButtons[i].getTextColors().getDefaultColor()==textColor)
				{
					colorButtons[i].setBackgroundResource(R.drawable.background_pressed);
				}
				else
				{
					colorButtons[i].setBackgroundResource(R.drawable.background_unpressed);
				}
			}
		}
		
		/**
		 * Unpresses each pattern button and presses those whose effect flag is set. While any
		 * pattern is on, all colour buttons are unpressed too, so a pattern replaces the colour
		 * highlight. A null settings array leaves everything as it is.
		 */
		public final void refreshFxButtons()
		{
			boolean[] settings = previewer.getTextFxSettings();		
			if(settings!=null)
			{
				for(int i=0;i<textFxButtons.length;++i)
				{
					StrokeTextView textView = (StrokeTextView)activity.findViewById(textFxButtons[i].getId());
					textView.setBackground(activity.getResources().getDrawable(R.drawable.background_unpressed));
					if(settings[parseTagNumber(textView.getTag().toString())])
					{
						for(int j=0;j<colorButtons.length;++j)
						{
							StrokeTextView view = (StrokeTextView)activity.findViewById(colorButtons[j].getId());
							view.setBackgroundResource(R.drawable.background_unpressed);
						}

						textView.setBackground(activity.getResources().getDrawable(R.drawable.background_pressed));
					}
				}			
			}
		}
		
	}
	
	/**
	 * A stroke colour row with a palette button; refresh presses the button matching the
	 * previewer's stroke colour.
	 */
	public final class StrokeColorPanel
	{
		
		private StrokeTextView[] buttons;
		
		StrokeColorPanel() 
		{
			//테두리 버튼
			activity.findViewById(R.id.showStrokeColor).setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					showPanel(v.getId());
					refresh();
				}
			});
			
			//테두리 버튼안의 팔레트 버튼
			activity.findViewById(R.id.strokeColorButtonPalette).setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					// The dialog opens at the current stroke colour, and each change is applied
					// straight away.
					new ColorPickerDialog(context,editor().previewer.getStrokeColor(),new ColorPickerDialog.OnColorChangedListener()
					{
						public void onColorChanged(int color)
						{
							previewer.setStrokeColor(color);
						}
					}).show();
				}
			});
			
			//테두리 색 패턴 버튼
			buttons = new StrokeTextView[countTaggedButtons(R.id.strokeColorButtonSnow)];
			for(int i=0;i<buttons.length;++i)
			{
				buttons[i] = (StrokeTextView)activity.findViewById(R.id.strokeColorButtonSnow + i);
				buttons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						StrokeTextView button = (StrokeTextView)activity.findViewById(view.getId());
						editor().previewer.setStrokeColor(button.getTextColors().getDefaultColor());
						refresh();
					}
					
				});
			}
			
			
		}
		
		public final void refresh()
		{
			int strokeColor = editor().previewer.getStrokeColor();
			
			for(int i=0;i<buttons.length;++i)
			{
				if(buttons[i].getTextColors().getDefaultColor()==strokeColor)
				{
					buttons[i].setBackgroundResource(R.drawable.background_pressed);
				}
				else
				{
					buttons[i].setBackgroundResource(R.drawable.background_unpressed);
				}
			}
		}

		final EditorController editor()
		{
			return EditorController.this;
		}

		
	}
	
	public final class BackgroundPanel
	{
		private TextView[] colorButtons;
		
		BackgroundPanel()
		{
			//배경窓フラグメント
			activity.findViewById(R.id.showBackground).setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					showPanel(v.getId());
				}
			});
		
			activity.findViewById(R.id.backColorButtonPalette).setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					// Unlike the text colour palette, this dialog always opens at white rather
					// than at the current background.
					new ColorPickerDialog(context, Color.WHITE, new ColorPickerDialog.OnColorChangedListener()
					{
						public void onColorChanged(int color)
						{
							previewer.setBackgroundColor(color);
						}
					}).show();
				}
			});
				
			colorButtons = new TextView[countTaggedButtons(R.id.backgroundButtonKaKao)];
				
			activity.findViewById(R.id.backgroundButtonTransparent).setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					// Only the background alpha is set here, to 0.
					previewer.setBackgroundAlpha(0);  
				}
			});
			
			for(int i=0;i<colorButtons.length;++i)
			{
				colorButtons[i] = (TextView)activity.findViewById(R.id.backgroundButtonKaKao + i);
				colorButtons[i].setOnClickListener(new OnClickListener(){
					public void onClick(View view)
					{
						TextView textView = (TextView)activity.findViewById(view.getId());
						previewer.setBackgroundColor(textView.getTextColors().getDefaultColor());
					}
						
				});
			}
			
			final TextView imageRatioButton = (TextView)activity.findViewById(R.id.imageRatioButton);											
			// With no previewer, the ratio button is hidden and gets no listener.
			if(previewer==null)																		
			{
				imageRatioButton.setVisibility(View.GONE);
			}
			else 
			{
				imageRatioButton.setText(ratioTitle(AppConfig.imageRatio));
				imageRatioButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v)
					{
						// Steps AppConfig.imageRatio through a fixed cycle: 11, 43, 169, 1610, 34,
						// 916, 1016 and back to 11. A value outside the cycle is left unchanged,
						// though the title and layout are still refreshed.
						switch(AppConfig.imageRatio)
						{
							case 11:
							AppConfig.imageRatio=43;
							break;
							case 43:
							AppConfig.imageRatio=169;
							break;
							case 169:
							AppConfig.imageRatio=1610;
							break;
							case 1610:
							AppConfig.imageRatio=34;
							break;
							case 34:
							AppConfig.imageRatio=916;
							break;
							case 916:
							AppConfig.imageRatio=1016;
							break;
							case 1016:
							AppConfig.imageRatio=11;
							break;
						}
						
						imageRatioButton.setText(ratioTitle(AppConfig.imageRatio));
						// The preview is told to update its layout after the ratio changes.
						previewer.updateLayout();
					}
				});
			}
		}
		
		/**
		 * Maps each ratio code to its title in imageRatio_list_titles: 11 to 0, 43 to 1, 169 to 2,
		 * 1610 to 3, 34 to 4, 916 to 5 and 1016 to 6. Unknown codes fall back to title 0.
		 */
		final String ratioTitle(int ratio)
		{
	
			switch(ratio)
			{
				case 43: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[1];
				case 169: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[2];
				case 1610: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[3];
				case 11: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[0];
				case 1016: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[6];
				case 34: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[4];
				case 916: return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[5];
			}
			return activity.getResources().getStringArray(R.array.imageRatio_list_titles)[0];
		}
		
		final EditorController editor()
		{
			return EditorController.this;
		}
		
	}
	public final void showPanel(int id) //볼 패널을 파라미터로 가져와서 보임
	{
		
		// Re-selecting the open tab does nothing. Otherwise the open panel's views are hidden, the
		// tabs are recoloured, currentPanel is updated and the new panel's views are shown.
		if(id!=currentPanel)
		{
			// Several panels share controlSeekBar, so moving between two of them hides it and
			// shows it again, which lets the seek bar reload for the new panel.
			switch(currentPanel)
			{
				case R.id.showShare:
				activity.findViewById(R.id.controlShare).setVisibility(View.GONE);
				break;
			
				case R.id.showPreset:
				activity.findViewById(R.id.controlPreset).setVisibility(View.GONE);
				break;
				
				case R.id.showFont:
				activity.findViewById(R.id.controlFont).setVisibility(View.GONE);
				activity.findViewById(R.id.controlTextAlign).setVisibility(View.GONE);
				break;
				
				case R.id.showTextSize:
				activity.findViewById(R.id.controlTextSize).setVisibility(View.GONE);
				break;

				case R.id.showTextColor:
				activity.findViewById(R.id.controlTextColor).setVisibility(View.GONE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.GONE);
				break;
				
				case R.id.showStrokeColor:
				activity.findViewById(R.id.controlStrokeColor).setVisibility(View.GONE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.GONE);
				break;
				
				case R.id.showBackground:
				activity.findViewById(R.id.controlBackground).setVisibility(View.GONE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.GONE);
				break;
				
				case R.id.showFx:
				activity.findViewById(R.id.controlFx).setVisibility(View.GONE);
				activity.findViewById(R.id.controlBgFx).setVisibility(View.GONE);
				break;
				
				case R.id.showAnimation:
				activity.findViewById(R.id.controlAnimation).setVisibility(View.GONE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.GONE);
				break;

				case R.id.showSpeed:
				activity.findViewById(R.id.controlSpeed).setVisibility(View.GONE);
				break;
				
			
				case R.id.showCropVideo:
				activity.findViewById(R.id.controlCropForVideo).setVisibility(View.GONE);
				break;
				
				case R.id.showTextDuration:
				activity.findViewById(R.id.controlCropForTextTime).setVisibility(View.GONE);
				break;
				
				case R.id.showCropPhoto:
				activity.findViewById(R.id.controlCropPhoto).setVisibility(View.GONE);
				// Leaving the photo crop panel tells the previewer its settings changed.
				previewer.onSettingsChanged();
				break;
				


			} 
			

			// The tab being left gets its normal colour, with the share tab keeping a colour of
			// its own, and the new tab turns black.
			if(currentPanel==R.id.showShare)
			{
				activity.findViewById(currentPanel).setBackgroundColor(0xff13b0a5);
			}
			else
			{
				activity.findViewById(currentPanel).setBackgroundColor(0xffa5cdc1);
			}
			
			activity.findViewById(id).setBackgroundColor(Color.BLACK);
			
			// Updated before the new views are shown, so code that reacts to their visibility,
			// such as the seek bar reload that reads currentPanel, sees the new panel.
			currentPanel = id;
		
			switch(id)  
			{
				case R.id.showShare:
				activity.findViewById(R.id.controlShare).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showPreset:
				activity.findViewById(R.id.controlPreset).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showFont:
				activity.findViewById(R.id.controlFont).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.controlTextAlign).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showTextSize:
				activity.findViewById(R.id.controlTextSize).setVisibility(View.VISIBLE);
				break;

				case R.id.showTextColor:
				activity.findViewById(R.id.controlTextColor).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showStrokeColor:
				activity.findViewById(R.id.controlStrokeColor).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showBackground: //배경버튼 누름
				// In image mode the ratio button is hidden whenever the background panel opens.
				if(imageMode)
				{
					
					if(activity.findViewById(R.id.imageRatioButton).getVisibility()!=View.GONE)
					{
						activity.findViewById(R.id.imageRatioButton).setVisibility(View.GONE);
					}
				
				}
					
				activity.findViewById(R.id.controlBackground).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showFx:
				activity.findViewById(R.id.controlFx).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.controlBgFx).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showAnimation:
				activity.findViewById(R.id.controlAnimation).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.controlSeekBar).setVisibility(View.VISIBLE);
				break;

				case R.id.showSpeed:
				activity.findViewById(R.id.controlSpeed).setVisibility(View.VISIBLE);
				break;
					
				case R.id.showCropVideo:
				activity.findViewById(R.id.controlCropForVideo).setVisibility(View.VISIBLE);
				break;
				
				case R.id.showTextDuration:
				activity.findViewById(R.id.controlCropForTextTime).setVisibility(View.VISIBLE);
				break;
					
				case R.id.showCropPhoto:
				activity.findViewById(R.id.controlCropPhoto).setVisibility(View.VISIBLE);
				break;

				
			}
		}
	}

}
