/*
 * Shows a ColorWheelView seeded with a starting colour inside an alert dialog with OK and Cancel
 * buttons. OK reads the wheel's current colour and passes it to the listener given at
 * construction, while Cancel only dismisses, so the listener hears nothing.
 */
package com.selrovo.cutext.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

public final class ColorPickerDialog extends AlertDialog
{
	public interface OnColorChangedListener
	{
		void onColorChanged(int color);
	}
	
	private ColorWheelView colorWheel;
	private final OnColorChangedListener listener;
	
	public ColorPickerDialog(Context context, int initialColor, OnColorChangedListener listener)
	{
		super(context);
		this.listener = listener;
		final RelativeLayout layout = new RelativeLayout(context);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.colorWheel = new ColorWheelView(context);
		this.colorWheel.setColor(initialColor);
		layout.addView(colorWheel, params);
		// clickListener is a field initializer, which Java runs right after super(context) and
		// before the rest of this body, so it is already set when the buttons are registered.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
		setView(layout);
	}
	
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				// OK reports whatever the wheel holds at click time, including any touches made
				// since the dialog opened.
				final int color = ColorPickerDialog.this.colorWheel.getColor();
				ColorPickerDialog.this.listener.onColorChanged(color);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};
	
}
