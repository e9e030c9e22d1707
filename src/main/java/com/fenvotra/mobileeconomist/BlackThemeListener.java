/*
 * Applies the black theme from a dialog button: it plays the click sound if enabled, stores the
 * choice in preferences, rebuilds the main screen and closes the dialog.
 */
package com.fenvotra.mobileeconomist;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class BlackThemeListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialog;
	final MobileEconomist economist;

	BlackThemeListener(MobileEconomist economist, Context context, Dialog dialog) {
		this.economist = economist;
		this.context = context;
		this.dialog = dialog;
	}

	public void onClick(View view) {
		if (economist.soundEnabled && economist.clickSound != null)
			economist.clickSound.start();
		context.setTheme(R.style.BlackStyle);
		economist.loadThemeColors();

		SharedPreferences.Editor prefEditor = economist.preferences.edit();
		prefEditor.putString("Theme", "Black");
		prefEditor.commit();					

		// Re-inflating the main layout after setTheme lets the new style reach the views, and the
		// footer and page are rebuilt because they belonged to the old layout.
		economist.setContentView(R.layout.main);
		economist.addFooter();
		economist.updateFooter(economist.accountIndex);
		economist.showPageAgain(0);
		dialog.cancel();
	}

}
