package com.fenvotra.mobileeconomist;

import android.app.Dialog;
import android.view.View;

class ConfirmDialogClickListener implements View.OnClickListener
{
	final MobileEconomist economist;

	private final Dialog dialog;
	private final int dialogId;

	ConfirmDialogClickListener(MobileEconomist economist, int dialogId, Dialog dialog)
	{
		super();
		
		this.economist = economist;
		this.dialogId = dialogId;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		if (this.economist.soundEnabled && this.economist.clickSound != null)
			this.economist.clickSound.start();

		// Passes dialogId on before the dialog is cancelled; the sound plays only when enabled and
		// present.
		this.economist.runConfirmedAction(this.dialogId);

		this.dialog.cancel();
	}
}
