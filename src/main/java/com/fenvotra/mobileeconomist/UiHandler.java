/*
 * Receives completion messages on the thread that created it and acts on the Bundle's
 * "dialog_type" and "result" values: types 23 and 25 reload all data on success, and type 12 shows
 * report results or a no-data toast; the matched branches then dismiss the dialog.
 */
package com.fenvotra.mobileeconomist;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class UiHandler extends Handler {
	final MobileEconomist economist;

	UiHandler(MobileEconomist economist) {
		super();
		this.economist = economist;
	}
	
	@Override
	public void handleMessage(Message message) {
		int dialogType = message.getData().getInt("dialog_type");
		boolean result = message.getData().getBoolean("result");
		
		if (dialogType == 23 || dialogType == 25)
		{
			if (result)
			{
				economist.loadAll();
				economist.updateFooter(0);
			}
			economist.removeDialog(dialogType);				
		}
		if (dialogType == 12) {
			// A missing or empty cursor counts as failure just like a false result, so a query
			// with zero rows shows the toast.
			if (economist.cursor==null || economist.cursor.getCount()==0 || !result) {				
				Toast toast = Toast.makeText(
						economist.getApplicationContext(), 
						R.string.No_data, 
						Toast.LENGTH_SHORT);
				toast.show();
				economist.removeDialog(dialogType);
			} else {
				if (economist.reportType == 1 || economist.reportType == 11) {
					economist.showPage("report1", economist.getResources().getString(R.string.Report), false);
					economist.removeDialog(dialogType);				
				}
				if (economist.reportType == 2 || economist.reportType == 12 || economist.reportType == 3) {   
					// When report2 is already on screen only its table is refreshed, so the page
					// is not rebuilt.
					if (economist.currentScreenName().equalsIgnoreCase("report2")) {
						economist.showReportTable();
					} else {
						economist.showPage("report2", economist.getResources().getString(R.string.Report), false);
					}
					economist.removeDialog(dialogType);				
				}

			}
		}
	}
}
