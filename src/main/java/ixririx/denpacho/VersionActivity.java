/*
 * Shows the app's version name and wires four tappable text views. One opens KiyakuActivity, one
 * calls MyApplication.Koushin_Kakunin, and two open fixed web addresses in an external viewer.
 * While the screen exists it publishes itself through the static _this and
 * MyApplication.now_activity fields. onCreate and onResume set these fields, and onPause and
 * onDestroy clear them.
 */
package ixririx.denpacho;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class VersionActivity extends AppCompatActivity {
    /**
     * Static handle to the current instance. It is non-null only from onCreate or onResume until
     * the next onPause or onDestroy.
     */
    public static VersionActivity _this = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _this = this;
        MyApplication.now_activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        TextView textView = findViewById(R.id.textView_version);
        // The version name comes from getVersionName and is inserted into the version_version
        // format string.
        textView.setText(getString(R.string.version_version,getVersionName(this)));
        TextView kiyaku_button = findViewById(R.id.version_kiyaku_button);
        kiyaku_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(VersionActivity.this,KiyakuActivity.class);
                startActivity(intent);
            }
        });
        TextView koushin_button = findViewById(R.id.version_koushin_button);
        koushin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.Koushin_Kakunin(VersionActivity.this,true,true,true);
            }
        });
        TextView donate = findViewById(R.id.version_donate);
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.paypal.me/example-user"));
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of on top of
                // this activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        TextView twitter = findViewById(R.id.version_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/example_user"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Looks up the PackageInfo for the activity's own package and returns its versionName. If the
     * package cannot be found, it prints the stack trace and returns null.
     */
    public String getVersionName(Activity activity) {
        try {
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        _this = null;
        // The shared field is cleared only while it still points at this instance. A reference
        // that another activity has stored there in the meantime is left in place.
        if(MyApplication.now_activity==this)
            MyApplication.now_activity=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on return to the foreground, because onPause cleared both fields.
        MyApplication.now_activity=this;
        _this=this;
    }

    @Override
    protected void onDestroy() {
        _this = null;
        if(MyApplication.now_activity==this)
            MyApplication.now_activity=null;
        super.onDestroy();
    }
}
