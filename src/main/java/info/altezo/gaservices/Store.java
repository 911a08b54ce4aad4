/*
 * Backs up the accounts stored on the phone and restores them. The data can go to a file in the
 * public Downloads folder or to the root of the user's Drive, and a restore can also come from a
 * connected Gear watch through MessageService. The mStore flag comes from the launching intent
 * action and picks save mode or restore mode, which in turn sets the title, the visible widgets
 * and what each button does. A backup is either plain "account:code:order" lines or, when a valid
 * password is given, a signature block and an encrypted accounts block framed by BEGIN/END marker
 * lines and wrapped at 64 characters. Drive work goes through startDriveOperation. It signs in
 * first if needed, parks the pending operation in postSignin, and then doDriveOperation dispatches
 * by operation code to a processOp method built on chained Tasks. The switches, the file base name
 * and, optionally, the password are written to App settings on pause and read back on resume.
 */
package info.altezo.gaservices;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Relies on the inherited fields mApp and mCtx, which onCreate assigns before it binds the service
 * or builds any view.
 */
public class Store extends Act {
    public static final String TAG = "GAC-STORE";

    /**
     * Used only as the display prefix in getShortFileName. The actual files are always read and
     * written in the directory that Environment reports for DIRECTORY_DOWNLOADS.
     */
    public static final String BACKUP_DIR = "Download";
    /**
     * Base name used when the file field is empty or invalid, giving gac-codes.txt or
     * gac-codes.enc.
     */
    public static final String BACKUP_FILE = "gac-codes";
    public static final String PLAIN_EXT = "txt";
    public static final String ENC_EXT = "enc";
    /**
     * Line width used by slice. For example, a 150-character value is written as lines of 64, 64
     * and 22 characters.
     */
    public static final int B64_LEN = 64;
    /**
     * A single-character class. validateFile tests every character on its own against it, so
     * "my_backup-2" passes and "a.b" fails on the '.'.
     */
    public static final String FILE_RE = "[0-9a-zA-Z\\-\\_]";
    /**
     * These marker lines must stand alone on their own lines. parseEncryptedBackup compares whole
     * lines against them with equals, so leading or trailing text on a marker line makes it count
     * as ordinary content.
     */
    public static final String SIG_BEG = "-----BEGIN SIGNATURE-----";
    public static final String SIG_END = "-----END SIGNATURE-----";
    public static final String ACCTS_BEG = "-----BEGIN ACCOUNTS-----";
    public static final String ACCTS_END = "-----END ACCOUNTS-----";
    /**
     * Minimum length enforced by validatePwd. Both makeLoad and parseEncryptedBackup apply this
     * check before any Crypto call.
     */
    public static final int PWD_LEN = 7;

    /**
     * The switches and the file field are read each time a name or flag is needed, so the current
     * widget state decides which extension, overwrite mode and password every operation uses.
     */
    private Switch mChkNoEncrypt;
    private Switch mChkOver;
    private Switch mChkUnmask;
    private Switch mChkStorePwd;
    private TextView mTxtGearAccts;
    private TextView mTxtBackup;
    private TextView mTxtBackupEnc;
    private TextView mTxtDrive;
    private TextView mTxtDriveEnc;
    private CheckBox mChkBackup;
    private CheckBox mChkBackupEnc;
    private CheckBox mChkDrive;
    private CheckBox mChkDriveEnc;
    private EditText mPwd;
    private EditText mFile;
    /**
     * Set once in onCreate. True means backup mode (STORE action); every other action, including
     * the Gear intents, means restore mode.
     */
    boolean mStore = false; // load or save

    /**
     * Both clients are rebuilt from the signed-in account on every Drive operation and are read by
     * the Task callbacks that follow.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Separates the sign-in result from the permission results 101, 102 and 103 in
     * onActivityResult.
     */
    private static final int ACTIVITY_CODE_SIGN_IN = 200;
    /**
     * Stays null until a count arrives from the watch. While it is null, sendCountRequest may
     * still ask for one, and setBackupInfo leaves the label alone.
     */
    private Integer mGearCnt = null;
    /**
     * Holds the number of Drive files queued by the trash button. doDeleteBackups only reports it
     * in its toast.
     */
    private int mPending;
    private GoogleSignInClient mSignIn = null;
    /**
     * Operation codes carried through startDriveOperation and postSignin to the switch in
     * doDriveOperation. Only DRIVE_OP_DELETE carries a list as its parameter.
     */
    private final int DRIVE_OP_READ = 0;
    private final int DRIVE_OP_WRITE = 1;
    private final int DRIVE_OP_DELETE = 2;
    private final int DRIVE_OP_CHECK = 3;
    /**
     * Keeps the operation code and parameter across the sign-in activity so that processSignIn can
     * resume the same operation once sign-in returns.
     */
    private Bundle postSignin = new Bundle();

    /**
     * Asks the watch for its account count only in restore mode, only while the service is bound,
     * and only while neither the label nor mGearCnt holds a value. This keeps reconnects from
     * asking again once a count is known.
     */
    public void sendCountRequest() {
        if (!mStore && mMessageService != null && mTxtGearAccts.getText().length()==0 && mGearCnt == null)
            mMessageService.sendMessage("SendCount");
    }

    /**
     * Returns null when the name is acceptable. When the field has not been created yet, it
     * reports the fixed "No backup file" error.
     */
    public String validateFile() {
        String err = "No backup file";
        if (mFile != null) {
            err = validateFile(mFile.getText().toString());
        }
        return err;
    }

    /**
     * Checks the length first, then returns an error naming the first illegal character. For
     * example, "ab.c" reports '.', and a 26-character name is rejected before any character is
     * examined. An empty name returns null, and getFileName then falls back to the default base
     * name.
     */
    public static String validateFile(String file) {
        String err = null;
        if (file.length() > 25)
            return "File name too long, max: 25";
        for (int i = 0; i < file.length(); i++) {
            String ch = Character.toString(file.charAt(i));
            if (!ch.matches(FILE_RE)) {
                err = "Illegal char: '" + ch + "'. Allowed " + FILE_RE;
                break;
            }
        }
        return err;
    }

    /**
     * Returns true on error and, as a side effect, sets the error text on the file field and
     * focuses it. The click handlers, storeState and getFileName all call it as a guard, so
     * building a file name can also flag the field.
     */
    public boolean fileHasError() {
        boolean ret = false;
        String e = validateFile();
        if (e != null) {
            if (mFile != null) {
                mFile.setError(e);
                mFile.requestFocus();
            }
            ret = true;
        }
        return ret;
    }
    /**
     * Refreshes the labels: the watch count when one is known, then each local backup label. A
     * label shows "Download/<name>.<ext>" when that file exists and is cleared otherwise. The
     * labels are skipped entirely while the file name is invalid. Other methods treat a non-empty
     * label as "this backup exists".
     */
    public void setBackupInfo() {
        if (mGearCnt != null)
            mTxtGearAccts.setText(mGearCnt.toString());
        if (!fileHasError()) {
            if (fileExists(true))
                mTxtBackup.setText(getShortFileName(true));
            else
                mTxtBackup.setText("");
            if (fileExists(false))
                mTxtBackupEnc.setText(getShortFileName(false));
            else
                mTxtBackupEnc.setText("");
        }
    }

