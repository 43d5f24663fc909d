/*
 * Activity that only sets its title and shows the terms layout activity_kiyaku, with no logic of
 * its own.
 */
package ixririx.denpacho;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class KiyakuActivity  extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.main_kiyaku_title);

        setContentView(R.layout.activity_kiyaku);
    }
 }
