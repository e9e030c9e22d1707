/*
 * A dialog button handler that closes the owning config_s activity with finish, for any button id.
 */
package com.fenvotra.mobileeconomist;

import android.content.DialogInterface;

class ConfigSFinishListener implements DialogInterface.OnClickListener {
    ConfigSFinishListener(config_s aConfig) {
        owner = aConfig;
    }

    private final config_s owner;

    public void onClick(DialogInterface dialog, int id) {
        owner.finish();
    }
}
