/*
 * Hosts one MainFragment in the activity's content view, adding it only on a fresh start.
 */
package com.qualanex.myflashlight;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance already has its fragment recreated by the FragmentManager, so adding
        // another would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }
    }
}
