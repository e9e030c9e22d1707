/*
 * A dialog button handler that closes the owning config_m activity with finish, for any button id.
 */
package com.fenvotra.mobileeconomist;

import android.content.DialogInterface;

class ConfigMFinishListener implements DialogInterface.OnClickListener {
    ConfigMFinishListener(config_m aConfig) {
        owner = aConfig;
    }

    private final config_m owner;

    public void onClick(DialogInterface dialog, int id) {
        owner.finish();
    }
}
