/*
 * Runs a screen that reads a TOTP secret from a QR code with the back camera, or takes one typed
 * by hand, pairs it with an account name, and then either sends it through the bound
 * MessageService or saves it with the App. onCreate checks the intent action, binds the service
 * and asks for camera permission. startCamera runs once permission is held, either directly or
 * from onActivityResult; it inflates the layout, wires the switches and buttons, picks a preview
 * size and ties the CameraSource to the surface. The detector callback, the switch listeners and
 * both buttons share mCode, the unhyphenated secret. The switch states are stored on pause and
 * destroy and reloaded on resume, where intent extras can prefill a manual entry.
 */
package info.altezo.gaservices;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

public class Scanner extends Act {
  public static String TAG = "GAC-SCAN";
  /**
   * Single-character class that validateAccount tests against each character in turn: digits,
   * letters, whitespace, hyphen, underscore, at sign and dot.
   */
  public final static String ACCT_RE="[0-9a-zA-Z\\s\\-\\_\\@\\.]";
  /**
   * The base32 alphabet in either case, plus whitespace and hyphen as separators, for typed codes;
   * PURE_CODE_RE drops the separators and is what removeExtra keeps.
   */
  public final static String CODE_RE="[2-7a-zA-Z\\s\\-]";
  public final static String PURE_CODE_RE="[2-7a-zA-Z]";

  /**
   * Shared cap: getAcct truncates scanned names to it and validateAccount rejects longer typed
   * names, so a scanned name never fails the length check.
   */
  public final static int ACCT_LENGTH = 25;

  /**
   * Names validateAccount refuses; the match is exact and case-sensitive through List.contains.
   */
  public final static String mReservedAccts[] = {"__last__", "New Account", "Help", "Init from File", "Init from Phone", "Scan on Phone"};

  /**
   * Mutable width/height pair that getPreviewSize fills in place, used as an out-parameter.
   */
  public class PSize {
    public int mW;
    public int mH;
    PSize(int w, int h) {
      mW = w;
      mH = h;
    }
  };

  private ObjectAnimator mAnim;
  /**
   * Value returned by App.startAnim, handed back to App.stopAnim when manual mode interrupts the
   * flash.
   */
  private int mBackColor;

  EditText mBarCode;
  private Switch mOver;
  private Switch mManual;
  private Switch mUnmask;
  EditText mEditAcct;
  SurfaceView mCameraView;
  public PSize mPreview = null;
  CameraSource mCameraSource;

  private MessageService mMessageService = null;

  /**
   * null means no code is held; set from the detector thread on each scan, cleared when manual
   * mode turns on, replaced by the cleaned text on a manual submit, or taken from the intent.
   */
  String mCode = null;

  public void storeState() {
    mApp.storeSwitch("scanner.over", mOver);
    mApp.storeSwitch("scanner.manual", mManual);
    mApp.storeSwitch("scanner.unmask", mUnmask);
  }

