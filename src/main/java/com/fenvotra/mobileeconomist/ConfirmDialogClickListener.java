package com.fenvotra.mobileeconomist;

import android.app.Dialog;
import android.view.View;

class ConfirmDialogClickListener implements View.OnClickListener
{
	final MobileEconomist economist;

	private final Dialog dialog;
	private final int index;

	ConfirmDialogClickListener(MobileEconomist economist, int index, Dialog dialog)
	{
		super();
		
		this.economist = economist;
		this.index = index;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		if (this.economist.soundEnabled && this.economist.clickSound != null)
			this.economist.clickSound.start();

		// Passes index on before the dialog is cancelled; the sound plays only when enabled and
		// present.
		this.economist.reloadCategories(this.index);

		this.dialog.cancel();
	}
}
