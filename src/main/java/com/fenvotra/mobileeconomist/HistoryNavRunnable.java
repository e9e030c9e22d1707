/*
 * Repeats a history page step every 100 ms by passing the activity's pendingAction to
 * navigateHistory and re-posting itself.
 */
package com.fenvotra.mobileeconomist;

import android.os.SystemClock;

class HistoryNavRunnable implements Runnable
{
	final MobileEconomist economist;

	HistoryNavRunnable(MobileEconomist economist)
	{
		super();
		
		this.economist = economist;	
	}
	
	@Override
	public void run()
	{
		// pendingAction is read afresh on every tick.
		this.economist.navigateHistory(this.economist.pendingAction);

		// Reposts itself unconditionally, so it repeats until removed from the uiHandler queue.
		this.economist.uiHandler.postAtTime(this, SystemClock.uptimeMillis() + 100L); // After every 100 milliseconds
	}
}
