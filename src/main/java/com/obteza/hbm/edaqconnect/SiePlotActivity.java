/*
 * Hosts the plot screen, keeping the address, file index and run index from its intent so that
 * Back can reopen ChannelSelectorActivity with the same three values. The plot fragment is added
 * once, under a tag, and restored by the framework after recreation.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SiePlotActivity extends Activity{

    private int mIndex;
    private String mAddress;
    private int mRunIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_readout);

        mIndex = getIntent().getIntExtra("com.obteza.hbm.edaqconnect.index", 0);
        mAddress = getIntent().getStringExtra("com.obteza.hbm.edaqconnect.IPaddress");
        // Defaults to 0 when the extra is absent; onBackPressed sends it on under run_index, the
        // key the channel selector receives from RunSelectorFragment.
        mRunIndex = getIntent().getIntExtra("com.obteza.hbm.edaqconnect.through_index",0);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SiePlotFragment(),"TAGGED_FRAGMENT")
                    .commit();
        }

    }


    @Override
    public void onBackPressed(){
        Intent i = new Intent(this, ChannelSelectorActivity.class);
        i.putExtra("com.obteza.hbm.edaqconnect.IPaddress",mAddress);
        i.putExtra("com.obteza.hbm.edaqconnect.index",mIndex);
        i.putExtra("com.obteza.hbm.edaqconnect.run_index",mRunIndex);
        startActivity(i);
        // Finishing takes the plot fragment through its own stop and destroy.
        finish();
    }



}
