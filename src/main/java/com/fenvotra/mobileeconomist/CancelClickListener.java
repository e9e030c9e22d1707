/*
 * Closes a dialog on click, first playing the shared click sound when sound is enabled and the
 * player was created.
 */
package com.fenvotra.mobileeconomist;

import android.app.Dialog;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final MobileEconomist economist;
	private final Dialog dialog;

	CancelClickListener(MobileEconomist economist, Dialog dialog) {
		this.economist = economist;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		if (economist.soundEnabled && economist.clickSound != null)
			economist.clickSound.start();
		dialog.cancel();
	}
}
