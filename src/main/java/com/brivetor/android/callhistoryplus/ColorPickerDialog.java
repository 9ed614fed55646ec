/*
 * Dialog showing a ColorPickerView2 that starts at the given color. Confirming a color goes
 * through ColorPickerDialogListener, which passes the color to the caller's IndexListener as the
 * index and then dismisses the dialog.
 */
package com.brivetor.android.callhistoryplus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Provides a dialog box that allows the user to pick a color.
 * 
 */
public final class ColorPickerDialog extends Dialog {
	private int color;
	/**
	 * Read by ColorPickerDialogListener to forward the picked color.
	 */
	IndexListener listener;

	public ColorPickerDialog(Context context, IndexListener listener, int color) {
		super(context);

		this.listener = listener;
		this.color = color;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ColorPickerDialogListener pickerListener = new ColorPickerDialogListener(this);
		ColorPickerView2 view = new ColorPickerView2(getContext(), pickerListener, color);
		setContentView(view);
		setTitle("Pick a Color");
	}
}
