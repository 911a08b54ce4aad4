package databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import info.altezo.gaservices.R;
import viewutil.ViewLookup;

/**
 * Holds typed references to the children of the add_account layout, looked up once in bind().
 */
public final class AddAccountBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText accountName;

  @NonNull
  public final Spinner algo;

  @NonNull
  public final SurfaceView bkg;

  @NonNull
  public final EditText code;

  @NonNull
  public final EditText domain;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final SwitchMaterial manual;

  @NonNull
  public final SurfaceView preview;

  @NonNull
  public final FloatingActionButton saveButton;

  @NonNull
  public final FloatingActionButton sendButton;

  @NonNull
  public final EditText step;

  @NonNull
  public final Spinner tokenLen;

  @NonNull
  public final SwitchMaterial unmask;

  private AddAccountBinding(@NonNull ScrollView rootView, @NonNull EditText accountName,
      @NonNull Spinner algo, @NonNull SurfaceView bkg, @NonNull EditText code,
      @NonNull EditText domain, @NonNull ImageView icon, @NonNull SwitchMaterial manual,
      @NonNull SurfaceView preview, @NonNull FloatingActionButton saveButton,
      @NonNull FloatingActionButton sendButton, @NonNull EditText step, @NonNull Spinner tokenLen,
      @NonNull SwitchMaterial unmask) {
    this.rootView = rootView;
    this.accountName = accountName;
    this.algo = algo;
    this.bkg = bkg;
    this.code = code;
    this.domain = domain;
    this.icon = icon;
    this.manual = manual;
    this.preview = preview;
    this.saveButton = saveButton;
    this.sendButton = sendButton;
    this.step = step;
    this.tokenLen = tokenLen;
    this.unmask = unmask;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AddAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.add_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddAccountBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.account_name;
      EditText accountName = (EditText) ViewLookup.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      id = R.id.algo;
      Spinner algo = (Spinner) ViewLookup.findChildViewById(rootView, id);
      if (algo == null) {
        break missingId;
      }

      id = R.id.bkg;
      SurfaceView bkg = (SurfaceView) ViewLookup.findChildViewById(rootView, id);
      if (bkg == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = (EditText) ViewLookup.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.domain;
      EditText domain = (EditText) ViewLookup.findChildViewById(rootView, id);
      if (domain == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = (ImageView) ViewLookup.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.manual;
      SwitchMaterial manual = (SwitchMaterial) ViewLookup.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }

      id = R.id.preview;
      SurfaceView preview = (SurfaceView) ViewLookup.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.save_button;
      FloatingActionButton saveButton =
          (FloatingActionButton) ViewLookup.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.send_button;
      FloatingActionButton sendButton =
          (FloatingActionButton) ViewLookup.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.step;
      EditText step = (EditText) ViewLookup.findChildViewById(rootView, id);
      if (step == null) {
        break missingId;
      }

      id = R.id.token_len;
      Spinner tokenLen = (Spinner) ViewLookup.findChildViewById(rootView, id);
      if (tokenLen == null) {
        break missingId;
      }

      id = R.id.unmask;
      SwitchMaterial unmask = (SwitchMaterial) ViewLookup.findChildViewById(rootView, id);
      if (unmask == null) {
        break missingId;
      }

      return new AddAccountBinding((ScrollView) rootView, accountName, algo, bkg, code, domain,
          icon, manual, preview, saveButton, sendButton, step, tokenLen, unmask);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
