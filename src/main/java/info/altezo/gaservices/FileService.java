/*
 * Runs a bound service, kept in the foreground on Android O and later, that sends files to a peer
 * device through the Samsung Accessory file-transfer library. A client binds through SenderBinder,
 * registers a FileAction and calls sendFile. If no peer is known yet, the file is kept in mFile
 * and discovery starts; onFindPeerAgentsResponse then picks a peer and retries the send. Progress,
 * completion, failure and cancel-all results arrive on the SAFileTransfer listener and go to the
 * FileAction. The peer, the transfer id and the last error code are state shared by these
 * callbacks.
 */
package info.altezo.gaservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

public class FileService extends SAAgent {
    private static final String TAG = "GAC-FS";
    private static final int CONNECTION_ALREADY_EXIST = 1029;
    /**
     * Id returned by the last send; stays -1 until a transfer starts, and onPeerAgentsUpdated
     * cancels it.
     */
    private int trId = -1;
    /**
     * Error code of the last completed transfer, stored by onTransferCompleted and read by
     * onPeerAgentsUpdated.
     */
    private int errCode = 0;
    private SAPeerAgent mPeerAgent = null;
    private final IBinder mSenderBinder = new SenderBinder();
    /**
     * The inner ServiceConnection socket class, not Android's interface of the same name, handed
     * to the SAAgent constructor.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    /**
     * Set at the end of onCreate. It stays null when library setup fails, and sendFile then only
     * starts discovery.
     */
    private SAFileTransfer mFS = null;
    private SAMessage mMessage = null;
    private SAFileTransfer.EventListener mCallback = null;
    private FileAction mFileAction = null;
    private ServiceConnection mConn = null;
    /**
     * File waiting for a peer: sendFile stores it before discovery, and onFindPeerAgentsResponse
     * resends it.
     */
    private String mFile;
    private App mApp;

    public class SenderBinder extends Binder {
        public FileService getService() {
            return FileService.this;
        }
    }

    public FileService() {
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        App.d(TAG, "onServiceConnectionRequested " + peerAgent.getAppName() +
                " " + peerAgent.toString());
        acceptServiceConnectionRequest(peerAgent);
    }

    /**
     * Returns true for every error type except LIBRARY_UPDATE_IS_RECOMMENDED. For an unsupported
     * vendor or device it also stops the service.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        boolean exit = true;
        int errType = e.getType();

        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            stopSelf();
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            App.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            App.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            App.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
            exit = false;
        }

        return exit;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.d(TAG, "On Create");

        // On Android O and later run the service in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification built for it can be posted with
            // startForeground.
            String channel_id = "sample_channel_01";

            String channel_name = "Accessory_SDK_Sample";
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notiChannel = new NotificationChannel(
                    channel_id,
                    channel_name,
                    NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notiChannel);

            int NOTIFICATION_ID = 1;
            Notification notification = new Notification.Builder(getBaseContext(), channel_id)
                    .setContentTitle(TAG)
                    .setContentText("")
                    .setChannelId(channel_id)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }

        mApp = (App)getApplication();

        // The completion, error and cancel-all callbacks call mFileAction directly, so
        // registerFileAction must run before a transfer starts.
        mCallback = new SAFileTransfer.EventListener() {
            @Override
            public void onProgressChanged(int id, int progress) {
                App.d(TAG, "onProgressChanged : " + progress + " for transaction : "
                        + id);
                if (mFileAction != null) {
                    mFileAction.onFileActionProgress(progress);
                }
            }

            @Override
            public void onTransferCompleted(int id, String fileName,
                                            int errorCode) {
                // Stored before dispatch so onPeerAgentsUpdated can see how the last transfer
                // ended.
                errCode = errorCode;
                App.d(TAG, "onTransferCompleted: tr id : " + id +
                        " file name : " + fileName + " error : " + errorCode);
                if (errorCode == 0) {
                    mFileAction.onFileActionTransferComplete();
                } else {
                    mFileAction.onFileActionError();
                }
            }

            @Override
            public void onTransferRequested(int id, String filename) {
                // this is for incoming files so not used
            }

            @Override
            public void onCancelAllCompleted(int errorCode) {
                // Only codes 12 and 13 get a toast. The error log below runs for every code, 0
                // included.
                if (errorCode == 0) {
                    mFileAction.onFileActionCancelAllComplete();
                } else if (errorCode == 13) {
                    Toast.makeText(getBaseContext(), "onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.", Toast.LENGTH_SHORT).show();
                } else if (errorCode == 12) {
                    Toast.makeText(getBaseContext(), "onCancelAllCompleted : ERROR_NOT_SUPPORTED.", Toast.LENGTH_SHORT).show();
                }

                App.e(TAG, "onCancelAllCompleted: Error Code " + errorCode);
            }
        };

        // The library must initialise before SAFileTransfer is built. Every failure shows a toast
        // and returns, leaving mFS null.
        SAft mSAFileTransfer = new SAft();

        try {
            mSAFileTransfer.initialize(this);
        } catch (SsdkUnsupportedException e) {
            if (e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                mApp.showToast("Device can't talk to Gear", App.MTYPE.ERROR);
                return;
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                mApp.showToast("Samsung SAP lib not found. Cant talk to Gear", App.MTYPE.ERROR);
                return;
            } else {
                mApp.showToast("Samsung SAP lib failed. Cant talk to Gear", App.MTYPE.ERROR);
                return;
            }
        } catch (Exception e1) {
            mApp.showToast("Cant initialize SAP lib. Cant talk to Gear", App.MTYPE.ERROR);
            return;
        }

        mFS = new SAFileTransfer(this, mCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        App.d(TAG, "ON BIND " + action);
        return mSenderBinder;
    }

    @Override
    public void onDestroy() {
        try {
            // If close throws a RuntimeException, it is logged and mFS is not cleared; the
            // foreground stop and super.onDestroy still run.
            if (mFS != null) {
                mFS.close();
            }
            mFS = null;
        } catch (RuntimeException e) {
            App.e(TAG, e.getMessage());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
        Log.i(TAG, "FileService is Stopped.");
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] saPeerAgents, int result) {
        String peer = "none";
        if ((saPeerAgents != null) && (saPeerAgents.length > 0)) {
            peer = saPeerAgents[0].toString();
        }

        App.d(TAG, "onFindPeerAgentsResponse: " +
                result + " " + peer);

        // Results are used only while no peer is chosen. The loop keeps the last agent, then the
        // pending mFile is resent without a forced search. Example: after sendFile("a.txt", true)
        // with no peer, a reply with two agents selects the second and sends a.txt. An empty array
        // leaves the peer null, so the resend starts discovery again.
        if (mPeerAgent == null) {
            if (saPeerAgents != null) {
                for (SAPeerAgent peerAgent : saPeerAgents) {
                    mPeerAgent = peerAgent;
                }

                if ((mFS != null) && (mFile != null)) {
                    sendFile(mFile, false);
                }
            } else {
                App.e(TAG, "No peer Aget found:" + result);
                Toast.makeText(getBaseContext(), "No peer agent found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] saPeerAgents, int result) {
        App.d(TAG, "Peer agent updated- result: " + result + " trId: " + trId);
        // The last agent in the update becomes the peer.
        for (SAPeerAgent peerAgent : saPeerAgents) {
            mPeerAgent = peerAgent;
        }

        // peer went away while the transfer had not already failed on peer loss
        if ((result == 2) && (errCode != 5)) {
            // Any IllegalArgumentException from cancelling trId is ignored.
            try {
                cancelFileTransfer(trId);
            } catch (java.lang.IllegalArgumentException e1) {
            }
        }

    }

    @Override
    public void onServiceConnectionResponse(SAPeerAgent peerAgent,
                                            SASocket socket, int result) {
        Log.i(TAG,"onServiceConnectionResponse: result - " +  result);
        // Only a non-null socket means a connection, and only then is it kept in mConn.
        if (socket == null) {
            if (result == CONNECTION_ALREADY_EXIST) {
                Toast.makeText(getBaseContext(), "CONNECTION_ALREADY_EXIST", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "Connection could not be made. Please try again", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getBaseContext(), "Connection to "+peerAgent.getAccessory().getName(), Toast.LENGTH_SHORT).show();
            mConn = (ServiceConnection) socket;
        }
    }

    /**
     * On connection loss it reports an error to the FileAction while mFS exists, and forgets the
     * peer so the next sendFile searches again.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
            App.d(TAG, "ServiceConnection: " + ServiceConnection.class.getName());
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            App.e(TAG, "onServiceConnectionLost: reason-" + reason);
            if (mFS != null) {
                mFileAction.onFileActionError();
            }
            mPeerAgent = null;
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            App.d(TAG, "onReceive(), FromAgent : " + String.valueOf(mPeerAgent != null ? mPeerAgent.getAccessory().getName() : "None Message : " + new String(data)));
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
            App.d(TAG, "ServiceConnection err: " + errorMessage + " " + errorCode + " " + channelId);
        }

    }

    /* FUNCTIONS WHICH INTERACT WITH UI ACTIIVITIES */

