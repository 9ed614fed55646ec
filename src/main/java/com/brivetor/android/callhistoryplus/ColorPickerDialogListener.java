/*
 * Forwards the picked color to the dialog's own listener first, then dismisses the dialog.
 */
package com.brivetor.android.callhistoryplus;

final class ColorPickerDialogListener implements IndexListener {
	private ColorPickerDialog dialog;

	ColorPickerDialogListener(ColorPickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onIndexSelected(int index) {
		dialog.listener.onIndexSelected(index);
		dialog.dismiss();
	}
}
