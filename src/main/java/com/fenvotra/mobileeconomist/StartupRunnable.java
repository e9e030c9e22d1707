package com.fenvotra.mobileeconomist;

import android.media.MediaPlayer;
import android.os.Vibrator;

class StartupRunnable implements Runnable {
	final MobileEconomist economist;

	StartupRunnable(MobileEconomist economist) {
		this.economist = economist;
	}

	/**
	 * Any exception ends the remaining steps silently, so started is set only when every earlier
	 * step succeeded.
	 */
	public void run() {
		try {
			economist.migrateLegacyData(economist.vv100(4));
			economist.clickSound = MediaPlayer.create(economist.getApplicationContext(), R.raw.click);
			economist.vibrator = (Vibrator) economist.getSystemService("vibrator");
			// The main layout must be set before addFooter and showPage, which work on its
			// views.
			economist.setContentView(R.layout.main);
			economist.addFooter();
			economist.loadData();
			economist.showPage("main_menu", "", false);
			economist.started = true;
		} catch (Exception e) {
		};		
	}
}
