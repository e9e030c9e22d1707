/*
 * A dialog button handler that closes the owning config_l2 activity with finish, for any button
 * id.
 */
package com.fenvotra.mobileeconomist;

import android.content.DialogInterface;

class ConfigL2FinishListener implements DialogInterface.OnClickListener {
    ConfigL2FinishListener(config_l2 aConfig) {
        owner = aConfig;
    }

    private final config_l2 owner;

    public void onClick(DialogInterface dialog, int id) {
        owner.finish();
    }
}
