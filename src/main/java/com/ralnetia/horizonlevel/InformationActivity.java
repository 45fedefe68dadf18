/*
 * Shows a fixed information screen: the activity only inflates its layout and adds no behaviour of
 * its own.
 */
package com.ralnetia.horizonlevel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells what the app does and how the run item and the shortcuts work.
 */
public class InformationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_information);
    }
}
