/*
 * Gives every Robolectric test the same device setup. prepare() runs in each @Before before the
 * activity is launched, and each test class opts into RemoveDialog itself.
 */
package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part: external storage mounted, a MediaPlayer that plays raw/click, and
 * removeDialog dismissing the dialog as on a device (Robolectric's only forgets it; tests and the
 * runner use it through {@code @Config(shadows = Device.RemoveDialog.class)}).
 */
final class Device {
	@Implements(Activity.class)
	public static class RemoveDialog extends ShadowActivity {
		@Implementation
		protected void removeDialog(int id) {
			// The lookup is repeated rather than stored; a missing id skips the dismiss and still
			// reaches super.
			if (getDialogById(id) != null)
				getDialogById(id).dismiss();
			super.removeDialog(id);
		}
	}

	static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any data source is answered, not only raw/click.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}
}
