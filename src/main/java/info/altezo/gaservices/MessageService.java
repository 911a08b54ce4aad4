/*
 * Runs as an accessory SDK agent that accepts connections from a paired watch peer. It receives
 * text commands on the socket, answers each with "OK" and then dispatches it in commandHandler.
 * The inner ServiceConnection socket is stored in mConn on a successful connection and cleared
 * when it is lost; sendMessage and the acknowledgements only work while mConn is set. A separate
 * binding to FileService completes asynchronously in mServiceConnection and supplies
 * mSenderService, which trySend needs to push the gac-codes file to the peer. Connection state is
 * mirrored into the App object through mGearConnected, setConUp and mLastPing.
 */
package info.altezo.gaservices;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageService extends SAAgent {
    private static final String TAG = "GAC-MS";
    public static final String GEARCOUNT = "GearCount ";
    public static final String GEARACCOUNTS = "GearAccounts ";

    /**
     * The SDK creates this socket class for each accepted connection, which is why
     * onServiceConnectionResponse can cast the socket it receives to ServiceConnection.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null whenever no peer is connected; sendMessage and onReceive check it before sending.
     */
    private ServiceConnection mConn = null;
    private Context mCtx;
    private App mApp;
    Handler mHandler = new Handler();
    private List<Long> mTransactions = new ArrayList<Long>();
    private Intent mCompIntent = null;

    public MessageService() {
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass handles the start request first, and its return value is passed back
        // unchanged.
        int ret = super.onStartCommand(intent, flags, startId);
        App.d(TAG, "INTENT " + intent.getClass() + " " + intent.getAction());
        return ret;
    }

    @Override
    public void onCreate() {
        // A failure here is only reported to the user with a toast, and the setup below still
        // runs.
        try {
            super.onCreate();
        } catch (Exception e) {
            showToast("Can't connect to Gear, check connection", App.MTYPE.ERROR);
        }

        mCtx = getApplicationContext();
        mApp = (App)getApplication();


        // From API 26 a started background service must promote itself to foreground with a
        // notification, and that notification needs a channel, so the channel is registered before
        // the builder refers to its ID.
        if(Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "sample_channel_01";
            if(null == null){
                String CHANNEL_NAME = "Accessory_SDK_Sample";
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notiChannel =
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notiChannel);
            }

            int notifyID = 1;
            Notification notification = new Notification.Builder(this.getBaseContext(), CHANNEL_ID)
                    .setContentTitle(TAG)
                    .setContentText("")
                    .setChannelId(CHANNEL_ID)
                    .build();
            this.startForeground(notifyID, notification);
        }



        // BIND_AUTO_CREATE starts FileService if it is not running. mSenderService stays null
        // until mServiceConnection.onServiceConnected runs, so trySend has to cope with it not
        // being set yet.
        mCtx.bindService(new Intent( mCtx, FileService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        SA mAccessory = new SA();

        try {
            // processUnsupportedException returns false only for a recommended library update, so
            // only that case is logged here. Any other exception type stops the service.
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (!processUnsupportedException(e)) {
                App.e(TAG, "Samsung SDK exception: " + e.getMessage());
            }
        } catch (Exception e1) {
            App.e(TAG, "Samsung SDK unsupported exception: " + e1.getMessage());
            /*
             * Your application can not use Samsung Accessory SDK.
             * Your application should work smoothly without using this SDK,
             * or you may want to notify user and close your app gracefully.
             */
            stopSelf();
        }
    }

    public void showDlg(String msg) {
        mCompIntent = new Intent(mCtx, Companion.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than from an activity.
        mCompIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mCompIntent.setAction("info.altezo.gaservices.DLG");
        mCompIntent.putExtra("msg", msg);
        startActivity(mCompIntent);
    }
    public void scanCode() {
        String actStr = mApp.getActivity();
        // The scan screen is opened only when App reports no current activity, given as a null or
        // empty string; otherwise the request is dropped.
        if (actStr == null || actStr.length() == 0) {
            Intent scanIntent = new Intent(mCtx, Accounts.class);
            scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            scanIntent.setAction(getString(R.string.scan_intent));
            scanIntent.putExtra("owner", App.PACKAGE_NAME);
            startActivity(scanIntent);
        }
    }

    public void processGearAccounts(String accts) {
        App.d(TAG, accts);
        Intent scanIntent = new Intent(mCtx, Store.class);
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        scanIntent.setAction("info.altezo.gaservices.GEARACCOUNTS");
        scanIntent.putExtra("owner", App.PACKAGE_NAME);
        // The account list text is passed on unparsed in the "accts" extra for Store to interpret.
        scanIntent.putExtra("accts", accts);
        startActivity(scanIntent);
    }

    public void processGearCount(String cnts) {
        int cnt = 0;
        try {
            // Text that is not an integer leaves cnt at 0, so "GearCount abc" shows a count of 0.
            cnt = Integer.valueOf(cnts);
        } catch (Exception e) {
        }
        if (mApp != null) {
            if (mApp.getAct() != null) {
                // The count reaches the screen only if the current activity is a Store; otherwise
                // it is discarded.
                if (mApp.getAct() instanceof Store) {
                    Store vstore = (Store)mApp.getAct();
                    vstore.updateGearCount(cnt);
                }
            }
        }
    }

    public void stopScan() {
        Intent scanIntent = new Intent(mCtx, Scanner.class);
        // CLEAR_TOP brings an existing Scanner to the front with this stop action instead of
        // stacking a new instance.
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        scanIntent.setAction(getString(R.string.stopscan_intent));
        scanIntent.putExtra("owner", App.PACKAGE_NAME);
        startActivity(scanIntent);
    }



    public void showToast(final String msg, final App.MTYPE mtype) {
        App app = (App)getApplication();

        app.showToast(msg, mtype);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releases the FileService binding made in onCreate.
        mCtx.unbindService(mServiceConnection);
        if(Build.VERSION.SDK_INT >= 26) {
            // Removes the foreground notification started in onCreate on the same API levels.
            this.stopForeground(true);
        }
        super.onDestroy();
    }



    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        App.d(TAG, "onFindPeerAgentResponse : result =" + result);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Every non-null peer request is accepted. A null peer is ignored without a reply.
        if (peerAgent != null) {
            App.d(TAG,"onServiceConnectionRequested " + peerAgent.toString());
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        // On success the socket becomes mConn and the connection is recorded in App. Setting
        // "app.noad" to "true" also stops Zoom from loading ads in its later onResume calls.
        if (result == SAAgent.CONNECTION_SUCCESS) {
            if(socket != null) {
                this.mConn = (ServiceConnection) socket;
                App.d(TAG,"Connected to " + peerAgent.getAccessory().getName());
                showToast("Connected to " + peerAgent.getAccessory().getName(), App.MTYPE.INFO);
                if (mApp != null) {
                    mApp.setSetting("app.noad", "true");
                    mApp.mGearConnected = true;
                    mApp.setConUp(true);
                    mApp.hideAd();
                    mApp.updateGearCount();
                }
            }
        } else if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
            // When the SDK reports an existing connection, only the App flags are set; mConn keeps
            // whatever socket it already holds.
            if (mApp != null) {
                mApp.mGearConnected = true;
                mApp.setConUp(true);
            }
            App.e(TAG,"onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    @Override
    protected void onError(final SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * Returns true when the caller has nothing more to do. Only LIBRARY_UPDATE_IS_RECOMMENDED
     * returns false, which makes onCreate log the exception. An unsupported vendor or device stops
     * the service, the two required-library cases are only logged, and any other type returns true
     * silently.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        int errType = e.getType();
        boolean donotTouchAnymore = true;

        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED ||
                errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            stopSelf();
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            App.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            App.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            App.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
            donotTouchAnymore = false;
        }
        return donotTouchAnymore;
    }

    public void onPermissions(final int code, final String[] permissions, final int[] grantResults) {
        App.d(TAG, "onPermissions");
        if(Companion.isPermissionGranted(code, permissions, grantResults)) {
            // Code 100 retries the file send and 101 reopens the scan screen; any other granted
            // code is only logged.
            switch (code) {
                case 100:
                    trySend();
                    break;
                case 101:
                    scanCode();
                    break;
                default:
                    App.d(TAG, "onPermissions, bad code " + code);
                    break;
            }
        } else {
            // On denial the peer receives "PermissionDenied" whichever request code was refused.
            showToast("GAC: storage permissions denied, quitting", App.MTYPE.ERROR);
            String msg = "PermissionDenied";
            sendMessage(msg);
        }
    }

    /**
     * Gives in-process clients direct access to this service instance through onBind.
     */
    public class LocalBinder extends Binder {
        public MessageService getService() {
            return MessageService.this;
        }
    }

    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
            App.e(TAG, "Conn error: " + errorMessage);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // The bytes are decoded with the platform default charset, and the whole payload is
            // treated as a single command.
            String command = new String(data);
            App.e(TAG, "Command received: " + command);
            // A "ping" refreshes mLastPing and the connected flags. It is still acknowledged and
            // then reaches commandHandler, which logs it as an unknown command.
            if (command.equals("ping") && (mApp != null)) {
                mApp.mLastPing = System.currentTimeMillis();
                mApp.mGearConnected = true;
                mApp.setConUp(true);
            }
            // Commands are handled only while mConn is set. If sending the "OK" reply throws,
            // commandHandler is skipped for that command.
            if (mConn != null) {
                try {
                    mConn.send(getServiceChannelId(0), "OK".getBytes());
                    commandHandler(command);
                } catch (IOException e) {
                    App.d(TAG, e.getLocalizedMessage());
                }
            }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            // Clearing mConn makes later sendMessage calls return "Not connected to peer" until a
            // new connection succeeds.
            mConn = null;
            App.d(TAG, "onServiceConnectionLost " + reason);
            if (mApp != null) {
                mApp.setConUp(false);
                mApp.mGearConnected = false;
            }
        }
    }

    public void trySend() {
        String fileCodesPath;
        if (mSenderService != null) {
            fileCodesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                    "/gac-codes.txt";
            // The file is looked for first as Downloads/gac-codes.txt, then as
            // Downloads/gac-codes.txt.txt. If neither exists, the send stops with a toast.
            if (!(new File(fileCodesPath).exists())) {
                fileCodesPath += ".txt";
            }
            if (!(new File(fileCodesPath).exists())) {
                showToast("No gac-codes.txt in Downloads, quiting", App.MTYPE.ERROR);
                return;
            }
            mSenderService.sendFile(fileCodesPath, true);
        } else {
            App.d(TAG, "FileService didn't start");

            // If FileService is not bound yet, the retry is posted on the main looper after one
            // second and then sleeps one more second before calling trySend again. It keeps
            // retrying about every two seconds until mSenderService is set.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        App.d(TAG, "trySend after sleep");
                        trySend();
                    } catch (Exception e) {
                        showToast("GAC err: " + e.getLocalizedMessage(), App.MTYPE.ERROR);
                    }
                }
            }, 1000);
        }
    }

    private FileService mSenderService;

    public boolean isInForeground() {
        boolean ret = false;
        // Finds this app's process among the running processes by name. It returns true only if
        // that process's importance is IMPORTANCE_FOREGROUND, and false if the process is not
        // listed. The result is used only in commandHandler's log line.
        ActivityManager am = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pl = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = pl.iterator();

        while(i.hasNext()) {
        ActivityManager.RunningAppProcessInfo p = i.next();
        if (p.processName.equals(mCtx.getApplicationInfo().processName)) {
            App.d(TAG, "IMPORTANCE " + p.importance);
            if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                ret = true;
            }
            return ret;
        }
    }
        App.d(TAG, "NO PROCESS");
        return ret;
    }

    public void commandHandler(String cmd) {
        App.e(TAG, "CommandHandler " + cmd + " " + isInForeground());
        // Commands are matched by prefix. The GEARACCOUNTS and GEARCOUNT constants end with a
        // space, so "GearCount 3" yields the argument "3" for processGearCount.
        if (cmd.startsWith("SendCodes")) {
            showToast("Got request for gac-codes file", App.MTYPE.INFO);
            // If Companion.requestPerm returns true, the file is sent now. Otherwise the peer is
            // told "GrantPermissions", and onPermissions calls trySend for code 100 when a grant
            // arrives.
            if (Companion.requestPerm(this, Companion.MESSAGE_SERVICE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                trySend();
            } else {
                App.d(TAG, "Trying to get READ_EXTERNAL_STORAGE");
                if (mConn != null) {
                try {
                    String msg = "GrantPermissions";
                    mConn.send(getServiceChannelId(0), msg.getBytes());
                } catch (Exception e1) {
                    App.d(TAG, e1.getLocalizedMessage());
                }
                }
            }
        } else if (cmd.startsWith("ScanCode")) {
            scanCode();
        } else if (cmd.startsWith(GEARACCOUNTS)) {
            App.d(TAG, cmd);
            processGearAccounts(cmd.substring(GEARACCOUNTS.length()));
        } else if (cmd.startsWith(GEARCOUNT)) {
            App.d(TAG, cmd);
            processGearCount(cmd.substring(GEARCOUNT.length()));
        } else {
            App.e(TAG, "Unknown command: " + cmd);
        }
    }

    private FileService.FileAction getFileAction() {
        // Progress updates are ignored. Errors, completion and cancellation are each reported with
        // a toast.
        return new FileService.FileAction() {

            @Override
            public void onFileActionProgress(long progress) {
            }

            @Override
            public void onFileActionError() {
                App.d(TAG, "Error during transfer");
                showToast("Error during gac-codes file transfer", App.MTYPE.ERROR);
            }

            @Override
            public void onFileActionTransferComplete() {
                App.d(TAG, "Completed gac-codes transfer");
                showToast("Completed gac-codes file transfer", App.MTYPE.INFO);
            }

            @Override
            public void onFileActionCancelAllComplete() {
                App.d(TAG, "gac-codes transfer cancelled");
                showToast("gac-codes transfer cancelled", App.MTYPE.ERROR);
            }
        };
    }




    /**
     * Fills mSenderService when FileService binds and registers the transfer callbacks on it. It
     * clears mSenderService on disconnection, so trySend falls back to retrying.
     */
    private android.content.ServiceConnection mServiceConnection = new android.content.ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service disconnected");
            mSenderService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            App.d(TAG, "Service connected");
            mSenderService = ((FileService.SenderBinder)binder).getService();
            mSenderService.registerFileAction(getFileAction());
        }

    };

    /**
     * code to send on received
     * @param code The scanned code to be sent
     */
    public String onReceivedScan(String code) {
        // The scanned code goes out as "ScanCode <code>". The return value is sendMessage's: null
        // on success, otherwise an error text.
        String msg = "ScanCode " + code;

        return sendMessage(msg);
    }

    private Toast mToast = null;

    /**
     * Sends a message to the PeerAgent.
     *
     * @param msg The message to be sent
     */
    public String sendMessage(String msg) {
        // A null return means the bytes were handed to the socket; a non-null value describes why
        // nothing was sent.
        String error = null;

        if (mConn == null) {
            App.d(TAG, "conn to peer closed" );
            error = "Not connected to peer";
            return error;
        }

        try {
            // Channel index 0 of the service profile is used, the same channel the "OK" replies go
            // out on.
            App.d(TAG, "channel ID " + getServiceChannelId(0) + " " + msg);

            mConn.send(getServiceChannelId(0), msg.getBytes());
        } catch (IOException e) {
            App.d(TAG, e.getLocalizedMessage());
            error = "Sending data failed. Try later";
        }
        return error;
    }
}
