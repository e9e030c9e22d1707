/*
 * A dialog button handler that closes the owning config_xl activity with finish, for any button
 * id.
 */
package com.fenvotra.mobileeconomist;

import android.content.DialogInterface;

class ConfigXlFinishListener implements DialogInterface.OnClickListener {
    ConfigXlFinishListener(config_xl aConfig) {
        owner = aConfig;
    }

    private final config_xl owner;

    public void onClick(DialogInterface dialog, int id) {
        owner.finish();
    }
}
