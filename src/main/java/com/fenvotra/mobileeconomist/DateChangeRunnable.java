/*
 * Steps the activity's date and time fields once per tick while a change button is held. run()
 * reads pendingAction and pendingSubAction, bumps the matching counter on the shared
 * MobileEconomist and lets its normalize, roll or clamp method settle the value. It then refreshes
 * either the time-panel views or the report-date views and re-posts itself on uiHandler. All state
 * lives on the activity, so this runnable only works while those fields are set, and it stops only
 * when it is removed from the handler.
 */
package com.fenvotra.mobileeconomist;

import android.os.SystemClock;

/**
 * Polls the owning activity's pending action and applies one step per tick, then re-posts itself,
 * so a held button keeps stepping every 100 ms.
 */
class DateChangeRunnable implements Runnable {
	/**
	 * Shared with the activity; every field that run() reads or writes belongs to it.
	 */
	final MobileEconomist economist;
	
	DateChangeRunnable(MobileEconomist economist) {
		this.economist = economist;
	}

	/**
	 * pendingAction and pendingSubAction must be non-null, since equalsIgnoreCase is called on
	 * them. An action that matches no branch changes nothing but still re-posts.
	 */
	public void run() {
		// Each branch changes the counter field and then calls the matching setter with the same
		// signed step.
		if (economist.pendingAction.equalsIgnoreCase("MinuteChange")) {
			// A sub-action other than + or - leaves the counter alone, yet the views are still
			// refreshed below.
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.minute;
				economist.normalizeMinute(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.minute;
				economist.normalizeMinute(-1);
			}
			economist.updateDateTimeViews();
		}
		if (economist.pendingAction.equalsIgnoreCase("HourChange")) {
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.hour;
				economist.normalizeHour(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.hour;
				economist.normalizeHour(-1);
			}
			economist.updateDateTimeViews();
		}
		if (economist.pendingAction.equalsIgnoreCase("DayChange")) {
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.day;
				economist.normalizeDay(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.day;
				economist.normalizeDay(-1);
			}
			economist.updateDateTimeViews();
		}
		if (economist.pendingAction.equalsIgnoreCase("MonthChange")) {
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.month;
				economist.rollMonth(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.month;
				economist.rollMonth(-1);
			}
			// After a month step the day is re-applied with a zero step, so the day setter runs
			// against the new month.
			economist.normalizeDay(0);
			economist.updateDateTimeViews();
		}
		// The report year moves by whole years only. normalizeDay(0) then runs so the day setter
		// sees the new year, as it does after a month step.
		if (economist.pendingAction.equalsIgnoreCase("ReportYearChange")) {
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.year;
				economist.clampYear(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.year;
				economist.clampYear(-1);
			}
			// Report branches refresh the date views instead of the time views.
			economist.normalizeDay(0);
			economist.updateDateViews();
		}
		if (economist.pendingAction.equalsIgnoreCase("ReportMonthChange")) {
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.month;
				economist.rollMonth(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.month;
				economist.rollMonth(-1);
			}
			economist.normalizeDay(0);
			economist.updateDateViews();
		}
		if (economist.pendingAction.equalsIgnoreCase("ReportDayChange")) {
			if (economist.pendingSubAction.equalsIgnoreCase("+")) {
				++economist.day;
				economist.normalizeDay(1);
			}
			if (economist.pendingSubAction.equalsIgnoreCase("-")) {
				--economist.day;
				economist.normalizeDay(-1);
			}
			economist.updateDateViews();
		}
		// Re-posting is unconditional, so the loop runs until this runnable is removed from the
		// handler.
		economist.uiHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
	}
}
