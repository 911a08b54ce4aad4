/*
 * Shows the stored accounts in a draggable RecyclerView and lets the user select them, send them
 * through the bound MessageService, delete them, scan new ones, or open the Store activity to
 * store or restore them. onCreate binds the service, builds the list with an empty adapter and
 * wires the buttons, and onResume reloads the adapter, so onCreate must run before any list or
 * progress method. A repeating progress animation is timed to 30-second wall-clock windows, and
 * each cycle schedules delayedAction to redraw the rows. The "over" switch is saved on pause and
 * destroy and restored at the end of onResume.
 */
package info.altezo.gaservices;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.altezo.gaservices.helper.OnStartDragListener;

import java.util.ArrayList;

public class Accounts extends Act implements DelayedAction, OnStartDragListener
{
    public static final String TAG="GAC-ACCTS";
    public static final long REFRESH_TIME = 2000;
    private View mEmptyView;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Returns null until setList has attached the adapter.
     */
    public AccountListAdapter getAdapter()
    {
        return (mList==null)?null:(AccountListAdapter)mList.getAdapter();
    }

    /**
     * Called back through mApp.runDelayed, which onAnimationRepeat schedules 100 ms after each
     * progress cycle, so the visible rows are rebound once per window.
     */
    public void delayedAction()
    {
        if(mList!=null)
        {
            mList.invalidate();
            AccountListAdapter ad = (AccountListAdapter)mList.getAdapter();
            ad.notifyDataSetChanged();
        }
    }

    /**
     * Saves the "over" switch under "accounts.over"; runs from onPause and onDestroy.
     */
    public void storeState()
    {
        mApp.storeSwitch("accounts.over", mChkOver);
    }

    /**
     * Restores the switch saved by storeState, as the last step of onResume.
     */
    public void loadState()
    {
        mApp.setSwitch("accounts.over", mChkOver);
    }

    public void onPause()
    {
        super.onPause();
        stopProgress();
        storeState();
    }

    /**
     * Null until onServiceConnected fires; sendSelected checks it and reports no connection while
     * it is null.
     */
    private MessageService mMessageService = null;

