package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import info.altezo.gaservices.R;
import viewutil.ViewLookup;

/**
 * Holds typed references to the children of the account_list layout, looked up once in bind().
 */
public final class AccountListBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView accountList;

  @NonNull
  public final TextView bkg;

  @NonNull
  public final CheckBox checkAll;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button refreshButton;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final LinearLayout sendPanel;

  @NonNull
  public final TextView txtSelected;

  private AccountListBinding(@NonNull RelativeLayout rootView, @NonNull RecyclerView accountList,
      @NonNull TextView bkg, @NonNull CheckBox checkAll, @NonNull TextView emptyView,
      @NonNull ProgressBar progressBar, @NonNull Button refreshButton,
      @NonNull ImageButton sendButton, @NonNull LinearLayout sendPanel,
      @NonNull TextView txtSelected) {
    this.rootView = rootView;
    this.accountList = accountList;
    this.bkg = bkg;
    this.checkAll = checkAll;
    this.emptyView = emptyView;
    this.progressBar = progressBar;
    this.refreshButton = refreshButton;
    this.sendButton = sendButton;
    this.sendPanel = sendPanel;
    this.txtSelected = txtSelected;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.account_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.account_list;
      RecyclerView accountList = (RecyclerView) ViewLookup.findChildViewById(rootView, id);
      if (accountList == null) {
        break missingId;
      }

      id = R.id.bkg;
      TextView bkg = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (bkg == null) {
        break missingId;
      }

      id = R.id.check_all;
      CheckBox checkAll = (CheckBox) ViewLookup.findChildViewById(rootView, id);
      if (checkAll == null) {
        break missingId;
      }

      id = R.id.empty_view;
      TextView emptyView = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewLookup.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      Button refreshButton = (Button) ViewLookup.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.send_button;
      ImageButton sendButton = (ImageButton) ViewLookup.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.send_panel;
      LinearLayout sendPanel = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (sendPanel == null) {
        break missingId;
      }

      id = R.id.txt_selected;
      TextView txtSelected = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtSelected == null) {
        break missingId;
      }

      return new AccountListBinding((RelativeLayout) rootView, accountList, bkg, checkAll,
          emptyView, progressBar, refreshButton, sendButton, sendPanel, txtSelected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
