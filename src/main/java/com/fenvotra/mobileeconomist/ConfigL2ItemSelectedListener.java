/*
 * Stores the position chosen in the config_l2 picker in the owner's selectedIndex; when nothing is
 * selected, the last stored index stays unchanged.
 */
package com.fenvotra.mobileeconomist;

import android.view.View;
import android.widget.AdapterView;

class ConfigL2ItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    ConfigL2ItemSelectedListener(config_l2 aConfig) {
        owner = aConfig;
    }

    private final config_l2 owner;

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        owner.selectedIndex = position;
    }

    public void onNothingSelected(AdapterView parent) {
        // Do nothing.
    }
}
