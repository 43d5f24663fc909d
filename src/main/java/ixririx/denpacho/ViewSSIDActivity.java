/*
 * Read-only detail screen for one entry of MyApplication.data, chosen by the int "index" extra.
 * Each optional text row is made visible and filled only when its value is non-null and non-empty.
 * The page-number row is always shown. Two icons reflect the entry's Enabled flag and its Success
 * code. The edit and delete buttons pass the same index back to MainActivity._this and close this
 * screen.
 */
package ixririx.denpacho;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewSSIDActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ssid);

        // Precondition: the launching intent carries an int "index" extra that is a valid position
        // in MyApplication.data. The variable is final because both click handlers below capture
        // it.
        final int index=getIntent().getExtras().getInt("index");
        setTitle(MyApplication.data.get(index).SSID);
        ((TextView)findViewById(R.id.textView_ssid)).setText(MyApplication.data.get(index).SSID);
        String Memo=MyApplication.data.get(index).Memo;
        // The memo view is revealed only for a non-empty memo. The same null-and-empty test gates
        // each optional row below, from user name down to script.
        if(Memo!=null&&!Memo.isEmpty()) {
            TextView view = findViewById(R.id.view_memo);
            view.setVisibility(View.VISIBLE);
            view.setText(Memo);
        }
        ((TextView)findViewById(R.id.view_pcmode)).setText(
                MyApplication.data.get(index).PCMode ? R.string.edit_pcmode_pc : R.string.edit_pcmode_phone);
        String Username=MyApplication.data.get(index).UserName;
        if(Username!=null&&!Username.isEmpty()) {
            findViewById(R.id.view_username_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.view_username)).setText(Username);
        }
        String Userpass=MyApplication.data.get(index).UserPass;
        if(Userpass!=null&&!Userpass.isEmpty()) {
            findViewById(R.id.view_userpass_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.view_userpass)).setText(Userpass);
        }
        String ConstantA=MyApplication.data.get(index).ConA;
        if(ConstantA!=null&&!ConstantA.isEmpty()) {
            findViewById(R.id.view_constant_a_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.view_constant_a)).setText(ConstantA);
        }
        String ConstantB=MyApplication.data.get(index).ConB;
        if(ConstantB!=null&&!ConstantB.isEmpty()) {
            findViewById(R.id.view_constant_b_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.view_constant_b)).setText(ConstantB);
        }
        String ConstantC=MyApplication.data.get(index).ConC;
        if(ConstantC!=null&&!ConstantC.isEmpty()) {
            findViewById(R.id.view_constant_c_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.view_constant_c)).setText(ConstantC);
        }
        String StartDomain=MyApplication.data.get(index).STARTD;
        if(StartDomain!=null&&!StartDomain.isEmpty()) {
            findViewById(R.id.view_start_domain_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.view_start_domain)).setText(StartDomain);
        }
        String urlstartmatch=MyApplication.data.get(index).Match;
        if(urlstartmatch!=null&&!urlstartmatch.isEmpty()) {
            findViewById(R.id.view_url_match_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.view_url_match)).setText(urlstartmatch);
        }
        String urlfinishmatch=MyApplication.data.get(index).FinishMatch;
        if(urlfinishmatch!=null&&!urlfinishmatch.isEmpty()) {
            findViewById(R.id.view_url_finishmatch_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.view_url_finishmatch)).setText(urlfinishmatch);
        }
        int PageNum=MyApplication.data.get(index).PageNumber;
        // Unlike the other rows, this one is always made visible. -1 marks an unset page number
        // and shows view_page_number_novalue. Any other value, such as 3, is formatted into
        // view_page_number_value.
        findViewById(R.id.view_page_number_layout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.view_page_number)).setText(PageNum==-1 ? getString(R.string.view_page_number_novalue) : getString(R.string.view_page_number_value,PageNum));

        String UserAgent=MyApplication.data.get(index).UserAgent;
        if(UserAgent!=null&&!UserAgent.isEmpty()) {
            findViewById(R.id.view_useragent_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.view_useragent)).setText(UserAgent);
        }
        String Accept_Language=MyApplication.data.get(index).Accept_Language;
        if(Accept_Language!=null&&!Accept_Language.isEmpty()) {
            findViewById(R.id.view_accept_language_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.view_accept_language)).setText(Accept_Language);
        }
        String Script=MyApplication.data.get(index).Script;
        if(Script!=null&&!Script.isEmpty()) {
            findViewById(R.id.view_script_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.view_script)).setText(Script);
        }

        // A disabled entry switches view_img1 to the gray icon. For an enabled entry the code
        // leaves that image unchanged.
        if(!MyApplication.data.get(index).Enabled)
            ((ImageView) findViewById(R.id.view_img1)).setImageResource(R.drawable.wifi_gray);
        // Success code 1 shows the failure icon and code 2 shows the success icon. Code 0, or any
        // other value, leaves view_img2 unchanged.
        switch (MyApplication.data.get(index).Success) {
            case 1:
                ((ImageView) findViewById(R.id.view_img2)).setImageResource(R.drawable.connect_failure);
                break;
            case 2:
                ((ImageView) findViewById(R.id.view_img2)).setImageResource(R.drawable.connect_success);
                break;
        }


        findViewById(R.id.view_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the same position to the main screen's edit routine, then closes this
                // detail view.
                MainActivity._this.userEdit(index);
                ViewSSIDActivity.this.finish();
            }
        });
        findViewById(R.id.view_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen first, then asks the main screen to delete the entry at the
                // same position.
                ViewSSIDActivity.this.finish();
                MainActivity._this.userDelete(index);
            }
        });

    }

    /**
     * Only delegates to the superclass, so touch handling is the inherited behavior.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
