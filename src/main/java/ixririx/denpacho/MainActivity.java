/*
 * Shows the saved Wi-Fi login entries in a list, runs a staged startup sequence before that list
 * is usable, and defines WiFiData, the entry record with its line-based text format. runStartup
 * walks the stages in order: device credential, terms agreement, permissions, storage folder, then
 * master password. A stage that needs the user shows a dialog and returns true, and that dialog's
 * button or the matching result callback calls runStartup again with a later stage number. Whenever
 * runStartup returns false, the caller loads MyApplication.data if it is missing and calls
 * startLoginService to start ConnectService. The list, the long-press menu, sharing and deletion
 * all index straight into the shared static MyApplication.data.
 */
package ixririx.denpacho;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the listeners and dialogs below use it as their
     * Context, so it must be non-null before runStartup first runs.
     */
    public static MainActivity _this = null;
    /**
     * Set to true only when the terms dialog is shown. Below API 29 it decides whether the
     * optional folder prompt appears, and stage 12 resets it.
     */
    public static boolean Shokai_Kidou = false;
    public View emptyImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Assigned before runStartup because the dialogs built there take _this as their context.
        _this = MainActivity.this;

        // A true result means a dialog is still waiting, and its callback will finish startup.
        // Those callbacks run after onCreate returns, so the adapter created below already exists
        // when they call notifyDataSetChanged.
        if (!runStartup(0)) {
            // Loads only when nothing is loaded yet, so a list still held in the static field is
            // reused as is.
            if (MyApplication.data == null) {
                MyApplication.data = MyApplication.Load(this);
            }
            startLoginService();
        }

        lv = findViewById(R.id.main_list);
        adapter = new ListViewAdapter(_this);
        lv.setAdapter(adapter);

        //emptyImageView
        emptyImageView = findViewById(R.id.main_empty);
        // The empty view is shown in place of the list while the adapter reports no rows.
        lv.setEmptyView(emptyImageView);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The order of these labels must match the switch indexes 0 to 3 in the click
                // handler below.
                final String[] item = {
                        getResources().getString(R.string.main_longclick_show),
                        getResources().getString(R.string.main_longclick_edit),
                        getResources().getString(R.string.main_longclick_share),
                        getResources().getString(R.string.main_longclick_delete)};

                // The position is used directly as an index into MyApplication.data, so the
                // adapter's row order must match the order of that list.
                new AlertDialog.Builder(_this)
                        .setCustomTitle(MyApplication.getSSIDAlertTitle(_this, MyApplication.data.get(position).SSID))
                        .setItems(item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:          //表示
                                        Intent intent = new Intent(_this, ViewSSIDActivity.class);
                                        // "index" is the entry's position in MyApplication.data;
                                        // the target activity reads it back from the intent.
                                        intent.putExtra("index", position);
                                        startActivity(intent);
                                        break;
                                    case 1:          //編集
                                        userEdit(position);
                                        break;
                                    case 2:          //共有
                                        userShare(position);
                                        break;
                                    case 3:          //削除
                                        userDelete(position);
                                        break;
                                }
                            }
                        })
                        .show();

                // Returning true consumes the long press, so the ordinary item-click listener does
                // not also open the entry.
                return true;

            }
        });


        // A single tap does the same as the "show" item of the long-press menu.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent intent = new Intent(_this, ViewSSIDActivity.class);
                intent.putExtra("index", position);
                startActivity(intent);
            }
        });


    }

    /**
     * Request code for requestPermissions; it is matched again in onRequestPermissionsResult.
     */
    final private static int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request codes for onActivityResult. FOLDER_SELECT is handed to set_file_dir_select, and
     * CREATE_AUTHENTICATION goes with the credential screen.
     */
    final int FOLDER_SELECT = 2;
    final int CREATE_AUTHENTICATION = 4;
    /**
     * Runs the startup stages from the one numbered i: 0 credential, 1 to 5 terms, 6 to 10
     * permissions, 11 folder, 12 finish. Each passed block sets i to the next stage's number and
     * falls through. For example, onRequestPermissionsResult calls runStartup(11) and starts at the
     * folder check. Returns true while a dialog is pending and false once stage 12 has run.
     */
    public boolean runStartup(int i) {
        if (i == 0) {
            // The chain waits for the confirmation screen; a successful result reruns it from
            // stage 1 in onActivityResult. When no secure lock screen is set up, no credential is
            // asked for at all.
            if (!MyApplication.isUnlocked()) {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (km.isKeyguardSecure()) {
                    Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.app_name), getString(R.string.main_authentication_text));
                    startActivityForResult(authIntent, CREATE_AUTHENTICATION);
                    return true;
                }
            }
            i = 1;
        }
        if (i == 1 || i == 2 || i == 3 || i == 4 || i == 5) {
            // Agreement is kept in preferences, so this dialog appears only until the user agrees
            // once.
            if (!MyApplication.pref.getBoolean("kiyaku_agree", false)) {
                Shokai_Kidou = true;
                final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_kiyaku, null);
                new AlertDialog.Builder(_this)
                        .setCustomTitle(MyApplication.getAlertTitle(_this, R.string.main_kiyaku_title, false))
                        .setView(view)
                        .setPositiveButton(R.string.main_kiyaku_agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is saved before the chain resumes at stage 6, so later
                                // launches skip the terms dialog.
                                MyApplication.pref.edit().putBoolean("kiyaku_agree", true).apply();

                                if (!runStartup(6)) {
                                    // Reloads when the list is missing or empty and tells the
                                    // adapter, because onCreate has already bound the list.
                                    if (MyApplication.data == null || MyApplication.data.isEmpty()) {
                                        MyApplication.data = MyApplication.Load(_this);
                                        adapter.notifyDataSetChanged();
                                    }
                                    startLoginService();
                                }
                            }
                        })
                        .setNegativeButton(R.string.main_kiyaku_disagree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disagreeing closes the activity. setCancelable(false) keeps the
                                // dialog from being dismissed any other way.
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
            i = 6;
        }
        if (i == 6 || i == 7 || i == 8 || i == 9 || i == 10) {
            // Storage write permission is always required. On API 26 to 28 coarse location is also
            // required, and on 29 and up fine and background location. For example, an API 28
            // device with storage granted but coarse location missing gets this dialog.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) : ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                new AlertDialog.Builder(_this)
                        .setCustomTitle(MyApplication.getAlertTitle(_this, R.string.main_permission_title, true))
                        .setMessage(R.string.main_permission_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The permission set requested by API level mirrors the check
                                // above, with read storage permission added to each set.
                                ActivityCompat.requestPermissions(MainActivity.this, (
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                } : (
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                        } : new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        }
                                )), REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
            i = 11;
        }
        if (i == 11) {
            // From API 29 a storage folder is required. When set_file_dir returns null, the user
            // must pick one, and the pick comes back through onActivityResult with FOLDER_SELECT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (MyApplication.set_file_dir(this) == null) {
                    new AlertDialog.Builder(this)
                            .setCustomTitle(MyApplication.getAlertTitle(this, R.string.main_selectfolder_title, true))
                            .setMessage(R.string.main_selectfolder_text)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyApplication.set_file_dir_select(MainActivity.this, FOLDER_SELECT);
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return true;
                }
            } else if (Shokai_Kidou) {
                new AlertDialog.Builder(this)
                        .setCustomTitle(MyApplication.getAlertTitle(this, R.string.main_selectfolder_title, true))
                        .setMessage(R.string.main_selectfolder_text_Pie)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyApplication.set_file_dir_select(MainActivity.this, FOLDER_SELECT);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the folder still leads to the master password dialog,
                                // which resumes the chain at stage 12.
                                askMasterPassword();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
            i = 12;
        }
        if (i == 12) {
            // Cleared here so that later reruns of the chain do not offer the pre-29 folder prompt
            // again.
            Shokai_Kidou = false;

            MyApplication.Koushin_Kakunin(this, true, true, false);
            // False tells every caller to load data and call startLoginService.
            return false;
        }
        // Reached only for i outside 0 to 12, for example 13. No block matches, so stage 12 is
        // skipped and false is returned.
        return false;
    }
    /**
     * Starts ConnectService unless the "set_login_service" preference, which defaults to true, is
     * off. It starts nothing when ConnectService._this is already set.
     */
    public void startLoginService() {
        if (MyApplication.pref.getBoolean("set_login_service", true)) {
            if (ConnectService._this == null) {
                Intent service = new Intent(getApplicationContext(), ConnectService.class);
                // Set before the start call so the service can see that this activity launched it.
                ConnectService.openedByActivity = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a background app must use startForegroundService to start a
                    // service.
                    startForegroundService(service);
                } else {
                    startService(service);
                }
            }
        } else {
            if (ConnectService._this == null) {
                // With the service off and not running, the title marks the app as disabled.
                setTitle(getString(R.string.app_title_disabled));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Counterpart of the unlock() done after a successful credential confirmation in
        // onActivityResult.
        MyApplication.lock();

        _this = null;
        // Cleared only if it still points here, so an activity that registered itself later keeps
        // its entry.
        if (MyApplication.now_activity == this) {
            MyApplication.now_activity = null;
        }

        super.onDestroy();
    }

    public ListViewAdapter adapter;
    public ListView lv;

    public void userEdit(int position) {//編集
        Intent intent = new Intent(_this, WiFiEditActivity.class);
        intent.putExtra("index", position);
        startActivity(intent);
    }


    public void userShare(int position) {
        // clone builds a separate object, so blanking its fields leaves the stored entry
        // untouched. FileName is not carried over by clone.
        WiFiData share_wifidata = MyApplication.data.get(position).clone();
        //共有時は個人情報をカット！
        share_wifidata.Success = 0;
        share_wifidata.UserName = "";
        share_wifidata.UserPass = "";
        share_wifidata.ConA = "";
        share_wifidata.ConB = "";
        share_wifidata.ConC = "";
        // Any failure while writing or sharing is only printed; the user gets no message.
        try {
            // Files go to a "shares" folder under the cache directory. mkdir creates only that
            // last level, which is enough because the cache directory exists.
            String path = getCacheDir().getPath() + "/shares/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            // The file name comes from the SSID plus ".akjdpc". An older file of that name is
            // deleted before the new text is written.
            String filename = path + MyApplication.getFileNameFromSSID(share_wifidata.SSID) + ".akjdpc";
            File file2 = new File(filename);
            if (file2.exists()) {
                file2.delete();
            }
            FileClass.WriteAllText(filename, share_wifidata.getString());

            // The authority must be the package name plus ".fileprovider" to match the
            // FileProvider that serves this path.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file2);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // The custom MIME type goes with the ".akjdpc" extension of the shared file.
            intent.setType("extension/akjdpc");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.main_longclick_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is taken at long-press time and is used both for the dialog title and, after
     * confirmation, for the removal.
     */
    public void userDelete(final int position) {
        new AlertDialog.Builder(_this)
                .setTitle(MyApplication.data.get(position).SSID)
                .setMessage(R.string.main_ssid_delete_title)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the stored copy first while the entry can still be read by
                        // index, then removes it from the list and refreshes the adapter so the
                        // rows match the data.
                        MyApplication.Delete(_this, MyApplication.data.get(position));
                        MyApplication.data.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    public boolean WiFiIsEditing;
    public MenuItem optionHelp;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_add:          //+
                WiFiIsEditing = false;
                Intent intent = new Intent(this, WiFiEditActivity.class);
                // An index of -1 tells WiFiEditActivity to create a new entry rather than edit an
                // existing one.
                intent.putExtra("index", -1);
                startActivity(intent);
                return true;
            case R.id.main_copyssid:     //copySSID
                String SSID = ConnectService.getSSID();
                // "<unknown ssid>" is the platform's value for an SSID that cannot be read. On
                // that value a failure toast and a further dialog are shown instead of copying.
                if (SSID.equals("<unknown ssid>")) {
                    Toast.makeText(_this, R.string.main_copyssid_failure, Toast.LENGTH_SHORT).show();
                    MyApplication.ichijouhou_notifi_dialog(this, null);
                } else {
                    ConnectService.copyToClipboard(_this, SSID);
                }
                return true;
            case R.id.main_debug://バグチェック
                // Needs a running service that is not exiting. The LoginActivity launch is posted
                // to the service's handler so that it runs on that handler's thread.
                if (ConnectService._this == null || ConnectService._this.EXIT) {
                    Toast.makeText(_this, R.string.main_debug_noservice, Toast.LENGTH_SHORT).show();
                } else {
                    ConnectService._this_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(_this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                return true;
            case R.id.main_help:
                // The selected menu item is kept in a public field before the help screen opens.
                optionHelp = item;
                startActivity(new Intent(this, HelpDLG.class));
                return true;
            case R.id.main_settings:     //設定ボタン
                startActivity(new Intent(this, MyPreferenceActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rechecks every requested permission with checkSelfPermission instead of reading
     * grantResults. One missing permission shows an error that closes the activity. An empty
     * permissions array, as after an interrupted request, skips the loop and the chain resumes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
            for (String per : permissions) {
                if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    //エラーを表示
                    new AlertDialog.Builder(_this)
                            .setCustomTitle(MyApplication.getAlertTitle(_this, R.string.main_permission_error_title, true))
                            .setMessage(R.string.main_permission_error_text)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    return;
                }
            }

            // Resumes at stage 11, the storage folder check, since the permissions are now
            // granted.
            if (!runStartup(11)) {
                if (MyApplication.data == null || MyApplication.data.isEmpty()) {
                    MyApplication.data = MyApplication.Load(this);
                    adapter.notifyDataSetChanged();
                }
                startLoginService();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results are handled only on API 21 and up; on older versions both request codes are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FOLDER_SELECT) {
                //フォルダ選択時
                if (resultCode == Activity.RESULT_OK) {
                    // set_file_dir_onActivityResult stores the folder the user picked.
                    MyApplication.set_file_dir_onActivityResult(this, requestCode, resultCode, resultData);
                } else {
                    // From API 29 cancelling the picker is fatal, because a folder is required
                    // there. Below 29, cancelling simply goes on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        new AlertDialog.Builder(_this)
                                .setCustomTitle(MyApplication.getAlertTitle(_this, R.string.main_permission_error_title, true))
                                .setMessage(R.string.main_permission_error_text)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                        return;
                    }
                }
                // Both a successful pick and a cancel below API 29 lead to the master password
                // dialog, which resumes the chain at stage 12.
                askMasterPassword();
            } else if (requestCode == CREATE_AUTHENTICATION) {
                if (resultCode == Activity.RESULT_OK) {
                    // Marks the app unlocked, then reruns the chain from the terms stage, stage 1,
                    // because the credential check has passed.
                    MyApplication.unlock();

                    if (!runStartup(1)) {
                        if (MyApplication.data == null || MyApplication.data.isEmpty()) {
                            MyApplication.data = MyApplication.Load(this);
                            adapter.notifyDataSetChanged();
                        }
                        startLoginService();
                    }
                } else {
                    // A cancelled or failed credential confirmation closes the activity.
                    finish();
                }
            }
        }
    }
    /**
     * Asks for a master password. OK stores it in preferences in encrypted form and sets it in
     * memory through setPASSWORD, while the other button stores nothing. Both buttons then resume
     * the chain at stage 12 and, if it returns false, load data and start the service.
     */
    public void askMasterPassword() {
        final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_set_master_password, null);

        final EditText et = view.findViewById(R.id.dialog_edittext);

        new AlertDialog.Builder(_this)
                .setCustomTitle(MyApplication.getAlertTitle(_this, R.string.main_set_master_password_title, true))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text is used as is, so an empty field is stored and set just
                        // like any other value.
                        String newPASSWORD = et.getText().toString();
                        try {
                            // If encryption throws, the preference keeps its old value, but
                            // setPASSWORD below still receives the new text.
                            MyApplication.pref.edit().putString("set_master_password", HmacMD5.EncryptString(newPASSWORD, MyApplication.PASSWORDPASSWORD)).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        MyApplication.setPASSWORD(newPASSWORD);

                        if (!runStartup(12)) {
                            if (MyApplication.data == null || MyApplication.data.isEmpty()) {
                                MyApplication.data = MyApplication.Load(_this);
                                adapter.notifyDataSetChanged();
                            }
                            startLoginService();
                        }
                    }
                })
                .setNegativeButton(R.string.main_set_master_password_nocreate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!runStartup(12)) {
                            if (MyApplication.data == null || MyApplication.data.isEmpty()) {
                                MyApplication.data = MyApplication.Load(_this);
                                adapter.notifyDataSetChanged();
                            }
                            startLoginService();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    // 画面遷移の関係です
    @Override
    protected void onPause() {
        // Paired with onResume, so now_activity refers to this activity only while it is in the
        // foreground.
        if (MyApplication.now_activity == this) {
            MyApplication.now_activity = null;
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.now_activity = this;
    }

    /**
     * One saved network entry. UserName, UserPass and ConA to ConC are the private fields: they
     * are encrypted in getString, blanked for sharing, and kept by uwagaki.
     */
    public static class WiFiData {//データ本体！
        public String SSID;
        public String Memo;
        public boolean Enabled;
        /**
         * Sharing resets it to 0, and uwagaki turns a value of 2 into 0.
         */
        public int Success;

        public boolean PCMode;
        public String UserName;
        public String UserPass;
        public String ConA;
        public String ConB;
        public String ConC;
        public String STARTD;
        public String Match;
        public String FinishMatch;
        /**
         * Both constructors start it at -1. The file constructor keeps -1 when no PAGENUMBER key
         * is present.
         */
        public int PageNumber;
        public String UserAgent;
        public String Accept_Language;
        public String Script;

        /**
         * Set only by the file-parsing constructor. clone and the field constructor leave it null.
         */
        public String FileName;

        /**
         * Starts as true and is recomputed, and stored here, each time hasPrivateData() is called.
         */
        public boolean hasPrivateData = true;
        public boolean connecting = false;

        public WiFiData(String SSID, String Memo, boolean Enabled, int Success, boolean PCMode, String UserName, String UserPass, String ConA, String ConB, String ConC, String STARTD, String Match, String FinishMatch, int PageNumber, String UserAgent, String Accept_Language, String Script) {
            this.PageNumber = -1;
            this.SSID = SSID;
            this.Memo = Memo;
            this.Enabled = Enabled;
            this.Success = Success;

            this.PCMode = PCMode;
            this.UserName = UserName;
            this.UserPass = UserPass;
            this.ConA = ConA;
            this.ConB = ConB;
            this.ConC = ConC;
            this.STARTD = STARTD;
            this.Match = Match;
            this.FinishMatch = FinishMatch;
            this.PageNumber = PageNumber;

            this.UserAgent = UserAgent;
            this.Accept_Language = Accept_Language;
            this.Script = Script;
        }

        /**
         * Parses text made of alternating lines, a key line followed by a value line. Keys ending
         * in "_H" hold values that are decrypted with PASSWORD. A field whose key is absent keeps
         * its Java default, except PageNumber, which stays -1.
         */
        public WiFiData(String FileName, String FileData, String PASSWORD) {
            this.PageNumber = -1;

            this.FileName = FileName;

            // Turns CRLF and lone CR into LF, then makes the text end in exactly one newline. For
            // example, "SSID\r\nabc" becomes "SSID\nabc\n", and "A\nb\n\n\n" becomes "A\nb\n".
            String data_string = FileData.replace("\r\n", "\n").replace("\r", "\n");
            if (!data_string.endsWith("\n")) {
                data_string += "\n";
            } else {
                while (data_string.endsWith("\n\n")) {
                    data_string = data_string.substring(0, data_string.length() - 1);
                }
            }

            int start = 0;
            // Each pass reads the key from start to end and its value from start2 to end2. A key
            // with no following newline-terminated value line stops the parse. Trace of
            // "SSID\nabc\nENABLED\n1\n": first end=4 and end2=8 give SSID "abc"; then start=9,
            // end=16 and end2=18 give Enabled true; start=19 equals the length, so the loop ends.
            while (start < data_string.length()) {
                int end = data_string.indexOf('\n', start);
                int start2 = end + 1;
                int end2 = data_string.indexOf('\n', start2);
                if (end != -1 && end2 != -1) {
                    String type = data_string.substring(start, end);
                    switch (type) {
                        case "SSID"://SSID
                            SSID = data_string.substring(start2, end2);
                            break;
                        case "MEMO"://メモ
                            Memo = data_string.substring(start2, end2);
                            break;
                        case "ENABLED"://有効かどうか
                            Enabled = data_string.substring(start2, end2).equals("1");
                            break;
                        case "SUCCESS"://成功率
                            // A value that is not a number makes parseInt throw. That exception is
                            // not caught here, so it reaches the constructor's caller; PAGENUMBER
                            // behaves the same way.
                            Success = Integer.parseInt(data_string.substring(start2, end2));
                            break;
                        case "PCMODE"://PCかそれ以外か
                            PCMode = data_string.substring(start2, end2).equals("1");
                            break;
                        case "USERAGENT":
                            UserAgent = data_string.substring(start2, end2);
                            break;
                        case "USERNAME"://ログインID
                            UserName = data_string.substring(start2, end2);
                            break;
                        case "USERNAME_H":
                            try {
                                // If decryption throws, the field keeps whatever it had before,
                                // which is null unless the plain key appeared earlier.
                                UserName = HmacMD5.DecryptString(data_string.substring(start2, end2), PASSWORD);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "PASSWORD"://ログインパス
                            UserPass = data_string.substring(start2, end2);
                            break;
                        case "PASSWORD_H":
                            try {
                                UserPass = HmacMD5.DecryptString(data_string.substring(start2, end2), PASSWORD);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "CONSTANT_A"://ふたつの定数A
                            ConA = data_string.substring(start2, end2);
                            break;
                        case "CONSTANT_A_H":
                            try {
                                ConA = HmacMD5.DecryptString(data_string.substring(start2, end2), PASSWORD);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "CONSTANT_B"://ふたつの定数B
                            ConB = data_string.substring(start2, end2);
                            break;
                        case "CONSTANT_B_H":
                            try {
                                ConB = HmacMD5.DecryptString(data_string.substring(start2, end2), PASSWORD);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "CONSTANT_C"://ひとつの定数C
                            ConC = data_string.substring(start2, end2);
                            break;
                        case "CONSTANT_C_H":
                            try {
                                ConC = HmacMD5.DecryptString(data_string.substring(start2, end2), PASSWORD);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "STARTDOMAIN"://始まりのURL
                            STARTD = data_string.substring(start2, end2);
                            break;
                        case "MATCH":
                            Match = data_string.substring(start2, end2);
                            break;
                        case "FINISHMATCH":
                            FinishMatch = data_string.substring(start2, end2);
                            break;
                        case "PAGENUMBER"://何枚目に存在するか
                            PageNumber = Integer.parseInt(data_string.substring(start2, end2));
                            break;
                        case "Accept-Language":
                            Accept_Language = data_string.substring(start2, end2);
                            break;
                        case "SCRIPT"://SCRIPTは最後まで読む
                            // SCRIPT takes everything left up to the final newline, so a script
                            // may span lines but must be the last key. Setting end2 to the length
                            // ends the loop. For example, "SCRIPT\na\nb" normalizes to
                            // "SCRIPT\na\nb\n" and yields "a\nb".
                            Script = data_string.substring(start2, data_string.length() - 1);
                            end2 = data_string.length();
                            break;
                        default://不明なキーの場合は次の行をキーとして読む
                            // Unknown key: the next start becomes start2, so the line after the
                            // unknown key is read as a key. For example, "FOO\nSSID\nabc\n" skips
                            // "FOO" and then reads SSID as "abc".
                            end2 = end;
                            break;
                    }
                } else {
                    break;
                }
                start = end2 + 1;
            }
        }

        /**
         * Writes the key and value lines in a fixed order. SSID, ENABLED, SUCCESS, PCMODE and
         * PAGENUMBER are always written; the other fields only when non-null and non-empty.
         * Booleans become "1" or "0", which is what the parser compares against.
         */
        public String getString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SSID\n" + SSID + '\n');
            if (Memo != null && !Memo.isEmpty()) {
                sb.append("MEMO\n" + Memo + '\n');
            }

            sb.append("ENABLED\n" + (Enabled ? "1" : "0") + '\n');
            sb.append("SUCCESS\n" + Success + '\n');
            sb.append("PCMODE\n" + (PCMode ? "1" : "0") + '\n');
            // With no master password the private fields are written in plain text. Otherwise they
            // are written under "_H" keys, encrypted with that password.
            if (MyApplication.PASSWORD().isEmpty()) {
                if (UserName != null && !UserName.isEmpty()) {
                    sb.append("USERNAME\n" + UserName + '\n');
                }
                if (UserPass != null && !UserPass.isEmpty()) {
                    sb.append("PASSWORD\n" + UserPass + '\n');
                }
                if (ConA != null && !ConA.isEmpty()) {
                    sb.append("CONSTANT_A\n" + ConA + '\n');
                }
                if (ConB != null && !ConB.isEmpty()) {
                    sb.append("CONSTANT_B\n" + ConB + '\n');
                }
                if (ConC != null && !ConC.isEmpty()) {
                    sb.append("CONSTANT_C\n" + ConC + '\n');
                }
            } else {
                if (UserName != null && !UserName.isEmpty()) {
                    try {
                        sb.append("USERNAME_H\n" + HmacMD5.EncryptString(UserName, MyApplication.PASSWORD()) + '\n');
                    } catch (Exception e) {
                        // If encryption throws, the value falls back to the plain key, which the
                        // parser also accepts.
                        sb.append("USERNAME\n" + UserName + '\n');
                    }
                }
                if (UserPass != null && !UserPass.isEmpty()) {
                    try {
                        sb.append("PASSWORD_H\n" + HmacMD5.EncryptString(UserPass, MyApplication.PASSWORD()) + '\n');
                    } catch (Exception e) {
                        sb.append("PASSWORD\n" + UserPass + '\n');
                    }
                }
                if (ConA != null && !ConA.isEmpty()) {
                    try {
                        sb.append("CONSTANT_A_H\n" + HmacMD5.EncryptString(ConA, MyApplication.PASSWORD()) + '\n');
                    } catch (Exception e) {
                        sb.append("CONSTANT_A\n" + ConA + '\n');
                    }
                }
                if (ConB != null && !ConB.isEmpty()) {
                    try {
                        sb.append("CONSTANT_B_H\n" + HmacMD5.EncryptString(ConB, MyApplication.PASSWORD()) + '\n');
                    } catch (Exception e) {
                        sb.append("CONSTANT_B\n" + ConB + '\n');
                    }
                }
                if (ConC != null && !ConC.isEmpty()) {
                    try {
                        sb.append("CONSTANT_C_H\n" + HmacMD5.EncryptString(ConC, MyApplication.PASSWORD()) + '\n');
                    } catch (Exception e) {
                        sb.append("CONSTANT_C\n" + ConC + '\n');
                    }
                }
            }
            if (STARTD != null && !STARTD.isEmpty()) {
                sb.append("STARTDOMAIN\n" + STARTD + '\n');
            }
            if (Match != null && !Match.isEmpty()) {
                sb.append("MATCH\n" + Match + '\n');
            }
            if (FinishMatch != null && !FinishMatch.isEmpty()) {
                sb.append("FINISHMATCH\n" + FinishMatch + '\n');
            }
            sb.append("PAGENUMBER\n" + PageNumber + '\n');
            if (UserAgent != null && !UserAgent.isEmpty()) {
                sb.append("USERAGENT\n" + UserAgent + '\n');
            }
            if (Accept_Language != null && !Accept_Language.isEmpty()) {
                sb.append("Accept-Language\n" + Accept_Language + '\n');
            }
            if (Script != null && !Script.isEmpty()) {
                // SCRIPT is written last and without a trailing newline; the parser restores the
                // newline and reads through to the end.
                sb.append("SCRIPT\n" + Script);
            }
            return sb.toString();
        }

        /**
         * True when any of the five private fields is non-empty. The result is also stored in the
         * hasPrivateData field.
         */
        public boolean hasPrivateData() {
            return hasPrivateData = ((UserName != null && !UserName.isEmpty()) ||
                    (UserPass != null && !UserPass.isEmpty()) ||
                    (ConA != null && !ConA.isEmpty()) ||
                    (ConB != null && !ConB.isEmpty()) ||
                    (ConC != null && !ConC.isEmpty()));
        }

        @Override
        public WiFiData clone() {
            // Copies the settings through the field constructor. FileName, hasPrivateData and
            // connecting are not copied and take their defaults: null, true and false.
            return new WiFiData(SSID, Memo, Enabled, Success, PCMode, UserName, UserPass, ConA, ConB, ConC, STARTD, Match, FinishMatch, PageNumber, UserAgent, Accept_Language, Script);
        }

        //引数の設定内容で上書きする(個人情報とEnabledはそのまま)
        public void uwagaki(WiFiData wiFiData) {
            // Overwrites the connection settings from the given entry but keeps this entry's SSID,
            // Enabled and private fields. Success keeps its own value except that 2 becomes 0; the
            // other entry's Success is not used.
            Success = (Success == 2 ? 0 : Success);

            PCMode = wiFiData.PCMode;

            Memo = wiFiData.Memo;
            STARTD = wiFiData.STARTD;
            Match = wiFiData.Match;
            FinishMatch = wiFiData.FinishMatch;
            PageNumber = wiFiData.PageNumber;
            UserAgent = wiFiData.UserAgent;
            Accept_Language = wiFiData.Accept_Language;
            Script = wiFiData.Script;
        }

    }

}
