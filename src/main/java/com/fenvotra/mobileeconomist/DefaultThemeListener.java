/*
 * Applies the default theme from a dialog button, the same way as the black theme listener but
 * storing "Default" under the "Theme" preference, then rebuilds the main screen and closes the
 * dialog.
 */
package com.fenvotra.mobileeconomist;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class DefaultThemeListener implements android.view.View.OnClickListener {
	final MobileEconomist economist;
	private final Context context;
	private final Dialog dialog;

	DefaultThemeListener(MobileEconomist economist, Context context, Dialog dialog) {
		this.economist = economist;
		this.context = context;
		this.dialog = dialog;
	}

	public void onClick(View view) {
		if (economist.soundEnabled && economist.clickSound != null)
			economist.clickSound.start();

		context.setTheme(R.style.DefaultStyle);
		economist.loadThemeColors();

		SharedPreferences.Editor prefEditor = economist.preferences.edit();
		prefEditor.putString("Theme", "Default");
		// commit writes synchronously, so the choice is saved before the layout is rebuilt.
		prefEditor.commit();																	

		// setContentView must come after setTheme so the freshly inflated views use the new style.
		economist.setContentView(R.layout.main);
		economist.addFooter();
		economist.updateFooter(economist.accountIndex);
		economist.showPageAgain(0);
		dialog.cancel();
	}

}