  /**
   * Restores the switches first so the intent extras below can override them; the null checks
   * matter because onResume can run before startCamera has inflated the views while permission is
   * pending.
   */
  @SuppressLint("MissingPermission")
  public void loadState() {
    mApp.setSwitch("scanner.over", mOver);
    mApp.setSwitch("scanner.manual", mManual);
    mApp.setSwitch("scanner.unmask", mUnmask);
    // A restored manual switch means no live preview, so the camera is halted.
    if (mCameraSource != null && mManual != null && mManual.isChecked()) {
      mCameraSource.stop();
    }

    Intent i = getIntent();
    String acct = i.getStringExtra("acct");
    String code = i.getStringExtra("code");

    // Extras are acted on only when both account and code are present.
    if (acct != null && code != null) {
      if (mBarCode != null) {
        if (mManual != null) {
          mManual.setChecked(true);
        }
        // Assigned after setChecked because the manual listener clears mCode and the field when
        // the switch turns on; the reverse order would wipe the code.
        mCode = code;
        // Manual entry saves the field's text, so the code is shown unmasked, not starred.
        if (mUnmask != null) {
          mUnmask.setChecked(true);
        }
        // Overwrites the hyphenated text the unmask listener may have set, leaving the raw code in
        // the editable field.
        mBarCode.setText(mCode);
        mBarCode.setEnabled(true);
        // Stopped here as well since setChecked fires no listener when the switch was already on.
        if (mCameraSource != null) {
          mCameraSource.stop();
        }
      }

      if (mEditAcct != null) {
        mEditAcct.setText(acct);
        mEditAcct.requestFocus();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    storeState();
  }

  @Override
  public void onResume() {
    super.onResume();
    loadState();
  }

  final public static String getAcct(String encoded) {
    String url = "";
    try {
      url = URLDecoder.decode(encoded, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    int ind = url.indexOf("//totp/");
    String ret = "";
    if (ind != -1) {
      int colInd = url.indexOf(':', ind);
      if (colInd != -1) {
        int qInd = url.indexOf('?', colInd);
        if (qInd != -1) {
          ret = url.substring(colInd + 1, qInd);
        }
      }
    }
    // If decoding threw, url stayed empty and this returns "".
    return ret.substring(0, Math.min(ACCT_LENGTH, ret.length()));
  }

  // Expects full url
  public final static String parseCode(String url, boolean hypen) {
    // Copies the characters after the first "secret=" up to '&' or the end. With hypen set, a '-'
    // follows every 4th character unless it is the last one or the next is '&':
    // "secret=ABCDEFGHIJ&x=1" gives "ABCD-EFGH-IJ", and without hypen it gives "ABCDEFGHIJ". With
    // no "secret=" the result is "".
    int ind = url.indexOf("secret=");
    String ret = "";
    if (ind != -1) {
      ind += "secret=".length();
      int written = 0;
      while (ind < url.length()) {
        if (url.charAt(ind) == '&') 
          break;
        ret += url.charAt(ind);
        written++;
        if (written % 4 == 0)
          if (ind + 1 < url.length() && url.charAt(ind + 1) != '&' && hypen)
              ret += "-";
        ind++;
      }
    }
    return ret;
  }

  /**
   * Same grouping as parseCode over a whole string: "ABCDEFGHIJ" becomes "ABCD-EFGH-IJ", 8
   * characters give "ABCD-EFGH" with no trailing hyphen, and "" stays "".
   */
  final public static String hypenCode(String code) {
    String ret = "";
    int written = 0;
    for (int ind = 0; ind < code.length(); ind++) {
      ret += code.charAt(ind);
      written++;
      if (written % 4 == 0)
        if (ind + 1 < code.length())
            ret += "-";
    }
    return ret;
  }

  /**
   * Keeps only PURE_CODE_RE characters, case unchanged: "abcd efgh-2345" becomes "abcdefgh2345".
   * Callers run validateCode first, so only separators are dropped in practice.
   */
  public static String removeExtra(String txt) {
    StringBuffer ret = new StringBuffer("");
    for (int i = 0; i < txt.length(); ++i) {
      String ch = Character.toString(txt.charAt(i));
      if (ch.matches(PURE_CODE_RE)) {
        ret.append(ch);
      }
    }
    return ret.toString();
  }

  /**
   * Stars every non-hyphen character except the first and last show/2 positions, where hyphens
   * count as positions. With show 8, "ABCD-EFGH-IJKL-MN" (17 chars) masks indexes 4 to 12 and
   * gives "ABCD-****-***L-MN". Strings of 8 characters or fewer come back unchanged.
   */
  final public static String maskCode(String url, int show) {
    StringBuffer ret = new StringBuffer(url);
    for (int ind = show / 2; ind < url.length() - show / 2; ++ind) {
      if (ret.charAt(ind) != '-') {
        ret.setCharAt(ind, '*');
      }
    }
    return ret.toString();
  }

  /**
   * Forwards only while the service is bound; otherwise the message is just logged.
   */
  public void sendMessage(String message) {
    App.d(TAG, "sendMessage " + message);
    if (mMessageService != null) {
      mMessageService.sendMessage(message);
    }
  }

  public void launchDummy() {
    Intent it = new Intent(mCtx, Companion.class);
    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    it.setAction("info.altezo.gaservices.dummy");
    startActivity(it);
  }

  /**
   * CLEAR_TOP brings an existing Accounts screen in the task forward and drops what sits above it,
   * instead of stacking a new one.
   */
  public void showList() {
    Intent it = new Intent(mCtx, Accounts.class);
    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    it.setAction("info.altezo.gaservices.ACCOUNTS");
    startActivity(it);
  }

  /**
   * Unbinds through mCtx, the application context that made the bind in onCreate, because
   * unbinding has to use the same context.
   */
  @Override
  protected void onDestroy() {
    if (mMessageService != null) {
      mCtx.unbindService(mServiceConnection);
      mMessageService = null;
    }
    super.onDestroy();
    storeState();
  }

  /**
   * Truncates dp times the system display density; 10 dp at density 2.0 gives 20 px.
   */
  public int getPx(int dp) {
    Resources r = Resources.getSystem();
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    App.d(TAG, "getPx " + (int)px);
    return (int)px;
  }

  /**
   * The binder is a LocalBinder, so the service object is used directly in this process.
   */
  protected ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
      IBinder service) {
      // Bound to MessageService, cast the IBinder to get its instance
      App.d(TAG, "onServiceConnected");
      MessageService.LocalBinder binder = (MessageService.LocalBinder) service;
      mMessageService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      App.d(TAG, "onServiceDisconnected");
      // Rebinds with this same connection object, so onServiceConnected sets mMessageService again
      // once the service is back.
      mCtx.bindService(new Intent(mCtx, MessageService.class), this, Context.BIND_AUTO_CREATE);
    }
  };

  // Is account name legal?
  final static public String validateAccount(String acct) {
    // Returns the first failing rule's message, or null; checks run in the order empty, too long,
    // reserved, bad character. Callers trim first. "Help" fails as reserved and "a/b" fails on
    // '/'.
    String err = null;
    if (acct.length() == 0) {
      err = "Account name is empty";
    } else if (acct.length() > ACCT_LENGTH) {
      err = "Account name is too long";
    } else if (Arrays.asList(mReservedAccts).contains(acct)) {
      err = "Account name is a reserved word";
    } else {
      for (int i = 0; i < acct.length(); ++i) {
        String ch = Character.toString(acct.charAt(i));
        if (!ch.matches(ACCT_RE)) {
          err = "Illegal character in account: '" + ch + "'. Allowed [0-9a-zA-Z\\s\\-\\_\\@\\.]";
          break;
        }
      }
    }
    return err;
  }

  // Is code string legal?
  final static public String validateCode(String code) {
    // Length is measured on the raw text, separators included, so "ABCD-EFGH-IJKL-M" passes at 16
    // characters even though removeExtra leaves 13. The digits 0, 1, 8 and 9 fail the character
    // test.
    String err = null;
    if (code.length() == 0 ) {
      err = "Code is empty";
    } else if (code.length() < 16 ) {
      err = "Code is too short. Min length is 16";
    } else if (code.length() > 128 ) {
      err = "Code is too long. Max length is 128";
    } else {
      for (int i = 0; i < code.length(); ++i) {
        String ch = Character.toString(code.charAt(i));
        if (!ch.matches(CODE_RE)) {
          err = "Illegal character in code: '" + ch + "'. Allowed: [2-7a-zA-Z\\s\\-]";
          break;
        }
      }
    }
    return err;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.toolbar_scanner, menu);
    return true;
  }

  /**
   * Returns true for every item, unknown ones included, so no selection passes on to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.action_list:
        showList();
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * The stop-scan action and any unknown action finish the activity; only the scan action or MAIN
   * go on to bind and request permission. No layout is set until startCamera runs.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String action = getIntent().getAction();
    boolean isOk = true;
    mApp = (App) getApplication();

    if (action.equals(getString(R.string.stopscan_intent))) {
      isOk = false;
      finish();
    } else if (action.equals(getString(R.string.scan_intent)) || action.equals(Intent.ACTION_MAIN)) {
      isOk = true;
    } else {
      isOk = false;
      finish();
    }

    if (isOk) {
      mCtx = (Context) getApplicationContext();
      mCtx.bindService(new Intent(mCtx, MessageService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

      // When this returns true the camera starts at once; otherwise startCamera waits for
      // onActivityResult with request code 100.
      if (Companion.requestPermAct(this, 100, Manifest.permission.CAMERA)) {
        startCamera();
      }
      App.d(TAG, "Waiting for Camera permissions");
    }
  }

  public void showToast(String message, App.MTYPE mtype) {
    mApp.showToast(message, mtype);
  }

  /**
   * The permission result comes back as extras holding the request code, the permission names and
   * the grant results; the camera starts only if the inner code is 100 and Companion reports the
   * grant. A non-OK result shows a toast but does not finish.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    App.e(TAG, "onActivityResult " + resultCode + " " + requestCode);
    if (requestCode == 100) {
      if (resultCode == RESULT_OK) {
        int code = data.getIntExtra("code", 0);
        String permissions[] = data.getStringArrayExtra("permissions");
        int grants[] = data.getIntArrayExtra("grants");
        App.e(TAG, "onActivityResult " + code + " " + permissions[0] + " " + grants[0]);
        if (code == 100 && Companion.isPermissionGranted(code, permissions, grants)) {
          startCamera();
        } else {
          showToast("Permisions to camera denied, quitting", App.MTYPE.ERROR);
          finish();
        }
      } else {
        App.e(TAG, "onActivityResult " + resultCode);
        showToast("Could not get Camera permissions. Grant them through 'Settings' and try again", App.MTYPE.ERROR);
      }
    }
  }

  /**
   * ArgbEvaluator blends each color channel separately; plain ofInt interpolation would pass
   * through unrelated colors. Repeat count 3 in REVERSE mode gives four 10 ms passes, forward and
   * back.
   */
  public void createAnimation(View v) {
    mAnim = ObjectAnimator.ofInt(v, "backgroundColor", Color.BLUE, Color.RED, Color.WHITE, Color.BLUE);
    mAnim.setDuration(10);
    mAnim.setEvaluator(new ArgbEvaluator());
    mAnim.setRepeatMode(ValueAnimator.REVERSE);
    mAnim.setRepeatCount(3);
    mAnim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator mAnimation) {
      }

      @Override
      public void onAnimationEnd(Animator mAnimation) {
      }

      @Override
      public void onAnimationCancel(Animator mAnimation) {
      }

      @Override
      public void onAnimationRepeat(Animator mAnimation) {
      }
    });
  }

  /**
   * Views are looked up before any listener uses them, and the preview size is computed before the
   * CameraSource is built because the builder takes that size.
   */
  public void startCamera() {
    App.d(TAG, "Starting camera");
    setContentView(R.layout.activity_scanner);

    mOver = (Switch) findViewById(R.id.chkOverwrite);
    mManual = (Switch) findViewById(R.id.chkManual);
    mUnmask = (Switch) findViewById(R.id.chkUnmask);
    mBarCode = (EditText) findViewById(R.id.txtContent);
    // Disabled in scan mode so the field only displays scanned codes until manual entry enables
    // it.
    mBarCode.setEnabled(false);

    // Focus shows the raw code for editing; losing focus masks it again unless unmask is on.
    mBarCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && mCode != null) {
          mBarCode.setText(mCode);
        } else if (!hasFocus && mCode != null && !mUnmask.isChecked()) {
          String shortCode = maskCode(mCode, 8);
          mBarCode.setText(shortCode);
        }
      }
    });

    // Manage Account edit
    mEditAcct = (EditText) findViewById(R.id.editAccount);

    mManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @SuppressLint("MissingPermission")
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          // Turns off keyboard word suggestions for the secret.
          mBarCode.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          mBarCode.setText("");
          mBarCode.setEnabled(true);
          mBarCode.requestFocus();

          // Manual entry drops any scanned code and stops the camera. Turning it off restarts the
          // camera on the same surface. There is no camera when the preview size lookup failed.
          if (mCameraSource != null) {
            mCameraSource.stop();
          }
          mCode = null;
          // Stops the scan flash and restores the saved background color.
          if (mAnim.isStarted()) {
            App.stopAnim(mAnim, mBackColor);
          }
        } else {
          mBarCode.setEnabled(false);
          mBarCode.setText("");
          try {
            if (mCameraSource != null) {
              mCameraSource.start(mCameraView.getHolder());
            }
          } catch (IOException e) {
            showToast("Can't start camera. Try again from Gear", App.MTYPE.ERROR);
          }
        }
      }
    });

    // Unmasked shows the grouped code; masked hides all but four positions at each end, so
    // "ABCDEFGHIJKLMNOP" shows as "ABCD-****-****-MNOP".
    mUnmask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @SuppressLint("MissingPermission")
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          if (mCode != null) {
            mBarCode.setText(hypenCode(mCode));
          }
        } else {
          if (mCode != null) {
            String shortCode = maskCode(Scanner.hypenCode(mCode), 8);
            mBarCode.setText(shortCode);
          }
        }
      }
    });

    // OK button
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabSend);
    fab.setCompatElevation(0);
    // Send: the account must validate first. In manual mode mCode is reset before the text is
    // checked, so invalid text shows the field error and also the "No code" toast instead of
    // sending a stale scan.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Must have correct format account
        String acct = mEditAcct.getText().toString().trim();
        String err = validateAccount(acct);
        if (err != null) {
          mEditAcct.setError(err);
          mEditAcct.requestFocus();
          return;
        } else {
          // if manual code entry, save it
          if (mManual.isChecked()) {
            mCode = null;
            String txt = mBarCode.getText().toString().trim();
            err = validateCode(txt);
            if (err != null) {
              mBarCode.setError(err);
              mBarCode.requestFocus();
            } else {
              mCode = removeExtra(txt);
            }
          }
          // Have code?
          if (mCode != null) {
            if (mMessageService != null) {
              // Message format is account:code:flag, where flag is "1" when overwrite is on, e.g.
              // "bob:ABCDEFGHIJKLMNOP:0". Nothing happens and no toast shows if the service is not
              // bound.
              err = mMessageService.onReceivedScan(acct + ':' + mCode + ':' + (mOver.isChecked() ? "1" : "0"));
              if (err != null) {
                showToast(err, App.MTYPE.ERROR);
              } else {
                showToast("Account " + acct + " sent", App.MTYPE.INFO_LONG);
              }
            }
          } else {
            showToast("No code was scanned yet or entered", App.MTYPE.ERROR);
          }
        }
      }
    });

    // Save button
    fab = (FloatingActionButton) findViewById(R.id.fabSave);
    fab.setCompatElevation(0);
    // Save: same validation as Send, then the account goes to the App store, honoring the
    // overwrite switch, and the list opens on success.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Must have correct format account
        String acct = mEditAcct.getText().toString().trim();
        String err = validateAccount(acct);
        if (err != null) {
          mEditAcct.setError(err);
          mEditAcct.requestFocus();
          return;
        } else {
          // if manual code entry, save it
          if (mManual.isChecked()) {
            mCode = null;
            String txt = mBarCode.getText().toString().trim();
            err = validateCode(txt);
            if (err != null) {
              mBarCode.setError(err);
              mBarCode.requestFocus();
            } else {
              mCode = removeExtra(txt);
            }
          }
          // Have code?
          if (mCode != null) {
            AccountModel m = new AccountModel(false, acct, mCode, 1000000);
            err = mApp.saveAccount(m, mOver.isChecked() ? true : false);
            // Saved, show list
            if (err != null) {
              mApp.showToast(err, App.MTYPE.ERROR);
            } else {
              mApp.showToast("Account " + acct + " saved.", App.MTYPE.INFO_LONG);
              showList();
            }
          } else {
            showToast("No code was scanned yet or entered", App.MTYPE.ERROR);
          }
        }
      }
    });

    // Any edit clears the validation error that a button press set on the field.
    mEditAcct.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(final Editable mText) {
        mEditAcct.setError(null);
      }
    });

    mBarCode.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(final Editable mText) {
        mBarCode.setError(null);
      }
    });

    mCameraView = (SurfaceView) findViewById(R.id.camera_view);

    createAnimation(findViewById(R.id.bkg));

    // The detector is limited to QR codes.
    BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

    int width = mCameraView.getLayoutParams().width;
    int height = mCameraView.getLayoutParams().height;
    // Computed once per instance. A failure leaves the camera unbuilt, and the listeners above
    // then leave mCameraSource alone.
    if (mPreview == null) {
      mPreview = new PSize(width, height);
      String err = getPreviewSize(width, height, mPreview);
      if (err != null) {
        App.e(TAG, err);
        mApp.showToast(err, App.MTYPE.ERROR);
        return;
      }
    }
    App.d(TAG, "original camera x,y " + width + " " + height);
    App.d(TAG, "new camera x,y " + mPreview.mW + " " + mPreview.mH);

    // The source is built only after a preview size is known; an early return above leaves
    // mCameraSource null.
    mCameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(mPreview.mW, mPreview.mH).setAutoFocusEnabled(true).build();
    final SurfaceView cameraBkg = (SurfaceView) findViewById(R.id.bkg);

    cameraBkg.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        if (mPreview != null) {
          android.view.ViewGroup.LayoutParams lp = cameraBkg.getLayoutParams();
          // The flashing background view is made 8 px wider and taller than the preview, so its
          // color shows around the preview edges.
          lp.width = mPreview.mW + 8;
          lp.height = mPreview.mH + 8;
          cameraBkg.setLayoutParams(lp);
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
      }
    });

    // The camera can start only once this surface exists. It is started even in manual mode and
    // then stopped right away, and surfaceDestroyed stops it with the surface.
    mCameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @SuppressLint("MissingPermission")
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        try {
          App.e(TAG, "SURF CREATED");
          if (mPreview != null) {
            android.view.ViewGroup.LayoutParams lp = mCameraView.getLayoutParams();
            lp.width = mPreview.mW;
            lp.height = mPreview.mH;
            mCameraView.setLayoutParams(lp);
          }
          mCameraSource.start(mCameraView.getHolder());
          if (mManual.isChecked()) {
            mCameraSource.stop();
          }
        } catch (IOException ie) {
          App.e("CAMERA SOURCE", ie.getMessage());
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        App.e(TAG, "SURF CHANGED" + width + " " + height);
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraSource.stop();
      }
    });

    // Detections arrive off the UI thread, so mCode is set here but every view change is posted to
    // mBarCode. Only the first barcode in a frame is used, and each frame with a code re-parses
    // it.
    barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
      @Override
      public void release() {
      }

      @Override
      public void receiveDetections(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();

        if (barcodes.size() != 0) {
          // Restarts the flash only when it is not already running, so frame after frame of the
          // same code does not restart it.
          if (!mAnim.isStarted()) {
            mBackColor = App.startAnim(mAnim);
          }

          // Barcode handler

          String url = barcodes.valueAt(0).displayValue;
          App.e("BARCODE ", url);

          mCode = parseCode(url, false);
          final String acct = getAcct(url);

          mBarCode.post(new Runnable() {
            @Override
            public void run() {
              String toShow = parseCode(url, true);

              if (!mUnmask.isChecked()) {
                toShow = maskCode(toShow, 8);
              }
              mBarCode.setText(toShow); // set the text in the textview

              // Fills the account only when the field is empty, so a name the user typed is kept.
              if (acct.length() > 0 && mEditAcct.getText().length() == 0) {
                mEditAcct.setText(acct);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Scales the height by the screen's width-to-height ratio and truncates: a 1080×1920 screen with
   * height 400 gives 225.
   */
  private int getCameraWidth(Context ctx, int height) {
    DisplayMetrics displaymetrics = ctx.getResources().getDisplayMetrics();

    float ratio = (float)displaymetrics.widthPixels / displaymetrics.heightPixels;
    App.d(TAG, "ratio: " + ratio);

    int cH = (int)(height * ratio);

    return cH;
  }

  /**
   * Keeps only sizes strictly smaller than the target in both dimensions, so an exact 640×480
   * match for a 640×480 target is left out. No sizes gives an empty list.
   */
  public ArrayList<Size> getFitSizes(int x, int y, Size[] sizes) {
    ArrayList<Size> ret = new ArrayList<Size>();
    for (Size s : sizes) {
      App.d(TAG, "FIT: " + s.getWidth() + " " + s.getHeight());
      if (x - s.getWidth() > 0 && y - s.getHeight() > 0) {
        ret.add(s);
      }
    }
    return ret;
  }

  /**
   * Uses 16:9 for device models whose uppercased name starts with the checked prefix, and 4:3 for
   * all others.
   */
  public float getAspect() {
    if (Build.MODEL.toUpperCase().startsWith("PIXEL 2")) {
      return 16f/9;
    }
    return 4f/3;
  }
  /**
   * Tolerance is 0.1: 800×600 matches 4:3 (1.333), while 720×480 (1.5, off by 0.167) does not.
   */
  public boolean matchAspect(Size s, float aspect) {
    boolean ret = false;
    if (Math.abs(aspect - (float)s.getWidth()/s.getHeight()) < 0.1) {
      App.d(TAG, "A MATCH: " + s.getWidth() + " " + s.getHeight());
      ret = true;
    }
    return ret;
  }

  // Return Preview Size in pixels and error (null if OK)
  public String getPreviewSize(int ox, int oy, PSize prs) {
    // prs starts as the target, so it keeps the layout size when no size fits. Returns null on
    // success or an error text. The loop stops at the first back-facing camera; with none, cc
    // holds the last camera checked.
    String ret = null;
    prs.mW = ox;
    prs.mH = oy;
    CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    if (cm != null) {
      CameraCharacteristics cc = null;
      try {
        String ca[] = cm.getCameraIdList();
        for (String c : ca) {
          cc = cm.getCameraCharacteristics(c);
          if (cc != null) {
            if (cc.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
              break;
            }
          }
        }
      } catch (Exception ex) {
        App.d(TAG, "getPreviewSize, Can't get list: " + ex.getMessage());
        return "Can't get camera properties";
      }
      if (cc != null) {
        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size sizes[] = map.getOutputSizes(SurfaceTexture.class);
        float aspect = getAspect();
        ArrayList<Size> fits = getFitSizes(ox, oy, sizes);
        int diff = 1000000;
        Size winner = null;
        boolean meetsasp = false;

        // Picks the fitting size with the smallest width-plus-height distance, but the first
        // aspect match takes over whatever came before it, and after that only matches can replace
        // it. With target 1000×700 at 4:3, 960×540 (distance 200) wins first, then 800×600
        // (distance 300, matches) replaces it.
        for (Size s : fits) {
          int cd = Math.abs(ox - s.getWidth()) + Math.abs(oy - s.getHeight());
          boolean as = matchAspect(s, aspect);

          if (meetsasp) {
            if (as && cd < diff) {
              diff = cd;
              winner = s;
            }
          } else {
            if (as) {
              meetsasp = true;
              diff = cd;
              winner = s;
            } else {
              if (cd < diff) {
                diff = cd;
                winner = s;
              }
            }
          }
        }
        if (winner != null) {
          prs.mW = winner.getWidth();
          prs.mH = winner.getHeight();
        }
      } else {
        App.d(TAG, "getPreviewSize, Can't get back camera");
        ret = "Can't access back facing camera";
      }
    } else {
      App.d(TAG, "getPreviewSize, cm=null");
      ret = "Can't access camera";
    }
    return ret;
  }
}
