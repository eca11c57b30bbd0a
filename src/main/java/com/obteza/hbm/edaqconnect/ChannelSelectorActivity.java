/*
 * Screen that shows the channel list for one run by hosting `ChannelSelectorFragment`. Back
 * navigation explicitly reopens `RunSelectorActivity`, passing on the device address and file
 * index it was given.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChannelSelectorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_readout);

        // After recreation the fragment manager restores the existing fragment, so adding again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ChannelSelectorFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, RunSelectorActivity.class);
        i.putExtra("com.obteza.hbm.edaqconnect.IPaddress", getIntent()
                .getStringExtra("com.obteza.hbm.edaqconnect.IPaddress"));
        i.putExtra("com.obteza.hbm.edaqconnect.index", getIntent()
                .getIntExtra("com.obteza.hbm.edaqconnect.index", 0));

        // `finish` drops this screen so that back does not return to it from the run selector.
        startActivity(i);
        finish();
    }
}
