/*
 * Stores the position chosen in the config_m picker in the owner's selectedIndex; when nothing is
 * selected, the last stored index stays unchanged.
 */
package com.fenvotra.mobileeconomist;

import android.view.View;
import android.widget.AdapterView;

class ConfigMItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    ConfigMItemSelectedListener(config_m aConfig) {
        owner = aConfig;
    }

    private final config_m owner;

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        owner.selectedIndex = position;
    }

    public void onNothingSelected(AdapterView parent) {
        // Do nothing.
    }
}