    /**
     * Builds the path from the public Downloads directory and the current name, with .txt when
     * plain is true and .enc otherwise, and tests only whether that path exists.
     */
    public boolean fileExists(boolean plain) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = dir.getAbsolutePath() + "/" + getFileName(plain);
        File gac = new File(path);
        return gac.exists();
    }

    /**
     * Returns 0 without asking for permission when no checked local backup has a label. If write
     * permission is already held, it deletes at once and returns the count. Otherwise Companion
     * handles request code 103, this call returns 0, and onActivityResult finishes the job through
     * doDeleteBackups.
     */
    public int deleteBackups() {
        int ret = 0;

        if (!(mChkBackup.isChecked() && mTxtBackup.getText().length() != 0 ||
                mChkBackupEnc.isChecked() && mTxtBackupEnc.getText().length() != 0))
            return 0;
        if (Companion.requestPermAct(this, 103, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ret = doDeleteBackups();
        return ret;
    }

    /**
     * Counts every checked backup that has a label, even if its file has vanished since the label
     * was set, so the returned number counts selections. A checkbox is cleared only when a file
     * was actually there to delete. The labels are refreshed afterwards.
     */
    public int doDeleteBackups() {
        int ret = 0;

        if (mChkBackup.isChecked() && mTxtBackup.getText().length() > 0) {
            ret++;
            if (fileExists(true)) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String path = dir.getAbsolutePath() + "/" + getFileName(true);
                File gac = new File(path);
                gac.delete();
                mChkBackup.setChecked(false);
            }
        }
        if (mChkBackupEnc.isChecked() && mTxtBackupEnc.getText().length() > 0) {
            ret++;
            if (fileExists(false)) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String path = dir.getAbsolutePath() + "/" + getFileName(false);
                File gac = new File(path);
                gac.delete();
                mChkBackupEnc.setChecked(false);
            }
        }
        setBackupInfo();
        // mPending was set by the trash button just before this call was posted, so the toast also
        // reports the Drive deletions started alongside.
        mApp.showToast(ret + " backup(s) deleted, " + mPending + " pending", App.MTYPE.INFO);
        return ret;
    }

    /**
     * Lists the local backups chosen for deletion, judged from the checkboxes and labels rather
     * than from the disk.
     */
    public ArrayList<String> getTelBackups() {
        ArrayList<String> ret = new ArrayList<String>();
        if (mChkBackup.isChecked() && mTxtBackup.getText().length() > 0)
            ret.add(getFileName(true));
        if (mChkBackupEnc.isChecked() && mTxtBackupEnc.getText().length() > 0)
            ret.add(getFileName(false));
        return ret;
    }

    /**
     * Only gathers the names of the checked Drive backups whose labels are non-empty. The deletion
     * itself happens later in processOpDelete, which queries Drive by these titles.
     */
    public ArrayList<String> deleteDriveBackups() {
        ArrayList<String> ret = new ArrayList<String>();
        if (mChkDrive.isChecked() && mTxtDrive.getText().length() > 0)
            ret.add(getFileName(true));
        if (mChkDriveEnc.isChecked() && mTxtDriveEnc.getText().length() > 0)
            ret.add(getFileName(false));
        return ret;
    }

    /**
     * Saves the four switches. The password is saved only when it is non-empty, passes validatePwd
     * and the store-password switch is on. The file name is saved only when it validates, and that
     * check also flags the field on error.
     */
    public void storeState() {
        mApp.storeSwitch("store.unmask", mChkUnmask);
        mApp.storeSwitch("store.storepwd", mChkStorePwd);
        mApp.storeSwitch("store.noencrypt", mChkNoEncrypt);
        mApp.storeSwitch("store.over", mChkOver);
        if (mPwd != null) {
            String pwd = mPwd.getText().toString();
            if (pwd.length() > 0 && validatePwd(pwd) == null && mChkStorePwd.isChecked())
                mApp.setSetting("store.pwd", pwd);
        }
        if (mFile != null) {
            String file = mFile.getText().toString();
            if (!fileHasError())
                mApp.setSetting("store.file", file);
        }
    }

    /**
     * Restores the switches before reading the password, so the restored store-password switch
     * decides whether a saved password is put back in the field. setBackupInfo runs last so that
     * the labels match the restored file name.
     */
    public void loadState() {
        mApp.setSwitch("store.unmask", mChkUnmask);
        mApp.setSwitch("store.storepwd", mChkStorePwd);
        mApp.setSwitch("store.noencrypt", mChkNoEncrypt);
        mApp.setSwitch("store.over", mChkOver);
        String pwd = mApp.getSetting("store.pwd");
        if (mPwd != null && pwd != null && pwd.length() > 0 && validatePwd(pwd) == null && mChkStorePwd.isChecked())
            mPwd.setText(pwd);
        String file = mApp.getSetting("store.file");
        if (mFile != null && file != null && file.length() > 0)
            mFile.setText(file);
        setBackupInfo();
        App.d(TAG, "load state " + mChkOver.isChecked());
    }

    @Override
    public void onPause() {
        // Settings are persisted on every pause. That includes leaving for the permission, sign-in
        // or result activities, so the same values come back in onResume.
        super.onPause();
        storeState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate, so anything onCreate reads from the switches sees their layout
        // state, not the saved settings.
        loadState();
    }

    @Override
    protected void onDestroy() {
        // State is stored while the views are still intact, before the superclass teardown.
        storeState();
        super.onDestroy();
        // onCreate always binds, so the binding is released even if no service has connected yet.
        mCtx.unbindService(mServiceConnection);
        mMessageService = null;
    }

    private MessageService mMessageService = null;

    /**
     * Shared connection object. onCreate binds with it, onDestroy unbinds it, and
     * onServiceDisconnected rebinds with it so the same callbacks fire again when the service
     * returns.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            App.d(TAG, "onServiceConnected");
            // The service runs in-process, and the binder is cast to its LocalBinder to reach the
            // service instance. Every later message to the watch goes through this field.
            mMessageService = ((MessageService.LocalBinder) service).getService();
            // Callbacks arrive on the main thread only after onCreate has returned, so
            // mTxtGearAccts is assigned by the time sendCountRequest reads it.
            sendCountRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            App.d(TAG, "onServiceDisconnected");
            // Rebinds with BIND_AUTO_CREATE so the service is created again and onServiceConnected
            // restores mMessageService.
            mCtx.bindService(new Intent(mCtx, MessageService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    /**
     * Returns null when the request was handed to the service. Otherwise it returns the service's
     * error string, or a fixed message when no service is bound.
     */
    public String sendAcctsRequest() {
        String err;
        if (mMessageService != null) {
            App.d(TAG, "sendAcctsRequest");
            err = mMessageService.sendMessage("SendAccounts");
        } else
            err = "No connection to Gear";
        return err;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (App) getApplication();
        mCtx = getApplicationContext();
        // Binding happens before the views exist, which is fine because the connection callback
        // cannot run until this method returns.
        mCtx.bindService(new Intent(mCtx, MessageService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        String action = getIntent().getAction();
        // Any other action, including the two Gear actions handled at the end of this method,
        // leaves the activity in restore mode.
        mStore = (action != null && action.equals("info.altezo.gaservices.STORE"));

        setContentView(R.layout.activity_store);
        setTitle(mStore ? "Backup" : "Restore Accounts");
        mChkBackup = (CheckBox) findViewById(R.id.chkBackup);
        mChkBackupEnc = (CheckBox) findViewById(R.id.chkBackupEnc);
        mChkDrive = (CheckBox) findViewById(R.id.chkDrive);
        mChkDriveEnc = (CheckBox) findViewById(R.id.chkDriveEnc);
        mTxtBackup = (TextView) findViewById(R.id.txtBackup);
        mTxtBackupEnc = (TextView) findViewById(R.id.txtBackupEnc);
        mTxtDrive = (TextView) findViewById(R.id.txtDrive);
        mTxtDriveEnc = (TextView) findViewById(R.id.txtDriveEnc);
        mChkNoEncrypt = (Switch) findViewById(R.id.chkDlgNoEncrypt);
        mChkOver = (Switch) findViewById(R.id.chkDlgOver);
        mChkUnmask = (Switch) findViewById(R.id.chkDlgUnmask);
        mChkStorePwd = (Switch) findViewById(R.id.chkStorePwd);
        mTxtGearAccts = (TextView) findViewById(R.id.txtGearAccts);
        mFile = (EditText) findViewById(R.id.txtFile);
        // On Done, a valid name refreshes the local labels and starts a Drive check for both
        // extensions. Any other editor action clears the error marker. The handler returns false
        // so the default IME handling still runs.
        mFile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The action id is masked with IME_MASK_ACTION so only its action bits are
                // compared with IME_ACTION_DONE.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    if (!fileHasError()) {
                        setBackupInfo();
                        startDriveOperation(DRIVE_OP_CHECK, (String) null);
                    }
                } else
                    mFile.setError(null);
                return false;
            }
        });

        // The watch table is only meaningful for restore, where accounts or a count can come from
        // the Gear. In backup mode it stays in the layout but is invisible.
        if (mStore)
            findViewById(R.id.watchTable).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.watchTable).setVisibility(View.VISIBLE);
        FloatingActionButton fabtel = (FloatingActionButton) findViewById(R.id.fabtel);
        if (!mStore)
            fabtel.setImageResource(R.drawable.tel_from);
        fabtel.setCompatElevation(0f);
        // Saves to or restores from the local file. requestPermAct either returns true so the work
        // runs here, or starts a request whose answer comes back to onActivityResult under code
        // 102 (save) or 101 (restore).
        fabtel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String err = null;
                if (!fileHasError()) {
                    if (mStore) {
                        if (Companion.requestPermAct(Store.this, 102, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            err = doSave();
                            if (err != null) {
                                mApp.showToast(err, App.MTYPE.ERROR);
                            } else {
                                mApp.showToast("Accounts saved to " + getShortFileName(), App.MTYPE.INFO_LONG);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }});
                            }
                        }
                    } else {
                        if (Companion.requestPermAct(Store.this, 101, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            err = doRestore();
                            // A successful parse returns a summary that starts with "Added". Both
                            // that summary and null count as success and close the activity, and
                            // any other string is an error.
                            if (err != null && err.startsWith("Added")) {
                                mApp.showToast(err, App.MTYPE.INFO_LONG);
                                finish();
                            } else if (err != null)
                                mApp.showToast(err, App.MTYPE.ERROR);
                            else {
                                mApp.showToast("Accounts restored.", App.MTYPE.INFO_LONG);
                                finish();
                            }
                        }
                    }
                    // Labels are refreshed only after success, so an error leaves the error marker
                    // and labels as they were.
                    if (err == null || err.startsWith("Added"))
                        setBackupInfo();
                }
            }
        });

        FloatingActionButton fabdrive = (FloatingActionButton) findViewById(R.id.fabdrive);
        fabdrive.setCompatElevation(0f);

        // Writes in backup mode and reads in restore mode. The null parameter is never read by
        // those handlers, which take the file name from the field and the encrypt switch.
        fabdrive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!fileHasError())
                    startDriveOperation(mStore ? DRIVE_OP_WRITE : DRIVE_OP_READ, (String) null);
            }
        });

        FloatingActionButton fabdriveqs = (FloatingActionButton) findViewById(R.id.fabdriveqs);
        fabdriveqs.setCompatElevation(0f);

        // Checks Drive for both the .txt and .enc forms of the current name and fills in the Drive
        // labels.
        fabdriveqs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!fileHasError()) {
                    setBackupInfo();
                    startDriveOperation(DRIVE_OP_CHECK, (String) null);
                }
            }
        });

        FloatingActionButton fabtrash = (FloatingActionButton) findViewById(R.id.fabtrashStore);
        fabtrash.setCompatElevation(0f);
        // Collects both selection lists first and records the Drive count in mPending. It then
        // posts the Drive delete and the local delete to the main looper as separate messages.
        // They run after this handler returns, in the order posted, so the Drive request starts
        // before the local deletion and its toast.
        fabtrash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!fileHasError()) {
                    final ArrayList<String> tfiles = getTelBackups();
                    final ArrayList<String> gfiles = deleteDriveBackups();
                    mPending = gfiles.size();
                    int del = tfiles.size();
                    // Nothing selected produces only this toast, and neither deletion is posted.
                    if (mPending + del == 0)
                        mApp.showToast("No items selected", App.MTYPE.INFO);
                    if (mPending > 0) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                startDriveOperation(DRIVE_OP_DELETE, gfiles);
                            }
                        });
                    }
                    if (del > 0) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                deleteBackups();
                            }
                        });
                    }
                }
            }
        });

        if (!mStore) {
            FloatingActionButton fabFromWatch = (FloatingActionButton) findViewById(R.id.fabFromWatch);
            fabFromWatch.setCompatElevation(0f);
            fabFromWatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String err = sendAcctsRequest();
                    if (err != null) {
                        mApp.showToast(err, App.MTYPE.ERROR);
                    } else {
                        mApp.showToast("Sent request to gear", App.MTYPE.INFO);
                    }
                }
            });
        }

        // Clearing and then resetting the text forces the field to redraw. PasswordCharSequence
        // reads the unmask switch each time a character is fetched, so the new setting shows at
        // once. The listener reads mPwd only when it fires, after mPwd is assigned below.
        mChkUnmask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String pwd = mPwd.getText().toString();
                mPwd.setText("");
                mPwd.setText(pwd);
            }
        });
        mChkStorePwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        mPwd = (EditText) findViewById(R.id.txtDlgPwd);
        mPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String pwd = mPwd.getText().toString();
                    // The Done action on the password field does nothing here, and returning false
                    // lets the IME handle it normally.
                    if (pwd != null && pwd.length() > 0) {}
                }
                return false;
            }
        });

        // Keeps the length of the text and decides masking per character at read time: the real
        // character when unmask is on, '*' otherwise. subSequence returns the source text
        // unmasked.
        mPwd.setTransformationMethod(new PasswordTransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return new PasswordCharSequence(source);
            }
            class PasswordCharSequence implements CharSequence {
                private CharSequence mSource;
                public PasswordCharSequence(CharSequence source) {
                    mSource = source; // Store char sequence
                }
                public char charAt(int index) {
                    return (mChkUnmask.isChecked())?mSource.charAt(index) : '*'; // This is the important part
                }
                public int length() {
                    return mSource.length(); // Return default
                }
                public CharSequence subSequence(int start, int end) {
                    return mSource.subSequence(start, end); // Return default
                }
            }
        });

        // Handles intents from the watch. GEARACCOUNTS carries a plain backup in the "accts"
        // extra, which is parsed in place using the overwrite switch as it stands before onResume
        // restores the saved settings. GEARACCOUNTSCNT carries only a count, which is stored so
        // later count requests are suppressed.
        if (!mStore) {
            if ("info.altezo.gaservices.GEARACCOUNTS".equals(action)) {
                int[] counts = new int[3];
                String err = parsePlaindBackup(getIntent().getStringExtra("accts"), mChkOver.isChecked(), counts);
                // A result starting with "Added" means the parse ran. counts[0] then holds the
                // number of lines processed, which goes into the watch label before the activity
                // closes.
                if (err.startsWith("Added")) {
                    mApp.showToast(err, App.MTYPE.INFO_LONG);
                    mTxtGearAccts.setText("" + counts[0]);
                    finish();
                } else
                    mApp.showToast(err, App.MTYPE.ERROR);
            } else if ("info.altezo.gaservices.GEARACCOUNTSCNT".equals(action)) {
                // A missing "cnt" extra reads as 0, which still becomes a known count.
                int cnt = getIntent().getIntExtra("cnt", 0);
                mApp.showToast("Gear accts: " + cnt, App.MTYPE.INFO);
                mGearCnt = cnt;
                mTxtGearAccts.setText("" + cnt);
            }
        }
    }

    /**
     * Reuses the last signed-in account if its granted scopes include Drive.SCOPE_FILE. Otherwise
     * it launches sign-in for that scope and parks op and param in postSignin, and processSignIn
     * resumes the operation when the result arrives.
     */
    public void startDriveOperation(int op, String param) {
        Set<Scope> requiredScopes = new HashSet<>(1);
        requiredScopes.add(Drive.SCOPE_FILE);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount, op, param);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
            Intent intent = googleSignInClient.getSignInIntent();
            postSignin.putInt("op", op);
            postSignin.putString("param", param);
            startActivityForResult(intent, ACTIVITY_CODE_SIGN_IN);
        }
    }

    /**
     * List variant used only for deletions. It parks the list under the same "param" key, which
     * processSignIn reads back as a string list when op is DRIVE_OP_DELETE.
     */
    public void startDriveOperation(int op, ArrayList<String> param) {
        Set<Scope> requiredScopes = new HashSet<>(1);
        requiredScopes.add(Drive.SCOPE_FILE);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount, op, param);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
            Intent intent = googleSignInClient.getSignInIntent();
            postSignin.putInt("op", op);
            postSignin.putStringArrayList("param", param);
            startActivityForResult(intent, ACTIVITY_CODE_SIGN_IN);
        }
    }

    /**
     * Builds fresh Drive clients for this account and then runs the operation. The clients stay in
     * the fields for the Task callbacks.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount, int op, String param) {
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        doDriveOperation(op, param);
    }

    private void initializeDriveClient(GoogleSignInAccount signInAccount, int op, ArrayList<String> param) {
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        doDriveOperation(op, param);
    }

    /**
     * Starts both the root-folder and create-contents tasks for every operation, and each handler
     * waits for both with whenAll. param is cast by operation, to a list for delete and to a
     * String otherwise, so the op code and parameter type must match.
     */
    private void doDriveOperation(int op, final Object param) {
        if (mDriveClient == null || mDriveResourceClient == null) {
            mApp.showToast("Can't complete G drive operation", App.MTYPE.ERROR);
            return;
        }
        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        switch (op) {

        case DRIVE_OP_READ:
            processOpRead(op, (String) param, rootFolderTask, createContentsTask);
            break;
        case DRIVE_OP_WRITE:
            processOpWrite(op, (String) param, rootFolderTask, createContentsTask);
           break;
        case DRIVE_OP_DELETE:
            processOpDelete(op, (ArrayList<String>) param, rootFolderTask, createContentsTask);
            break;
        case DRIVE_OP_CHECK:
            processOpCheck(op, (String) param, rootFolderTask, createContentsTask);
            break;
        }
    }

    /**
     * Finds files in the Drive root whose title equals the current name, sorted by modification
     * date with the newest first, and restores from the first one. The name and overwrite flag are
     * captured now, so changing the widgets while the tasks run has no effect.
     */
    private void processOpRead(int op, String param, final Task<DriveFolder> rootFolderTask, final Task<DriveContents> createContentsTask) {
        final String fileName = getFileName();
        final boolean over = mChkOver.isChecked();
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<MetadataBuffer>>() {
                    @Override
                    public Task<MetadataBuffer> then(@NonNull Task<Void> task)
                            throws Exception {
                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents result = createContentsTask.getResult();
                        SortOrder sortOrder = new SortOrder.Builder()
                                .addSortDescending(SortableField.MODIFIED_DATE).build();
                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                                .setSortOrder(sortOrder)
                                .build();
                        return mDriveResourceClient.queryChildren(parent, query);
                    }
                })
                .addOnSuccessListener(this,
                        new OnSuccessListener<MetadataBuffer>() {
                            @Override
                            public void onSuccess(MetadataBuffer meta) {
                                // An empty result means no file with that title exists in the
                                // root, and the restore stops with a not-found toast.
                                if (meta == null || meta.getCount() == 0) {
                                    mApp.showToast("GDrive file not found " + fileName, App.MTYPE.ERROR);
                                    return;
                                }
                                // Because of the descending sort, index 0 is the most recently
                                // modified of any files sharing this title.
                                Metadata d = meta.get(0);
                                App.d(TAG, "count " + meta.getCount() + " " + d.getDriveId().encodeToString() + " " + d.getDriveId().asDriveFile());
                                if (d == null) {
                                    mApp.showToast("GDrive file not found " + fileName, App.MTYPE.ERROR);
                                } else {
                                    DriveFile file = d.getDriveId().asDriveFile();
                                    if (file != null) {
                                        // Opens the file read-only, reads it line by line and
                                        // rejoins the lines with "\n", so line-based parsing sees
                                        // the same layout that was written.
                                        final Task<DriveContents> openFileTask = mDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY);
                                        openFileTask.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                                            @Override
                                            public Task<Void> then(@NonNull Task<DriveContents> task)
                                                    throws Exception {
                                                DriveContents contents = task.getResult();
                                                try (BufferedReader reader = new BufferedReader(
                                                        new InputStreamReader(contents.getInputStream()))) {
                                                    StringBuilder builder = new StringBuilder();
                                                    String line;
                                                    while ((line = reader.readLine()) != null) {
                                                        builder.append(line).append("\n");
                                                    }
                                                    String err = null;
                                                    // The extension, which getFileName always appends,
                                                    // picks the parser. The encrypted parser receives
                                                    // the rebuilt text as bytes.
                                                    if (fileName.endsWith(ENC_EXT)) {
                                                        err = parseEncryptedBackup(builder.toString().getBytes(), over);
                                                    } else if (fileName.endsWith(PLAIN_EXT)) {
                                                        err = parsePlaindBackup(new String(builder.toString()), over, null);
                                                    }
                                                    if (err != null) {
                                                        // As with the local restore, a result starting with
                                                        // "Added" means success: the Drive label is filled
                                                        // in and the activity closes on the UI thread. Any
                                                        // other non-null result is shown as an error.
                                                        if (err.startsWith("Added")) {
                                                            mApp.showToast(err, App.MTYPE.INFO_LONG);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (fileName.endsWith(ENC_EXT)) {
                                                                        mTxtDriveEnc.setText(fileName);
                                                                    } else if (fileName.endsWith(PLAIN_EXT)) {
                                                                        mTxtDrive.setText(fileName);
                                                                    }
                                                                    finish();
                                                                }
                                                            });
                                                        } else
                                                            mApp.showToast(err, App.MTYPE.ERROR);
                                                    }
                                                }
                                                // After reading, the opened contents are released by
                                                // discarding them, and that discard task becomes the
                                                // result of the chain.
                                                return mDriveResourceClient.discardContents(contents);
                                            }
                                        })
                                                .addOnSuccessListener(Store.this, new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                    }
                                                });
                                    }
                                }
                            }
                        })
                .addOnFailureListener(this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                App.e(TAG, "Unable to find file " + e);
                                mApp.showToast(e.getMessage(), App.MTYPE.ERROR);
                            }
                        });
    }

    /**
     * Does nothing for an empty list. Otherwise it queries the root for any title in the list
     * through an OR of equality filters and deletes every match. When several files share a title,
     * all of them are removed, not just the newest.
     */
    private void processOpDelete(int op, final ArrayList<String> param, final Task<DriveFolder> rootFolderTask, final Task<DriveContents> createContentsTask) {
        if (param == null || param.size() == 0)
            return;
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<MetadataBuffer>>() {
                    @Override
                    public Task<MetadataBuffer> then(@NonNull Task<Void> task)
                            throws Exception {
                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents result = createContentsTask.getResult();
                        SortOrder sortOrder = new SortOrder.Builder()
                                .addSortAscending(SortableField.MODIFIED_DATE).build();
                        Query.Builder query = new Query.Builder();
                        ArrayList<Filter> filters = new ArrayList<>();
                        for (String title: param)
                            filters.add(Filters.eq(SearchableField.TITLE, title));
                        Filter or = Filters.or(filters);
                        Query q = query
                                .setSortOrder(sortOrder)
                                .addFilter(or)
                                .build();
                        return mDriveResourceClient.queryChildren(parent, q);
                    }
                })
                .addOnSuccessListener(this,
                        new OnSuccessListener<MetadataBuffer>() {
                            @Override
                            public void onSuccess(MetadataBuffer meta) {
                                if (meta != null) {
                                    for (int i = 0; i < meta.getCount(); i++) {
                                        Metadata d = meta.get(i);
                                        // Each match is deleted with its own request. The title
                                        // passed along decides which label and checkbox to clear
                                        // when that request succeeds.
                                        deleteDriveFile(d, d.getTitle());
                                    }
                                }
                            }
                        })
                .addOnFailureListener(this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                App.e(TAG, "Didn't find files on GDrive " + e);
                            }
                        });
    }

    /**
     * Deletes one file. On success it clears the label and checkbox matching the title's
     * extension, .txt for plain and .enc for encrypted.
     */
    private void deleteDriveFile(Metadata d, final String param) {
        DriveFile file = d.getDriveId().asDriveFile();
        if (file != null && mDriveResourceClient != null)
            mDriveResourceClient.delete(file)
                    .addOnSuccessListener(this,
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (param.endsWith(PLAIN_EXT)) {
                                                mTxtDrive.setText("");
                                                mChkDrive.setChecked(false);
                                            } else if (param.endsWith(ENC_EXT)) {
                                                mTxtDriveEnc.setText("");
                                                mChkDriveEnc.setChecked(false);
                                            }
                                        }
                                    });
                                }
                            })
                    .addOnFailureListener(this,
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    App.e(TAG, "Can't delete file" + e);
                                }
                            });
    }

    /**
     * Queries the root for files titled with either the .enc or the .txt form of the current name.
     * A label is set only for a name that was found, so labels from an earlier check stay when a
     * file is now missing.
     */
    private void processOpCheck(int op, String param, final Task<DriveFolder> rootFolderTask, final Task<DriveContents> createContentsTask) {
        final String encFile = getFileName(false);
        final String plainFile = getFileName(true);
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<MetadataBuffer>>() {
                    @Override
                    public Task<MetadataBuffer> then(@NonNull Task<Void> task)
                            throws Exception {
                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents result = createContentsTask.getResult();
                        SortOrder sortOrder = new SortOrder.Builder()
                                .addSortAscending(SortableField.TITLE).build();

                        Query query = new Query.Builder()
                                .addFilter(Filters.or(Filters.eq(SearchableField.TITLE, encFile), Filters.eq(SearchableField.TITLE, plainFile)))
                                .setSortOrder(sortOrder)
                                .build();
                        return mDriveResourceClient.queryChildren(parent, query);
                    }
                })
                .addOnSuccessListener(this,
                        new OnSuccessListener<MetadataBuffer>() {
                            @Override
                            public void onSuccess(MetadataBuffer meta) {
                                boolean encFound = false;
                                boolean plainFound = false;
                                if (meta != null) {
                                    for (int i = 0; i < meta.getCount(); i++) {
                                        Metadata d = meta.get(i);
                                        // Duplicates of the same title just set the same flag
                                        // again. The loop stops early once both names have been
                                        // seen.
                                        if (d.getTitle().equals(encFile))
                                            encFound = true;
                                        else if (d.getTitle().equals(plainFile))
                                            plainFound = true;
                                        if (encFound && plainFound)
                                            break;
                                    }
                                    // Index 0 is the plain file and index 1 the encrypted one. The
                                    // array is final so the UI runnable can read it.
                                    final boolean [] found = { plainFound, encFound };
                                    App.d(TAG, "found " + plainFound + " " + encFound);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (found[0]) {
                                                mTxtDrive.setText(plainFile);
                                            }
                                            if (found[1]) {
                                                mTxtDriveEnc.setText(encFile);
                                            }
                                        }
                                    });
                                    // The toast counts distinct names found, from 0 to 2, not
                                    // files. For example, two copies of only the .enc file report
                                    // "1 backups found".
                                    if (!found[0] && !found[1])
                                        mApp.showToast("No backups on GDrive", App.MTYPE.INFO);
                                    else {
                                        int cnt = 0;
                                        for (boolean b : found)
                                            if (b)
                                                cnt++;
                                        mApp.showToast(cnt + " backups found on GDrive", App.MTYPE.INFO);
                                    }
                                }
                            }
                        })
                .addOnFailureListener(this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                App.e(TAG, "Didn't find files on GDrive " + e);
                            }
                        });
    }



    /**
     * Builds the payload before any Drive call, so password or empty-list errors appear as toasts
     * at once. If load is still null when the continuation runs, it throws, and the exception
     * message reaches the failure listener's toast.
     */
    private void processOpWrite(int op, String param, final Task<DriveFolder> rootFolderTask, final Task<DriveContents> createContentsTask) {
        String[] el = { null, null};
        final String fileName = getFileName();
        if (mStore) {
            el = makeLoad();
            if (el[0] != null) {
                mApp.showToast(el[0], App.MTYPE.ERROR);
                return;
            }
            if (el[1] == null) {
                mApp.showToast("Can't read accounts from phone", App.MTYPE.ERROR);
                return;
            }
        }
        final String load = el[1];
        Tasks.whenAll(rootFolderTask, createContentsTask).continueWithTask(new Continuation<Void, Task<DriveFile>>() {
            @Override
            public Task<DriveFile> then(@NonNull Task<Void> task)
                    throws Exception {
                DriveFolder parent = rootFolderTask.getResult();
                DriveContents contents = createContentsTask.getResult();
                OutputStream outputStream = contents.getOutputStream();
                // The try-with-resources block closes the writer, and with it the contents stream,
                // before the contents are handed to createFile.
                try (Writer writer = new OutputStreamWriter(outputStream)) {
                    if (load == null)
                        throw new Exception("Can't read accounts. Unknown error");
                    writer.write(load);
                }
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(fileName)
                        .setMimeType("text/plain")
                        .setStarred(true).build();
                // With overwrite on, createFile gets ExecutionOptions built with conflict strategy
                // 0. Otherwise the plain overload is used. Either way a new file with this title
                // is created in the root, which is why read picks the newest by modification date.
                ExecutionOptions opts = new ExecutionOptions.Builder().setConflictStrategy(0).build();
                return mChkOver.isChecked() ? mDriveResourceClient.createFile(parent, changeSet, contents, opts) : mDriveResourceClient.createFile(parent, changeSet, contents);
            }
        })
                .addOnSuccessListener(this,
                        new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile driveFile) {
                                mApp.showToast("Created file on GDrive: " + fileName, App.MTYPE.INFO_LONG);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The label is chosen by the extension of the captured
                                        // name, matching the plain/encrypted naming in
                                        // getFileName.
                                        if (fileName.endsWith("txt"))
                                            mTxtDrive.setText(fileName);
                                        else if (fileName.endsWith("enc"))
                                            mTxtDriveEnc.setText(fileName);
                                    }
                                });
                            }
                        })
                .addOnFailureListener(this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                App.e(TAG, "Unable to create file" + e);
                                mApp.showToast(e.getMessage(), App.MTYPE.ERROR);
                            }
                        });
    }

    /**
     * Checks whatever the password field holds at the moment of the call.
     */
    public String validatePwd() {
        return validatePwd(mPwd.getText().toString());
    }

    /**
     * Requires at least PWD_LEN characters and at least one uppercase letter, one lowercase letter
     * and one digit. Other characters are allowed but count toward none of these. For example,
     * "Abcdef1" passes and "abcdefg1" fails for lack of an uppercase letter. A string shorter than
     * the minimum reports only the length error.
     */
    public static String validatePwd(String pwd) {
        String err = null;
        if (pwd.length() < PWD_LEN)
            err = "Password too short (min: " + PWD_LEN + " chars)";
        else {
            boolean lower = false;
            boolean upper = false;
            boolean digit = false;
            for (char ch : pwd.toCharArray()) {
                if (Character.isUpperCase(ch))
                    upper = true;
                else if (Character.isLowerCase(ch))
                    lower = true;
                else if (Character.isDigit(ch))
                    digit = true;
            }
            if (!lower || !upper || !digit)
                err = "Password should contain 1 lower, 1 upper case, and 1 digit";
        }
        return err;
    }

    /**
     * The encrypt switch drives the name: "no encrypt" on gives .txt, off gives .enc.
     */
    String getShortFileName() {
        return getShortFileName(mChkNoEncrypt.isChecked());
    }

    String getFileName() {
        return getFileName(mChkNoEncrypt.isChecked());
    }

    /**
     * Uses the field text as the base when it is non-empty and valid, and the default otherwise.
     * For example, "mine" with plain gives "mine.txt", while "a b" gives "gac-codes.txt" and also
     * flags the field through fileHasError.
     */
    String getFileName(boolean plain) {
        return (mFile != null && mFile.getText().length()!=0 && !fileHasError())?
                mFile.getText().toString() + '.' + (plain ? PLAIN_EXT : ENC_EXT) :
                BACKUP_FILE + "." + (plain ? PLAIN_EXT : ENC_EXT);
    }

    /**
     * Same fallback rule without an extension. The local read and write paths append the extension
     * themselves.
     */
    String getFileBase() {
        return (mFile != null && mFile.getText().length()!=0 && !fileHasError()) ? mFile.getText().toString() : BACKUP_FILE;
    }

    /**
     * Display form only, for example "Download/mine.enc", built from the BACKUP_DIR constant and
     * not from the real directory path.
     */
    String getShortFileName(boolean plain) {
        String file = getFileName(plain);
        return BACKUP_DIR + '/' + file;
    }

    /**
     * Sign-in results go to processSignIn. Every other result is treated as a permission answer
     * carrying "code", "permissions" and "grants" extras, where code 101 restores, 102 saves and
     * 103 deletes local backups. Restore and save close the activity whatever their outcome, and a
     * refused grant also closes it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        App.d(TAG, "onActivityResult " + resultCode + " " + requestCode);
        if (requestCode == ACTIVITY_CODE_SIGN_IN) {
            processSignIn(requestCode, resultCode, data);
            return;
        }
        if (resultCode == RESULT_OK) {
            int code = data.getIntExtra("code", 0);
            String[] permissions = data.getStringArrayExtra("permissions");
            int[] grants = data.getIntArrayExtra("grants");
            App.e(TAG, "onActivityResult " + code + " " + permissions[0] + " " + grants[0]);
            switch (code) {
            case 101:
                if (Companion.isPermissionGranted(code, permissions, grants)) {
                    App.e(TAG, "onActivityResult " + code + " " + permissions[0] + " " + grants[0]);
                    String err = doRestore();
                    if (err != null && err.startsWith("Added"))
                        mApp.showToast(err, App.MTYPE.INFO_LONG);
                    else if (err != null)
                        mApp.showToast(err, App.MTYPE.ERROR);
                    else
                        mApp.showToast("Accounts restored.", App.MTYPE.INFO_LONG);
                    finish();
                } else {
                    mApp.showToast("Read permisions denied, quitting", App.MTYPE.ERROR);
                    finish();
                }
                break;
            case 102:
                if (Companion.isPermissionGranted(code, permissions, grants)) {
                    String err = doSave();
                    if (err != null)
                        mApp.showToast(err, App.MTYPE.ERROR);
                    else
                        mApp.showToast("Accounts saved to " + getShortFileName(), App.MTYPE.INFO_LONG);
                    finish();
                } else {
                    mApp.showToast("Write permisions denied, quitting", App.MTYPE.ERROR);
                    finish();
                }
                break;
            case 103:
                if (Companion.isPermissionGranted(code, permissions, grants)) {
                    App.e(TAG, "onActivityResult " + code + " " + permissions[0] + " " + grants[0]);
                    // The deletion refused earlier in deleteBackups runs here once permission is
                    // granted. Its return value is only reported by its own toast.
                    doDeleteBackups();
                } else {
                    mApp.showToast("Read permisions denied, quitting", App.MTYPE.ERROR);
                    finish();
                }
                break;
            }
        } else {
            App.e(TAG, "onActivityResult " + resultCode);
            mApp.showToast("Could not get read/write permission for ext storage. Grant them manually in Android's 'Settings'", App.MTYPE.ERROR);
        }
    }

    /**
     * Resumes the operation parked in postSignin with the freshly signed-in account. A missing op
     * reads as -1, which matches no case in doDriveOperation.
     */
    private void processSignIn(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_CODE_SIGN_IN:
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    // A delete keeps its file list as a string list, the other operations one string.
                    if (postSignin.getInt("op", -1) == DRIVE_OP_DELETE)
                        initializeDriveClient(getAccountTask.getResult(), DRIVE_OP_DELETE, postSignin.getStringArrayList("param"));
                    else
                        initializeDriveClient(getAccountTask.getResult(), postSignin.getInt("op", -1), postSignin.getString("param"));
                } else {
                    Log.e(TAG, "Sign-in failed");
                    mApp.showToast("Drive sign in failed", App.MTYPE.ERROR);
                }
            } else {
                App.e(TAG, "Sign-in cancelled");
                mApp.showToast("Drive sign in cacncelled, code " + resultCode, App.MTYPE.ERROR);
            }
            break;
        }
    }


    /**
     * Writes one line per account in the form "account:code:order". For example, account "a", code
     * "X" and order 2 give "a:X:2\n". parsePlaindBackup reads this same colon-separated layout
     * back.
     */
    public static String makeBackupString(ArrayList<AccountModel> list) {
        String str = "";
        for (AccountModel m : list)
            str+= m.account+":"+m.code+":"+m.order+"\n";
        return str;
    }

    /**
     * Cuts the string into B64_LEN-character lines, each ending in "\n", with a shorter last line
     * when the length is not a multiple of 64. An empty input gives an empty string.
     */
    String slice(String load) {
        String ret = "";
        for (int i = 0; i < load.length(); i += B64_LEN) {
            int end = (i + B64_LEN > load.length()) ? load.length() : i + B64_LEN;
            ret += load.substring(i, end);
            ret += "\n";
        }
        return ret;
    }

    /**
     * Lays out the marker lines and the wrapped signature and cipher in exactly the order that
     * parseEncryptedBackup scans for them.
     */
    String makeBase64(String sign, String load) {
        String ret = "";
        ret += SIG_BEG + "\n";
        ret += slice(sign);
        ret += SIG_END + "\n";
        ret += ACCTS_BEG + "\n";
        ret += slice(load);
        ret += ACCTS_END + "\n";
        return ret;
    }

    /**
     * Writes the payload's default-charset bytes to Downloads/<base>.<ext>. An existing file is
     * refused unless overwrite is on. Returns null on success or the exception message on failure.
     */
    String writeToFile(String load, String ext, boolean over) {
        String err = null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = dir.getAbsolutePath() + "/" + getFileBase() + '.' + ext;
        File gac = new File(path);
        if (gac.exists() && !over) {
            err = "Backup file exists. Use 'Overwrite' flag";
        } else {
            try {
                FileOutputStream f = new FileOutputStream(gac);
                f.write(load.getBytes());
                f.close();
            } catch (Exception e) {
                err = e.getMessage();
            }
        }
        return err;
    }

    String removeWhites(String s) {
        // Strips whitespace and hyphens from a code, so "abcd efgh" and "abcd-efgh" both become
        // "abcdefgh" before validation.
        return s.replaceAll("[\\s\\t\\n-]", "");
    }

    /**
     * Parses lines of "account:code[:order]". An order that is missing or not a number becomes
     * 1000000. Each line counts as processed. A line is saved only when both the account and the
     * code validate, and a successful save counts as updated if the account existed before, or as
     * added otherwise. Invalid lines and failed saves end up in the ignored figure. For non-blank
     * input the result always starts with "Added", which callers test for success.
     */
    String parsePlaindBackup(String load, boolean over, int[] counts) {
        int i = 0;
        String err = null;
        if (counts != null) { counts[0] = 0; counts[1] = 0; counts[2] = 0; }
        if (load.trim().length()==0)
            err = "No accounts found in backup";
        else {
            int processed = 0, added = 0, updated = 0;
            // split drops trailing empty strings, so a final newline does not add an extra
            // processed line.
            String[] arr = load.split("\\n");
            for (String s : arr) {
                String pair[] = s.split(":");
                // An order that is missing or fails to parse keeps this value.
                int ord = 1000000;
                String acct = pair[0];
                String code = removeWhites(pair.length > 1 ? pair[1] : "");
                if (pair.length > 2) {
                    String order = pair[2];
                    try {
                        ord = new Integer(order);
                    } catch (Exception e) {
                    }
                }
                App.d(TAG, "pair " + acct);
                processed++;
                if (Scanner.validateAccount(acct) == null && Scanner.validateCode(code) == null) {
                    // Existence is checked before the save, so the count reflects whether this
                    // line added a new account or replaced an existing one.
                    boolean exists = mApp.accountExists(acct);
                    App.d(TAG, "parseplain " + over);
                    AccountModel m = new AccountModel(false, acct, code, ord);
                    // The overwrite flag is passed to the save. An error from the save leaves the
                    // line uncounted in both added and updated, so it shows up as ignored.
                    String e = mApp.saveAccount(m, over);
                    App.d(TAG, "save err " + e);
                    if (e == null) {
                        if (exists)
                            updated++; else added++;
                    }
                } else
                    App.d(TAG, "err " + Scanner.validateAccount(acct) + " " + Scanner.validateCode(code));
            }
            // For example, three lines with one new account, one existing account saved, and one
            // that fails validation give "Added: 1, updated: 1, ignored due errors: 1". counts,
            // when given, receives processed, added and updated in that order.
            if (i == 0) {
                err = "Added: " + added + ", updated: " + updated + ", ignored due errors: " + (processed - added - updated);
                if (counts != null) {
                    counts[0] = processed; counts[1] = added; counts[2] = updated;
                }
            }
        }
        return err;
    }

    /**
     * Scans the lines with two flags. After the signature start marker, lines are joined without
     * newlines until the end marker, and the accounts block works the same way, undoing the
     * wrapping done by slice. Lines outside both blocks are ignored. It then needs both parts and
     * a valid password, decrypts the accounts, signs the result and compares it with the stored
     * signature. Only a match goes on to the plain parser.
     */
    String parseEncryptedBackup(byte[]load, boolean over) {
        String err = null;
        String[] arr = new String(load).split("\\n");
        boolean insign = false, inaccts = false;
        String sign = "";
        String accts = "";
        for (String s : arr) {
            // Blank lines are skipped everywhere, so empty lines inside a block do not break the
            // joined text.
            if (s.trim().length()==0)
                continue;
            if (s.equals(SIG_BEG))
                insign = true;
            else if (s.equals(ACCTS_BEG))
                inaccts = true;
            else if (insign)
                if (s.equals(SIG_END))
                    insign = false;
                else
                    sign += s;
            else if (inaccts)
                if (s.equals(ACCTS_END))
                    inaccts = false;
                else
                    accts += s;
        }
        if (sign.length()==0 || accts.length() == 0)
            err = "No dignature or accounts found";
        else {
            String pwd = mPwd.getText().toString();
            // The password must pass the same rule that makeLoad enforces when saving, so a
            // password that could never have encrypted a backup is rejected before Crypto is used.
            if (pwd.length()==0 || validatePwd() != null)
                err = "Vaid password not provided";
            else {
                Crypto crypto = new Crypto(pwd);
                String plain = crypto.decrypt(accts);
                String newsign = crypto.sign(plain);
                // On a mismatch nothing is imported. The two signatures are only written to the
                // debug log.
                if (!newsign.equals(sign)) {
                    err = "Can't verify signature";
                    App.d(TAG, newsign + ' ' + sign);
                } else
                    err = parsePlaindBackup(plain, over, null);
            }
        }
        return err;

    }

    /**
     * Reads the whole file with a single read into a buffer sized to its length, then picks the
     * parser by extension. The not-found message uses getShortFileName, which follows the same
     * encrypt switch that doRestore uses to choose ext.
     */
    String readFromFile(String ext, boolean over) {
        String err = null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = dir.getAbsolutePath() + "/" + getFileBase() + '.' + ext;
        File gac = new File(path);
        if (!gac.exists()) {
            err = "Couldn't find file: " + getShortFileName();
        } else {
            byte[] data;
            try {
                FileInputStream f = new FileInputStream(gac);
                // The buffer length is the file length cast to int.
                data = new byte[(int) gac.length()];
                f.read(data);
                f.close();
            } catch (Exception e) {
                err = e.getMessage();
                return err;
            }
            if (ext.equals(ENC_EXT))
                err = parseEncryptedBackup(data, over);
            else
                err = parsePlaindBackup(new String(data), over, null);
        }
        return err;
    }

    /**
     * Returns a pair: index 0 holds an error or null, and index 1 holds the payload or null. With
     * encryption, the password must validate, then the plain lines are signed, encrypted and
     * framed with makeBase64. Without encryption, the payload is the plain lines. An empty account
     * list yields only the error.
     */
    public String[] makeLoad() {
        String []ret = { null, null };
        ArrayList<AccountModel> list = mApp.loadAccounts();
        if (list.isEmpty())
            ret[0] = "No accounts stored. Nothing to backup";
        else {
            String load = makeBackupString(list);
            if (!mChkNoEncrypt.isChecked()) {
                ret[0] = validatePwd();
                if (ret[0] == null) {
                    Crypto crypto = new Crypto(mPwd.getText().toString());
                    String sign = crypto.sign(load);
                    String cipher = crypto.encrypt(load);
                    ret[1] = makeBase64(sign, cipher);
                }
            } else
                ret[1] = load;
        }
        return ret;
    }

    /**
     * Picks .enc or .txt by the same switch that makeLoad used, so an encrypted payload always
     * lands in a .enc file and plain lines in a .txt file.
     */
    public String doSave() {
        String [] el = makeLoad();
        String err;
        if (el[0] != null)
            err = el[0];
        else if (el[1] == null)
            err = "Can't save accounts";
        else if (!mChkNoEncrypt.isChecked())
            err = writeToFile(el[1], ENC_EXT, mChkOver.isChecked());
        else
            err = writeToFile(el[1], PLAIN_EXT, mChkOver.isChecked());
        return err;
    }

    /**
     * An encrypted restore checks the password before touching the file, and a plain restore reads
     * directly. Both honour the overwrite switch when saving accounts.
     */
    public String doRestore() {
        boolean over = mChkOver.isChecked();
        App.d(TAG, "restore " + over);
        String err;
        if (!mChkNoEncrypt.isChecked()) {
            err = validatePwd();
            if (err == null)
                err = readFromFile(ENC_EXT, over);
        } else
            err = readFromFile(PLAIN_EXT, over);
        return err;
    }

    /**
     * Ignored in backup mode. The update is posted to the UI thread, so this may be called from
     * any thread. It stores the count so that later count requests are suppressed.
     */
    public void updateGearCount(final int cnt) {
        if (mStore)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGearCnt = cnt;
                if (mTxtGearAccts != null)
                    mTxtGearAccts.setText(mGearCnt.toString());
            }});
    }
}
