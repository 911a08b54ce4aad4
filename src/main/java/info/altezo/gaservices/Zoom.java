/*
 * Shows one account's code enlarged as a bitmap and keeps it current. A Timer fires every second
 * and its task posts to mHandler. changeBorderColor then recolours the border by the second within
 * the 30-second window and regenerates the 6-digit code from mSec when a window starts. Tapping
 * the image or the right button moves to the next account, and the left button moves to the
 * previous one. Ads are loaded on resume unless the "app.noad" setting is "true".
 */
package info.altezo.gaservices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Zoom extends Act implements View.OnTouchListener {
    public static final String TAG = "GAC-ZOOM";
    App mApp = null;
    private ImageView mIv;
    private Timer mTimer;
    private AdView mAdView;
    private boolean mTimerRunning;
    private long mElapsedTime;
    private TextView mTxtZoom;
    private ArrayList<AccountModel> mModel;
    private String mSec;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (App)getApplication();
        App.d(TAG, "onCreate");
        setContentView(R.layout.activity_zoom);

        mAdView = (AdView) findViewById(R.id.adViewZoom);

        Intent i = getIntent();
        // The code, account name and secret come from the launching intent. A missing code or
        // account becomes an empty string.
        String text = i.getStringExtra("code");
        String acct = i.getStringExtra("account");
        mSec = i.getStringExtra("secret");
        App.d(TAG, "text " + text + " " + acct);

        if (text == null) {
            text = "";
        }
        if (acct == null) {
            acct = "";
        }
        mTxtZoom = (TextView) findViewById(R.id.txtZoom);
        mTxtZoom.setText(acct);

        // setCode must run before the touch listener is set, because mIv is only assigned inside
        // setCode.
        setCode(text);

        mIv.setOnTouchListener(this);

        App.d(TAG, "after seton");


        if (!mTimerRunning) {
            startTimer();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabLeft);
        fab.setCompatElevation(0);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                move(false);
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.fabRight);
        fab.setCompatElevation(0);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                move(true);
            }
        });
    }
    public void move(boolean forward) {
        // The account list is loaded from App once and cached. The current account is the one
        // whose name mTxtZoom shows, and a position of -1 leaves everything unchanged.
        if (mModel == null) {
            mModel = mApp.loadAccounts();
        }
        if (mModel == null) {
            return;
        }
        if (mTxtZoom == null) {
            return;
        }
        int pos;
        String acct = mTxtZoom.getText().toString();
        if (!forward) {
            pos = App.getPrev(acct, mModel);
        } else {
            pos = App.getNext(acct, mModel);
        }
        if (pos == -1) {
            return;
        }
        AccountModel m = mModel.get(pos);
        mTxtZoom.setText(m.account);
        // The new secret replaces mSec, so the timer's later regenerations use the account now
        // shown.
        mSec = m.code;

        // Codes are 6 digits, the same length changeBorderColor uses.
        Token token = new Token(mSec, 6);
        String code = token.generateToken();
        setCode(code);
    }
    public void setCode(String text) {
        // Renders the code through an off-screen TextView into a bitmap sized from the measured
        // text bounds, then shows that bitmap in mIv.
        TextView tv = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.zoom_text_size));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setText(text);

        Rect textRect = new Rect();
        TextPaint textPaint = tv.getPaint();

        textPaint.getTextBounds(text,0,text.length(), textRect);
        int tw = textRect.width();
        int th = textRect.height();

        // The text bounds are padded by one text height. Bounds of 300x60 give a 360x120 bitmap.
        // An empty text has no bounds, and a bitmap needs at least one pixel each way.
        Bitmap textbits = Bitmap.createBitmap(Math.max(1, tw + th), Math.max(1, th + th), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(textbits);

        // The view must be laid out to the bitmap size before drawing, because an unlaid view has
        // zero size and draws nothing.
        tv.layout(0, 0, tw + th, th + th);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 0);

        tv.draw(c);


        App.d(TAG, "after draw");

        // mIv is looked up again on each call, and its minimum size is set to the bitmap size so
        // the image does not shrink below the text.
        mIv = (ImageView) findViewById(R.id.imgZoom);
        mIv.setImageBitmap(textbits);
        mIv.setMinimumWidth(tw + th);
        mIv.setMinimumHeight(th + th);
        App.d(TAG, "after iv");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the once-a-second task from posting to mHandler after the activity is
        // gone.
        if (mTimer != null) {
            if (mTimerRunning){
                mTimer.cancel();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        App.d(TAG, "on touch");
        // Each touch event delivered to the image moves forward one account; returning false
        // leaves the event unconsumed.
        move(true);

        return false;
    }
    public void changeBorderColor() {
        if (mIv != null) {
            // The image background must be a GradientDrawable, or this cast throws.
            GradientDrawable grad = (GradientDrawable) mIv.getBackground();
            int round = getResources().getDimensionPixelSize(R.dimen.zoom_text_border);
            // sec30 is the second within the current 30-second window, 0 to 29. For example,
            // 1000045000 ms gives 1000045 seconds, and 1000045 % 30 = 25.
            int sec30 = (int)((System.currentTimeMillis() / 1000) % 30);
            grad.setStroke(round, App.getColor(0x0000ffff, 0x00ffff00, 0x00ff0000, 30, sec30));
            // With one tick per second, second 0 normally lands on a single tick, which is when
            // the new window's code is generated.
            if (sec30 == 0) {
                // new 30-second period: regenerate the token
                if (mSec != null) {
                    Token token = new Token(mSec, 6);
                    String code = token.generateToken();
                    setCode(code);
                }
            }
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        String stor = "";
        if (mApp != null) {
            // Without App the setting stays empty, so ads are loaded.
            stor = mApp.getSetting("app.noad");
        }
            if (!stor.equals("true") && (mAdView != null)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
    }
    protected void startTimer() {
        // Fixed-rate scheduling runs the first tick at once and then every 1000 ms on the Timer's
        // own thread.
        mTimerRunning = true;
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mElapsedTime += 1;
                // Views may only be changed on the UI thread, so the timer thread sends a message
                // to mHandler instead of touching mIv itself.
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    /**
     * Created without a Looper argument, this handler is bound to the thread that constructs the
     * activity, so changeBorderColor runs there once per tick.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            changeBorderColor();
        }
    };
}
