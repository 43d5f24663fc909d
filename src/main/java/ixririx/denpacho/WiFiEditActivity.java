/*
 * Form for adding a new entry to MyApplication.data or editing an existing one, chosen by the
 * "index" extra: -1 adds, and a valid position edits. For an edit, every field is prefilled from
 * the stored entry; for an add, only accept-language is prefilled, from the device locales.
 * Pressing OK normalizes the start domain and page number and builds a MainActivity.WiFiData. It
 * then inserts or replaces that entry in the shared list, refreshes MainActivity._this.adapter,
 * and passes the entry to MyApplication.Save. The success and failure check boxes are kept
 * mutually exclusive.
 */
package ixririx.denpacho;

import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

public class WiFiEditActivity extends AppCompatActivity {
    Button button_OK,button_Cancel;
    EditText edit_SSID,edit_memo;
    CheckBox edit_enabled,edit_success,edit_failure;
    Spinner edit_PCMode;
    EditText edit_cona,edit_conb,edit_conc,edit_startdomain,edit_urlstartmatch,edit_urlfinishmatch,edit_page_number,edit_useragent,edit_accept_language;
    EditText edit_loginID,edit_loginPass,edit_script;
    /**
     * Position in MyApplication.data being edited, or -1 for a new entry.
     */
    int index;
    /**
     * FileName of the entry being edited, copied onto the rebuilt entry on OK. It stays null when
     * adding.
     */
    String FileNameBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_edit);
        button_OK=findViewById(R.id.button_ok);
        button_Cancel=findViewById(R.id.button_cancel);
        edit_SSID=findViewById(R.id.edit_ssid);
        edit_memo = findViewById(R.id.edit_memo);
        edit_enabled=findViewById(R.id.edit_enabled);
        edit_success=findViewById(R.id.edit_success);
        edit_failure=findViewById(R.id.edit_failure);
        edit_PCMode=findViewById(R.id.edit_pcmode);
        edit_loginID=findViewById(R.id.edit_username);
        edit_loginPass=findViewById(R.id.edit_userpass);
        edit_cona=findViewById(R.id.edit_constant_a);
        edit_conb=findViewById(R.id.edit_constant_b);
        edit_conc=findViewById(R.id.edit_constant_c);
        edit_startdomain=findViewById(R.id.edit_start_domain);
        edit_urlstartmatch=findViewById(R.id.edit_url_match);
        edit_urlfinishmatch=findViewById(R.id.edit_url_finishmatch);
        edit_page_number=findViewById(R.id.edit_page_number);
        edit_useragent=findViewById(R.id.edit_useragent);
        edit_accept_language=findViewById(R.id.edit_accept_language);
        edit_script=findViewById(R.id.edit_script);
        // Runs after a layout pass, when edit_SSID has a measured width, and gives the script box
        // at least that width. The listener removes itself on its first call, so later layouts do
        // not repeat the resize.
        edit_script.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                edit_script.setMinWidth(edit_SSID.getWidth());
                edit_script.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        button_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WiFiEditActivity.this.finish();
            }
        });
        button_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stard=edit_startdomain.getText().toString();
                for(;stard.startsWith("http://");){
                    stard=stard.substring(7);
                }
                for(;stard.startsWith("https://");){
                    stard=stard.substring(8);
                }
                for(;stard.contains("/");){
                    stard=stard.substring(0,stard.indexOf("/"));
                }
                // Text without a dot is stored as null rather than as a host. This covers an empty
                // field and a single-label name such as "localhost".
                if(!stard.contains("."))
                    stard=null;
                int ipagenumber;
                // An empty or non-numeric page number falls back to -1, which the detail screen
                // shows as no value. Prefilling writes a stored -1 back as "-1", which parses to
                // -1 again.
                try{
                    ipagenumber=Integer.parseInt(edit_page_number.getText().toString());
                }catch (Exception e){
                    e.printStackTrace();
                    ipagenumber=-1;
                }
                // The Success code is 2 when the success box is checked, otherwise 1 when the
                // failure box is checked, otherwise 0. PCMode is true only for spinner position 1.
                MainActivity.WiFiData data=new MainActivity.WiFiData(edit_SSID.getText().toString(),edit_memo.getText().toString(),edit_enabled.isChecked(),edit_success.isChecked() ? 2 : edit_failure.isChecked() ? 1 : 0,edit_PCMode.getSelectedItemPosition()==1,edit_loginID.getText().toString(),edit_loginPass.getText().toString(),edit_cona.getText().toString(),edit_conb.getText().toString(),edit_conc.getText().toString(),stard,edit_urlstartmatch.getText().toString(),edit_urlfinishmatch.getText().toString(),ipagenumber,edit_useragent.getText().toString(),edit_accept_language.getText().toString(),edit_script.getText().toString());
                data.FileName =FileNameBack;
                // A new entry is appended, and the list is passed to MyApplication.BubbleSort
                // before the adapter is notified. An edit replaces the entry at its own position
                // without that call.
                if(index==-1){
                    MyApplication.data.add(data);
                    MyApplication.BubbleSort(MyApplication.data);
                    MainActivity._this.adapter.notifyDataSetChanged();
                }else{
                    MyApplication.data.set(index,data);
                    MainActivity._this.adapter.notifyDataSetChanged();
                }
                // Called after the list has been updated, for both adds and edits, and before the
                // form closes.
                MyApplication.Save(WiFiEditActivity.this,data);
                WiFiEditActivity.this.finish();
            }
        });

        // Read after the OK listener is attached; that is still in time, because the listener
        // reads the field only when OK is clicked.
        index=getIntent().getExtras().getInt("index");
        if(index>-1){
            MainActivity.WiFiData data=MyApplication.data.get(index);
                FileNameBack = data.FileName;
                edit_SSID.setText(data.SSID);
                edit_memo.setText(data.Memo);
                edit_enabled.setChecked(data.Enabled);
                edit_success.setChecked(data.Success ==2);
                edit_failure.setChecked(data.Success ==1);
                edit_PCMode.setSelection(data.PCMode ? 1 : 0);
                edit_loginID.setText(data.UserName);
                edit_loginPass.setText(data.UserPass);
                edit_cona.setText(data.ConA);
                edit_conb.setText(data.ConB);
                edit_conc.setText(data.ConC);
                edit_startdomain.setText(data.STARTD);
                edit_urlstartmatch.setText(data.Match);
                edit_urlfinishmatch.setText(data.FinishMatch);
                edit_page_number.setText(String.valueOf(data.PageNumber));
                edit_useragent.setText(data.UserAgent);
                edit_accept_language.setText(data.Accept_Language);
                edit_script.setText(data.Script);
        }else {
            // On API 24 and later, LocaleList.toLanguageTags gives all preferred locales as
            // comma-separated tags, for example "ja-JP,en-US". Older versions use only the default
            // locale's language code, for example "ja".
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList list=LocaleList.getDefault();
                edit_accept_language.setText(list.toLanguageTags());
            }else{
                edit_accept_language.setText(Locale.getDefault().getLanguage());
            }
        }
        // These listeners are attached after prefilling, so the initial setChecked calls do not
        // trigger them. From then on, checking one box unchecks the other, so the stored code
        // cannot claim both states.
        edit_success.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    edit_failure.setChecked(false);
            }
        });
        edit_failure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    edit_success.setChecked(false);
            }
        });
        if(index==-1){
            setTitle(R.string.edit_add);
        }else{
            setTitle(R.string.edit_edit);
        }
    }
}
