/*
 * Runs a short-lived activity that either shows a one-button message dialog or asks the user for a
 * runtime permission on behalf of other code. Activity callers use requestPermAct and get the
 * grant back through setResult. Any other context uses requestPerm, and its result is forwarded to
 * the bound MessageService. Both start this activity with the perm_intent action and the extras
 * perm, code, owner and activity. processIntent reads them, binds MessageService and calls
 * ActivityCompat.requestPermissions, then onRequestPermissionsResult routes the answer and
 * finishes.
 */
package info.altezo.gaservices;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

public class Companion extends Activity
            implements ActivityCompat.RequestPermissionsRequestCodeValidator {
    /**
     * Request codes for requestPermissions. isPermissionGranted maps them back to a permission,
     * and the write and delete codes both mean WRITE_EXTERNAL_STORAGE.
     */
    public static final int CAMERA_PERM_REQUEST = 100;
    public static final int EXT_STORAGE_READ_REQUEST = 101;
    public static final int EXT_STORAGE_WRITE_REQUEST = 102;
    public static final int EXT_STORAGE_DELETE_REQUEST = 103;
    public static String TAG = "GAC-COMP";

    public static String PACKAGE_NAME = null;

    /**
     * Values of the service extra that pick where a non-activity permission result goes; only
     * MESSAGE_SERVICE has a handler in onRequestPermissionsResult.
     */
    static public int MESSAGE_SERVICE = 0;
    static public int FILE_SERVICE = 1;

    private Context mCtx;
    public AlertDialog mDlg = null;
    /**
     * Filled by mServiceConnection once MessageService binds; results from requestPerm can only be
     * forwarded while it is non-null.
     */
    private MessageService mMessageService = null;
    private boolean mPaused = false;
    private boolean mNewInstance = false;

    /**
     * Maps the request code to its permission, then finds the first entry in permissions with that
     * name, ignoring case, and reports whether its grant is PERMISSION_GRANTED. The loop stops at
     * that first match even when it is denied. An unknown code, or a permission that is absent,
     * gives false. Example: code 103 looks for WRITE_EXTERNAL_STORAGE; with permissions [CAMERA,
     * WRITE_EXTERNAL_STORAGE] and grants [0, -1] the result is false.
     */
    static public boolean isPermissionGranted(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        boolean ret = false;
        String lookingFor;

        if (requestCode == EXT_STORAGE_READ_REQUEST) {
            lookingFor = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else if ((requestCode == EXT_STORAGE_WRITE_REQUEST)
                || (requestCode == EXT_STORAGE_DELETE_REQUEST)) {
            lookingFor = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (requestCode == CAMERA_PERM_REQUEST) {
            lookingFor = Manifest.permission.CAMERA;
        } else {
            App.d(TAG, "isPermissionsGranted, bad code " + requestCode);
            return ret;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].equalsIgnoreCase(lookingFor)) continue;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                App.d(TAG, "onPermissions granted for " + lookingFor);
                ret = true;
            }
            break;
        }

        return ret;
    }

    /**
     * CAMERA and READ_EXTERNAL_STORAGE get fixed codes. WRITE_EXTERNAL_STORAGE passes the caller's
     * requestCode through, so write and delete requests stay distinct. Unknown permissions give 0.
     * Example: (WRITE_EXTERNAL_STORAGE, 103) gives 103, but requestPerm passes 0 and so gets 0.
     */
    static public int getPermCode(String perm, int requestCode) {
        int code = 0;
        if (perm.equals(Manifest.permission.CAMERA)) {
            code = CAMERA_PERM_REQUEST;
        } else if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            code = EXT_STORAGE_READ_REQUEST;
        } else if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            code = requestCode;
        } else {
            App.d(TAG, "requestPerm: unknown Permission " + perm);
        }

        return code;
    }

    /**
     * Returns true at once when the permission is already held. Otherwise it starts this activity
     * for a result and returns false, and the caller's onActivityResult later receives the code,
     * permissions and grants extras.
     */
    static public boolean requestPermAct(@NonNull Activity act, int requestCode,
                                         @NonNull String perm) {
        boolean result = true;

        if (ContextCompat.checkSelfPermission(act, perm)
                != PackageManager.PERMISSION_GRANTED) {
            int code = getPermCode(perm, requestCode);
            Intent intent = new Intent(act, Companion.class);
            intent.setAction(act.getString(R.string.perm_intent));
            intent.putExtra("perm", new String[] { perm });
            intent.putExtra("code", code);
            intent.putExtra("owner", App.PACKAGE_NAME);
            intent.putExtra("activity", true);

            act.startActivityForResult(intent, requestCode);
            result = false;
        } else {
            App.d(TAG, perm + " already granted");
        }

        return result;
    }

    /**
     * Like requestPermAct but for non-activity contexts. It starts from the application context
     * with FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs, and records which
     * service should get the result.
     */
    static public boolean requestPerm(@NonNull Context ctx, int service,
                                         @NonNull String perm) {
        boolean result = true;

        if (ContextCompat.checkSelfPermission(ctx, perm)
                != PackageManager.PERMISSION_GRANTED) {
            int code = getPermCode(perm, 0);
            Context appCtx = ctx.getApplicationContext();

            Intent intent = new Intent(appCtx, Companion.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(appCtx.getString(R.string.perm_intent));
            intent.putExtra("perm", new String[] { perm });
            intent.putExtra("code", code);
            intent.putExtra("owner", App.PACKAGE_NAME);
            intent.putExtra("activity", false);
            intent.putExtra("service", service);

            ctx.startActivity(intent);
            result = false;
        } else {
            App.d(TAG, perm + " already granted");
        }

        return result;
    }

    /**
     * The first call on an Intent returns true and marks it old, so every later call on the same
     * Intent object returns false.
     */
    public static boolean checkUpdateIntent(Intent intent) {
        boolean ret = true;
        if (intent.getBooleanExtra("old", false)) ret = false;
        intent.putExtra("old", true);

        return ret;
    }

    /**
     * Bound and unbound through mCtx, the application context, in processIntent, onDestroy and the
     * rebind below.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            App.d(TAG, "onServiceConnected");
            MessageService.LocalBinder mb = (MessageService.LocalBinder) iBinder;
            mMessageService = mb.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            App.d(TAG, "onServiceDisconnected");
            // rebind so the message service is brought back
            mCtx.bindService(new Intent(mCtx, MessageService.class),
                    this, Context.BIND_AUTO_CREATE);
        }
    };

    private boolean mFinished = false;

    @Override
    protected void onPause() {
        super.onPause();
        App.d(TAG, "onPause " + getIntent().getAction() );
        mPaused = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        App.d(TAG, "onNewIntent " + intent.getAction());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getApplicationContext();
        App.d(TAG, "onCreate " + getIntent().getAction() );

        processIntent(getIntent(), savedInstanceState);
    }

    /**
     * Starts a new instance with the dummy action unless the current action is null or already the
     * dummy one. This keeps a dummy from launching another. processIntent finishes such an
     * instance at once, since its action is neither dlg_intent nor perm_intent.
     */
    public void launchDummy() {
        Intent cur = getIntent();
        String cura = cur.getAction();

        String action = "info.altezo.gaservices.dummy";

        if ((cura != null) && (!cura.equals(action))) {
            Intent intent = new Intent(mCtx, Companion.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(action);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only after a connection delivered the service. The field is cleared so that
        // later code sees the service as gone.
        if (mMessageService != null) {
            mCtx.unbindService(mServiceConnection);
            mMessageService = null;
        }
        super.onDestroy();
    }

    /**
     * Checks the owner first and then the action. An owner from another package ends the activity,
     * while a missing owner is accepted. dlg_intent shows a non-cancelable dialog whose OK button
     * ends the activity. perm_intent binds and prompts. Any other action finishes at once.
     */
    public void processIntent(Intent intent, Bundle state) {
        String owner = intent.getStringExtra("owner");

        App.d(TAG, "processIntent " + owner + " " +
                ActivityCompat.getReferrer(this));

        if ((owner != null) && !owner.equals(App.PACKAGE_NAME)) {
            App.d(TAG, "no owner quitting");
            finish();
        } else if (intent.getAction().equals(getString(R.string.dlg_intent))) {
            String msg = intent.getStringExtra("msg");
            App.d(TAG, "show dlg " + msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AppTheme_Transparent));

            mDlg = builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                    mDlg.dismiss();
                                    finish();
                                }
                            }).create();
            mDlg.show();
        } else if (intent.getAction().equals(getString(R.string.perm_intent))) {
            // Binding is asynchronous, so it starts before the prompt; the result handler needs
            // mMessageService.
            mCtx.bindService(new Intent(mCtx, MessageService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);

            String[] perms = intent.getStringArrayExtra("perm");
            // A missing code extra falls back to the read-storage code, 101.
            int code = intent.getIntExtra("code", getPermCode(
                    Manifest.permission.READ_EXTERNAL_STORAGE, 0));

            ActivityCompat.requestPermissions(this, perms, code);
        } else {
            finish();
        }
    }

    /**
     * Accepts every request code without a check, so any int from the code extra can be passed to
     * requestPermissions.
     */
    @Override
    public void validateRequestPermissionsRequestCode(int requestCode) {}

    @Override
    public void finish() {

        mFinished = true;
        App.d(TAG, "activitiy finished");

        super.finish();
    }

    public void showToast(String message, App.MTYPE type) {
        App app = (App)getApplication();
        app.showToast(message, type);
    }

    /**
     * The activity extra decides the route. requestPermAct callers get code, permissions and
     * grants in the result intent. Otherwise the service extra, defaulting to MESSAGE_SERVICE,
     * selects the receiver, and FILE_SERVICE is only logged. If MessageService has not connected
     * yet, an error toast replaces forwarding. The activity always finishes afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        App.d(TAG, "GOT PERM " +
                requestCode  + " " + permissions.length);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("activity", false)) {
            Intent result = new Intent();
            result.putExtra("code", requestCode);
            result.putExtra("permissions", permissions);
            result.putExtra("grants", grantResults);
            setResult(Activity.RESULT_OK, result);
        } else {
            int service = intent.getIntExtra("service", MESSAGE_SERVICE);
            if (service == MESSAGE_SERVICE) {
                if (mMessageService != null) {
                    mMessageService.onPermissions(requestCode, permissions, grantResults);
                } else {
                    showToast("Message service has died. Launch the last operation from Gear again",
                            App.MTYPE.ERROR);
                    App.e(TAG, "Message service died");
                }
            } else {
                App.e(TAG, "OnRequestPermission sent to unknown service");
            }
        }

        finish();
    }
}
