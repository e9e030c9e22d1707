/*
 * Runnable that runs one operation picked by dialogType and posts the outcome to MobileEconomist's
 * handler. The Bundle always carries dialog_type, plus a boolean result for types 12, 23 and 25.
 * Types 23 and 25 sleep 1.5 seconds before working.
 */
package com.fenvotra.mobileeconomist;

import android.os.Bundle;
import android.os.Message;

class DialogResultTask implements Runnable
{
	final MobileEconomist economist;
	private final int dialogType;
	
	DialogResultTask(MobileEconomist economist, int dialogType)
	{
		this.economist = economist;
		this.dialogType = dialogType;
	}	

	@Override
	public void run()
	{
		Message msg = economist.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("dialog_type", dialogType);
		// Report loading
		if(dialogType == 12)
			b.putBoolean("result", economist.loadReport());
		// Migration, run after a short delay
		if(dialogType == 23)
		{
			try 
			{
				// If the sleep is interrupted, the operation is skipped and the message is still
				// sent, without a result key.
				Thread.sleep(1500);
				b.putBoolean("result", economist.migrate());
			}
			catch (InterruptedException e) 
			{}						
		}
		// Data migration, run after a short delay
		if(dialogType == 25)
		{
			try 
			{
				Thread.sleep(1500);
				b.putBoolean("result",
						economist.migrateData());
			}
			catch (InterruptedException e) 
			{}			
		}
		msg.setData(b);
		economist.handler.sendMessage(msg);
	}
}
