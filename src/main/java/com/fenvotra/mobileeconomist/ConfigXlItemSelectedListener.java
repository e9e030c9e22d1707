/*
 * Stores the position chosen in the config_xl picker in the owner's selectedIndex; when nothing is
 * selected, the last stored index stays unchanged.
 */
package com.fenvotra.mobileeconomist;

import android.view.View;
import android.widget.AdapterView;

class ConfigXlItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    ConfigXlItemSelectedListener(config_xl aConfig) {
        owner = aConfig;
    }

    private final config_xl owner;

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        owner.selectedIndex = position;
    }

    public void onNothingSelected(AdapterView parent) {
        // Do nothing.
    }
}