    public void connect() {
        // With a known peer this requests a socket connection. Otherwise it only starts discovery;
        // when peers are found, nothing connects until connect is called again.
        if (mPeerAgent != null) {
            requestServiceConnection(mPeerAgent);
        } else {
            super.findPeerAgents();
            Toast.makeText(getBaseContext(), "No peer agent found yet. Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the library's transaction id when the transfer starts, or -1 when it is deferred.
     * forcePeerFind drops the current peer so discovery runs again. A null file makes mFile null,
     * so discovery still runs but nothing is resent.
     */
    public int sendFile(String file, boolean forcePeerFind) {
        App.d(TAG, "sendFile " + file + " " + forcePeerFind);
        if (forcePeerFind) {
            mPeerAgent = null;
        }

        int result = -1;
        if ((mFS == null) || (mPeerAgent == null) || (file == null)) {
            Toast.makeText(getBaseContext(), "Connecting to Gear to start gac-codes transfer",
                    Toast.LENGTH_SHORT).show();

            mFile = file;
            findPeerAgents();
        } else {
            Toast.makeText(getBaseContext(), "Starting gac-codes file transfer",
                    Toast.LENGTH_SHORT).show();

            trId = mFS.send(mPeerAgent, file);
            result = trId;
        }

        return result;
    }

    public void setPeer(SAPeerAgent peerAgent) { mPeerAgent = peerAgent; }

    /**
     * Both cancel methods do nothing while mFS is null.
     */
    public void cancelFileTransfer(int transId) { if (mFS != null) mFS.cancel(transId); }

    public void cancelAllTransactions() { if (mFS != null) mFS.cancelAll(); }

    /* CALLBACK FRAMEWORK FUNCTIONS TO SYNC WITH CONNECTING UI ACTIVITY */
    public interface FileAction
    {
        /**
         * Receives the int progress from onProgressChanged, widened to long.
         */
        void onFileActionProgress(long progress);
        void onFileActionTransferComplete();
        void onFileActionCancelAllComplete();
        void onFileActionError();
    }

    /**
     * Only one listener is held, and each registration replaces the previous one.
     */
    public void registerFileAction(FileAction callback) { mFileAction = callback; }

}