    /**
     * The adapter starts with an empty list and is filled by reload in onResume. The
     * ItemTouchHelper is shared with onStartDrag, which forwards drag requests from rows to it.
     */
    public void setList()
    {
        mList = (RecyclerView)findViewById(R.id.dragaccounts);
        mList.setHasFixedSize(true);
        mList.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        AccountListAdapter adapter = new AccountListAdapter(new ArrayList(), this);
        mList.setAdapter(adapter);

        ItemTouchHelper.Callback callback =
                new AccountTouchCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mList);
    }

    public void setAdapter()
    {
    }

    public void showTip()
    {
        // The tip is shown until the user ticks the checkbox; the OK button writes that choice
        // under the same key that is read here.
        if(!mApp.getBoolSetting("accounts.no_tip")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = LayoutInflater.from(this).inflate(R.layout.tip, null);
            final CheckBox chk = (CheckBox) v.findViewById(R.id.chkNoTip);
            builder.setView(v)
                    .setTitle("Useful Tips")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences settings = getSharedPreferences("gac_settings", 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("accounts.no_tip", chk.isChecked());
                            editor.commit();
                            dialog.cancel();
                        }
                    });
            AlertDialog dlg = builder.create();
            dlg.show();
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void onResume()
    {
        super.onResume();

        // Reloads on every resume so accounts added by the Scanner or Store activities show up.
        if(mList!=null)
        {
            mList.invalidate();
            AccountListAdapter ad = (AccountListAdapter)mList.getAdapter();
            ad.reload();
        }

        View ad = findViewById(R.id.adView);
        ImageView bkg = (ImageView)findViewById(R.id.bkg);
        mEmptyView = findViewById(R.id.emptyElement);
        // With items, the list, background, progress bar and ad are shown and the animation
        // restarts; with none, only the empty view is shown.
        if(mList.getAdapter().getItemCount()>0) {
            mList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // 10000 is the highest level a Drawable accepts.
            bkg.setImageLevel(10000);
            bkg.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            if(ad!=null) ad.setVisibility(View.VISIBLE);
            resetBkg();
            runProgress();
        }
        else {
            mList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            bkg.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
            if(ad!=null) ad.setVisibility(View.INVISIBLE);
        }

        // Cleared because the reload above leaves no reason to assume every row is still selected.
        mChkAll.setChecked(false);

        String hide = "";
        if(mApp!=null) hide = mApp.getSetting("app.noad");
        // Ads are requested unless the "app.noad" setting is the string "true".
        if(!hide.equals("true") && mAdView!=null)
        {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }

        loadState();
    }

    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            App.d(TAG, "onServiceConnected");
            mMessageService = ((MessageService.LocalBinder) binder).getService();
        }

        // Binding again with BIND_AUTO_CREATE brings the service back, and onServiceConnected then
        // replaces mMessageService.
        public void onServiceDisconnected(ComponentName name) {
            App.d(TAG, "onServiceDisconnected");
            // rebind so the service comes back
            mCtx.bindService(new Intent(mCtx, MessageService.class), this, BIND_AUTO_CREATE);
        }
    };

    /**
     * Sets the flag on every model, but only on-screen rows have views, so a row's child index is
     * its position minus the first visible position: with first=3 and last=7, position 5 is child
     * 2.
     */
    public void checkAll(boolean check)
    {
        AccountListAdapter ad = (AccountListAdapter)mList.getAdapter();
        int count = ad.getItemCount();
        int first = ((LinearLayoutManager)mList.getLayoutManager()).findFirstVisibleItemPosition();
        int last  = ((LinearLayoutManager)mList.getLayoutManager()).findLastVisibleItemPosition();

        for(int i=0; i<count; i++)
        {
            AccountModel m = (AccountModel)ad.getItem(i);
            m.isClicked = check;

            if(first<=i && i<=last)
            {
                CheckBox chk = (CheckBox) mList.getChildAt(i - first).findViewById(R.id.chkAccount);
                chk.setChecked(check);
            }
        }
    }

    /**
     * The loop runs up to the item count, but getChildAt returns null past the attached children,
     * hence the null check.
     */
    public void resetBkg()
    {
        int size = mList.getAdapter().getItemCount();

        for(int i=0; i<size; i++) {
            View child = mList.getChildAt(i);
            if (child != null && child.getVisibility() != View.GONE)
                child.setBackgroundColor(0);
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // onCreate always binds, so the binding is released even if no service has connected yet.
        mCtx.unbindService(mServiceConnection);
        mMessageService = null;

        // Cancelling stops onAnimationRepeat from scheduling further callbacks to this activity.
        if(mAnim!=null)
        {
            mAnim.cancel();
        }

        storeState();
        stopProgress();
    }

    private ObjectAnimator mAnim = null;
    public final static int PROGRESS_COLORS[] = { 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFF00FFFF, 0xFFFFFF00, 0xFFFF0000 };
    private int mBarColorInd = 0;
    private AdView mAdView;
    private RecyclerView mList;
    private ProgressBar mProgress;
    private CheckBox mChkAll;
    private Switch mChkOver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mApp and mCtx must be set before binding, because the connection callbacks use them.
        mApp = (App)getApplication();
        mCtx = getApplicationContext();

        mCtx.bindService(new Intent(mCtx, MessageService.class), mServiceConnection, BIND_AUTO_CREATE);

        setTitle("Accounts");

        setContentView(R.layout.activity_accounts);
        mAdView = (AdView) findViewById(R.id.adView);
        mChkOver = (Switch) findViewById(R.id.chkAcctOver);

        // setContentView must come first, since setList looks up the RecyclerView.
        setList();

        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mChkAll = (CheckBox)findViewById(R.id.chkAll);
        mChkAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mChkAll.isChecked())
                    checkAll(true);
                else
                    checkAll(false);
            }
        });

        FloatingActionButton fabadd = (FloatingActionButton) findViewById(R.id.fabadd);
        fabadd.setCompatElevation(0);
        fabadd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The Scanner is started with an action taken from a string resource and this
                // package as "owner".
                Intent intent = new Intent(mCtx, Scanner.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Accounts.this.getString(R.string.scan_intent));
                intent.putExtra("owner", App.PACKAGE_NAME);
                startActivity(intent);
            }
        });

        FloatingActionButton fabsend = (FloatingActionButton) findViewById(R.id.fabsend);
        fabsend.setCompatElevation(0);
        fabsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AccountListAdapter ad = (AccountListAdapter)mList.getAdapter();
                // sendSelected returns 0 on failure and shows its own error, so a success toast
                // appears only when something was sent.
                if(ad.getSelectedCount()==0)
                    mApp.showToast("No acounts selected", App.MTYPE.ERROR);
                else
                {
                    boolean over = mChkOver.isChecked();
                    int sent = sendSelected(over);
                    if(sent!=0) mApp.showToast(sent + " acounts sent", App.MTYPE.INFO);
                }
            }
        });

        FloatingActionButton fabtrash = (FloatingActionButton) findViewById(R.id.fabtrash);
        fabtrash.setCompatElevation(0);
        fabtrash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int del = deleteSelected();
                if(del==0)
                    mApp.showToast("No items selected", App.MTYPE.INFO);
                else
                {
                    mApp.showToast(del + " accounts deleted", App.MTYPE.INFO);
                    // With the list now empty, the progress animation and bar are stopped,
                    // matching the empty state in onResume.
                    if(mList.getAdapter().getItemCount()==0) {
                        stopProgress();
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                    mChkAll.setChecked(false);
                }
            }
        });

        FloatingActionButton fabstore = (FloatingActionButton) findViewById(R.id.fabstore);
        fabstore.setCompatElevation(0);
        fabstore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store and restore open the same activity and differ only in the intent action.
                Intent intent = new Intent(mCtx, Store.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("info.altezo.gaservices.STORE");
                intent.putExtra("owner", App.PACKAGE_NAME);
                startActivity(intent);
            }
        });

        FloatingActionButton fabrestore = (FloatingActionButton) findViewById(R.id.fabrestore);
        fabrestore.setCompatElevation(0);
        fabrestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(mCtx, Store.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("info.altezo.gaservices.RESTORE");
                intent.putExtra("owner", App.PACKAGE_NAME);
                startActivity(intent);
            }
        });

        showTip();
    }

    /**
     * Counts whole ticks elapsed in the current wall-clock window: with duration 30000 and
     * maxTicks 30, each tick is 1000 ms, and time % 30000 = 12345 gives 12.
     */
    public int getPastTicks(int duration, int maxTicks)
    {
        long time = System.currentTimeMillis();
        int pastms = (int)(time % duration);
        int tickms = duration/maxTicks;
        return pastms/tickms;
    }

    /**
     * Returns the time left until the next multiple of duration in epoch milliseconds, at least
     * 600: time % 30000 = 12000 gives 18000, and 29800 gives 200, raised to 600.
     */
    public int getNewDuration(int duration)
    {
        long time = System.currentTimeMillis();
        int pastms = (int)(time % duration);
        int ret = duration - pastms;
        if(ret<600) ret = 600;
        return ret;
    }

    public void stopProgress()
    {
        if(mAnim!=null) {
            mAnim.cancel();
        }

        ImageView bkg = (ImageView)findViewById(R.id.bkg);
        bkg.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * The animator is created once and reused; its first run lasts only the rest of the current
     * 30-second window, so each cycle ends when the wall clock crosses a window boundary.
     */
    public void runProgress()
    {
        this.mBarColorInd = 0;
        int dur = getNewDuration(30000);
        mProgress.setVisibility(View.VISIBLE);
        findViewById(R.id.bkg).setVisibility(View.VISIBLE);
        if(mAnim==null) {
            mAnim = ObjectAnimator.ofInt(mProgress, "progress", 0, 600);

            // The repeat count keeps onAnimationRepeat firing; that callback resets the duration
            // for the next full window and restarts from 0.
            mAnim.setRepeatCount(ObjectAnimator.INFINITE);

            mAnim.setInterpolator(new DecelerateInterpolator());

            mAnim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator mAnimation) { }

                @Override
                public void onAnimationEnd(Animator mAnimation) { }

                @Override
                public void onAnimationCancel(Animator mAnimation) {  }

                @Override
                public void onAnimationRepeat(Animator mAnimation) {
                    int dur = getNewDuration(30000);
                    mApp.runDelayed(Accounts.this, 100);
                    mAnim.setDuration(dur);
                    mAnim.start();
                }
            });
        }

        // A running cycle is cancelled so start applies the new duration from progress 0.
        if(mAnim.isRunning()) mAnim.cancel();
        mAnim.setDuration(dur);
        mAnim.start();
    }

    /**
     * Returns the number of selected accounts once the service accepts the message, and 0 when
     * there is no service, no selection or an error.
     */
    public int sendSelected(boolean over)
    {
        int ret = 0;

        if(mMessageService!=null) {
            App.d(TAG, "sendSelected");
            AccountListAdapter ad = (AccountListAdapter) mList.getAdapter();
            String msg = createMessage(over);
            if(msg.length()>0) {
                String err = mMessageService.onReceivedScan(msg);
                if (err == null) ret += ad.getSelectedCount();
                else {
                    mApp.showToast(err, App.MTYPE.ERROR);
                    ret = 0;
                }
            }
        }
        else
            mApp.showToast("No connection to Gear", App.MTYPE.ERROR);
        return ret;
    }

    // builds "account:code:over" entries for the selected accounts, joined by ':'
    public String createMessage(boolean over)
    {
        String ret = "";
        AccountListAdapter ad = (AccountListAdapter)mList.getAdapter();
        int count = ad.getItemCount();
        for(int i=0; i<count; i++) {
            AccountModel m = (AccountModel)ad.getItem(i);
            if (m.isClicked) {
                // Example: selected accounts x with code 1 and y with code 2, with over false,
                // give "x:1:0:y:2:0".
                if(ret.length()>0) ret += ":";
                ret += m.account + ":" + m.code + ":" + (over?"1":"0");
            }
        }

        return ret;
    }

    public int deleteSelected()
    {
        int ret = 0;
        AccountListAdapter ad = (AccountListAdapter)mList.getAdapter();
        int len = ad.getItemCount();
        // Walks backwards so that removing position i does not shift the positions still to be
        // visited; failed removals keep their row, show the error and are not counted.
        for(int i=len-1; i>=0; i--) {
            AccountModel m = (AccountModel)ad.getItem(i);
            if (m.isClicked) {
                String err = mApp.removeAcct(m.account);
                if (err != null)
                    mApp.showToast(err, App.MTYPE.ERROR);
                else
                {
                    ad.remove(i);
                    ret++;
                }
            }
        }

        return ret;
    }

    /**
     * Called by rows to begin a drag through the helper built in setList.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }
}
