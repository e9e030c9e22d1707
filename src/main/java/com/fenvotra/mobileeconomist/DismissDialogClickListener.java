/*
 * Closes a dialog when one of its views is clicked, first playing the shared click sound if sound
 * is enabled and a sound is loaded.
 */
package com.fenvotra.mobileeconomist;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener
{
	final MobileEconomist economist;

	private final Dialog dialog;

	DismissDialogClickListener(MobileEconomist economist, Dialog dialog)
	{
		super();
		
		this.economist = economist;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		if (this.economist.soundEnabled && this.economist.clickSound != null)
			this.economist.clickSound.start();

		this.dialog.cancel();
	}
}
