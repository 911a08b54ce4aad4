/*
 * Gives typed access to the views of the store_restore_fragment layout, so callers avoid repeated
 * ID lookups and casts. Both inflate overloads end in bind, and bind can also be given an already
 * inflated root. bind resolves each child by ID through ViewLookup.findChildViewById, then passes
 * the results positionally to the private constructor. Each reference is final and is set once at
 * construction. If a child cannot be found, bind throws instead of returning a partly filled
 * binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import info.altezo.gaservices.R;

import viewutil.ViewLookup;

public final class StoreRestoreFragmentBinding {
  /**
   * Kept private and exposed only through getRootView. It is the same object bind received, cast
   * to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field from here on is bound to the child view whose resource ID matches its name
   * in bind. The one exception is txtGdiveFile, which maps to R.id.txtGdiveFile exactly as
   * spelled.
   */
  @NonNull
  public final TextView backupText;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final MaterialCardView card0;

  @NonNull
  public final MaterialCardView card2;

  @NonNull
  public final MaterialCardView card3;

  @NonNull
  public final LinearLayout cardList;

  @NonNull
  public final MaterialCardView cardcp;

  @NonNull
  public final ImageView clipboard;

  @NonNull
  public final FloatingActionButton fabFromWatch;

  @NonNull
  public final TextView fromWatchTxt;

  @NonNull
  public final ImageView imageDropbox;

  @NonNull
  public final ImageView imageFile;

  @NonNull
  public final ImageView imageGdrive;

  @NonNull
  public final ImageView imageMp3;

  @NonNull
  public final LinearLayout linear;

  @NonNull
  public final LinearLayout linear2;

  @NonNull
  public final LinearLayout linear3;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final LinearLayout list0;

  @NonNull
  public final LinearLayout list2;

  @NonNull
  public final LinearLayout list3;

  @NonNull
  public final LinearLayout listcp;

  @NonNull
  public final FloatingActionButton restore;

  @NonNull
  public final FloatingActionButton save;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView selectOne;

  @NonNull
  public final TextView txtCpFile;

  @NonNull
  public final TextView txtCpLabel;

  @NonNull
  public final TextView txtDropboxFile;

  @NonNull
  public final TextView txtDropboxLabel;

  @NonNull
  public final TextView txtGdiveFile;

  @NonNull
  public final TextView txtGdriveLabel;

  @NonNull
  public final TextView txtGearAccts;

  @NonNull
  public final TextView txtLocal;

  @NonNull
  public final TextView txtLocalFile;

  @NonNull
  public final TextView txtMp3;

  @NonNull
  public final TextView txtMp3File;

  @NonNull
  public final TextView txtRestore;

  @NonNull
  public final TextView txtSave;

  @NonNull
  public final TextView watchAcctsText;

  /**
   * Private, so bind is the only way to build a binding. Parameters are positional and many share
   * a type, so swapping two TextView or LinearLayout arguments still compiles but wires the wrong
   * views to the fields.
   */
  private StoreRestoreFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView backupText, @NonNull MaterialCardView card, @NonNull MaterialCardView card0,
      @NonNull MaterialCardView card2, @NonNull MaterialCardView card3,
      @NonNull LinearLayout cardList, @NonNull MaterialCardView cardcp,
      @NonNull ImageView clipboard, @NonNull FloatingActionButton fabFromWatch,
      @NonNull TextView fromWatchTxt, @NonNull ImageView imageDropbox, @NonNull ImageView imageFile,
      @NonNull ImageView imageGdrive, @NonNull ImageView imageMp3, @NonNull LinearLayout linear,
      @NonNull LinearLayout linear2, @NonNull LinearLayout linear3, @NonNull LinearLayout list,
      @NonNull LinearLayout list0, @NonNull LinearLayout list2, @NonNull LinearLayout list3,
      @NonNull LinearLayout listcp, @NonNull FloatingActionButton restore,
      @NonNull FloatingActionButton save, @NonNull ScrollView scroll, @NonNull TextView selectOne,
      @NonNull TextView txtCpFile, @NonNull TextView txtCpLabel, @NonNull TextView txtDropboxFile,
      @NonNull TextView txtDropboxLabel, @NonNull TextView txtGdiveFile,
      @NonNull TextView txtGdriveLabel, @NonNull TextView txtGearAccts, @NonNull TextView txtLocal,
      @NonNull TextView txtLocalFile, @NonNull TextView txtMp3, @NonNull TextView txtMp3File,
      @NonNull TextView txtRestore, @NonNull TextView txtSave,
      @NonNull TextView watchAcctsText) {
    this.rootView = rootView;
    this.backupText = backupText;
    this.card = card;
    this.card0 = card0;
    this.card2 = card2;
    this.card3 = card3;
    this.cardList = cardList;
    this.cardcp = cardcp;
    this.clipboard = clipboard;
    this.fabFromWatch = fabFromWatch;
    this.fromWatchTxt = fromWatchTxt;
    this.imageDropbox = imageDropbox;
    this.imageFile = imageFile;
    this.imageGdrive = imageGdrive;
    this.imageMp3 = imageMp3;
    this.linear = linear;
    this.linear2 = linear2;
    this.linear3 = linear3;
    this.list = list;
    this.list0 = list0;
    this.list2 = list2;
    this.list3 = list3;
    this.listcp = listcp;
    this.restore = restore;
    this.save = save;
    this.scroll = scroll;
    this.selectOne = selectOne;
    this.txtCpFile = txtCpFile;
    this.txtCpLabel = txtCpLabel;
    this.txtDropboxFile = txtDropboxFile;
    this.txtDropboxLabel = txtDropboxLabel;
    this.txtGdiveFile = txtGdiveFile;
    this.txtGdriveLabel = txtGdriveLabel;
    this.txtGearAccts = txtGearAccts;
    this.txtLocal = txtLocal;
    this.txtLocalFile = txtLocalFile;
    this.txtMp3 = txtMp3;
    this.txtMp3File = txtMp3File;
    this.txtRestore = txtRestore;
    this.txtSave = txtSave;
    this.watchAcctsText = watchAcctsText;
  }

  /**
   * Returns the layout's top view, the RelativeLayout that was inflated or passed to bind. The
   * same object is returned on every call.
   */
  @NonNull
  public RelativeLayout getRootView() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the inflated tree is not attached to any container. Without
   * a parent, the inflater also creates no layout params for the root from the parent.
   */
  @NonNull
  public static StoreRestoreFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it receives the addView call.
   */
  @NonNull
  public static StoreRestoreFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, whatever attachToParent says. With attachToRoot
    // set to true, LayoutInflater returns the parent instead of the inflated root, and bind would
    // then search and cast the wrong view.
    View root = inflater.inflate(R.layout.store_restore_fragment, parent, false);
    // Attaching by hand after inflation keeps root pointing at the layout's own top view. The
    // parent still gets the child when the caller asks for it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attachment. A failed lookup therefore throws with the view already
    // added to parent.
    return bind(root);
  }

  /**
   * rootView must be the top RelativeLayout of this layout. The cast when constructing fails with
   * ClassCastException for any other view class, even if every child ID is found.
   */
  @NonNull
  public static StoreRestoreFragmentBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing ends the search and is reported.
    int id;
    // A labeled block used as an early exit. Reaching the closing brace is impossible without a
    // break, because its last statement returns, so control only gets past the block when a view
    // is missing.
    missingId: {
      id = R.id.backup_text;
      // Each cast assumes the declared class of the view under this ID. A view whose ID matches
      // but whose class differs raises ClassCastException here rather than the missing-view
      // exception.
      TextView backupText = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (backupText == null) {
        break missingId;
      }

      id = R.id.card;
      // Lookups run in a fixed order and stop at the first null. If both card and scroll were
      // absent, only card would be reported, and scroll would be named only after card is
      // restored.
      MaterialCardView card = (MaterialCardView) ViewLookup.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.card0;
      MaterialCardView card0 = (MaterialCardView) ViewLookup.findChildViewById(rootView, id);
      if (card0 == null) {
        break missingId;
      }

      id = R.id.card2;
      MaterialCardView card2 = (MaterialCardView) ViewLookup.findChildViewById(rootView, id);
      if (card2 == null) {
        break missingId;
      }

      id = R.id.card3;
      MaterialCardView card3 = (MaterialCardView) ViewLookup.findChildViewById(rootView, id);
      if (card3 == null) {
        break missingId;
      }

      id = R.id.cardList;
      LinearLayout cardList = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (cardList == null) {
        break missingId;
      }

      id = R.id.cardcp;
      MaterialCardView cardcp = (MaterialCardView) ViewLookup.findChildViewById(rootView, id);
      if (cardcp == null) {
        break missingId;
      }

      id = R.id.clipboard;
      ImageView clipboard = (ImageView) ViewLookup.findChildViewById(rootView, id);
      if (clipboard == null) {
        break missingId;
      }

      id = R.id.fabFromWatch;
      // FloatingActionButton views are cast like the others. fabFromWatch, restore and save are
      // the only ones of this type.
      FloatingActionButton fabFromWatch =
          (FloatingActionButton) ViewLookup.findChildViewById(rootView, id);
      if (fabFromWatch == null) {
        break missingId;
      }

      id = R.id.from_watch_txt;
      TextView fromWatchTxt = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (fromWatchTxt == null) {
        break missingId;
      }

      id = R.id.imageDropbox;
      ImageView imageDropbox = (ImageView) ViewLookup.findChildViewById(rootView, id);
      if (imageDropbox == null) {
        break missingId;
      }

      id = R.id.imageFile;
      ImageView imageFile = (ImageView) ViewLookup.findChildViewById(rootView, id);
      if (imageFile == null) {
        break missingId;
      }

      id = R.id.imageGdrive;
      ImageView imageGdrive = (ImageView) ViewLookup.findChildViewById(rootView, id);
      if (imageGdrive == null) {
        break missingId;
      }

      id = R.id.imageMp3;
      ImageView imageMp3 = (ImageView) ViewLookup.findChildViewById(rootView, id);
      if (imageMp3 == null) {
        break missingId;
      }

      id = R.id.linear;
      LinearLayout linear = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (linear == null) {
        break missingId;
      }

      id = R.id.linear2;
      LinearLayout linear2 = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (linear2 == null) {
        break missingId;
      }

      id = R.id.linear3;
      LinearLayout linear3 = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (linear3 == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list0;
      LinearLayout list0 = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (list0 == null) {
        break missingId;
      }

      id = R.id.list2;
      LinearLayout list2 = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (list2 == null) {
        break missingId;
      }

      id = R.id.list3;
      LinearLayout list3 = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (list3 == null) {
        break missingId;
      }

      id = R.id.listcp;
      LinearLayout listcp = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
      if (listcp == null) {
        break missingId;
      }

      id = R.id.restore;
      FloatingActionButton restore =
          (FloatingActionButton) ViewLookup.findChildViewById(rootView, id);
      if (restore == null) {
        break missingId;
      }

      id = R.id.save;
      FloatingActionButton save = (FloatingActionButton) ViewLookup.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.scroll;
      // The ScrollView is found by ID like any other child, since findChildViewById is called on
      // rootView for each ID.
      ScrollView scroll = (ScrollView) ViewLookup.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.selectOne;
      TextView selectOne = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (selectOne == null) {
        break missingId;
      }

      id = R.id.txtCpFile;
      TextView txtCpFile = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtCpFile == null) {
        break missingId;
      }

      id = R.id.txtCpLabel;
      TextView txtCpLabel = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtCpLabel == null) {
        break missingId;
      }

      id = R.id.txtDropboxFile;
      TextView txtDropboxFile = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtDropboxFile == null) {
        break missingId;
      }

      id = R.id.txtDropboxLabel;
      TextView txtDropboxLabel = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtDropboxLabel == null) {
        break missingId;
      }

      id = R.id.txtGdiveFile;
      TextView txtGdiveFile = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtGdiveFile == null) {
        break missingId;
      }

      id = R.id.txtGdriveLabel;
      TextView txtGdriveLabel = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtGdriveLabel == null) {
        break missingId;
      }

      id = R.id.txtGearAccts;
      TextView txtGearAccts = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtGearAccts == null) {
        break missingId;
      }

      id = R.id.txtLocal;
      TextView txtLocal = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtLocal == null) {
        break missingId;
      }

      id = R.id.txtLocalFile;
      TextView txtLocalFile = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtLocalFile == null) {
        break missingId;
      }

      id = R.id.txtMp3;
      TextView txtMp3 = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtMp3 == null) {
        break missingId;
      }

      id = R.id.txtMp3File;
      TextView txtMp3File = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtMp3File == null) {
        break missingId;
      }

      id = R.id.txtRestore;
      TextView txtRestore = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtRestore == null) {
        break missingId;
      }

      id = R.id.txtSave;
      TextView txtSave = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (txtSave == null) {
        break missingId;
      }

      id = R.id.watch_accts_text;
      TextView watchAcctsText = (TextView) ViewLookup.findChildViewById(rootView, id);
      if (watchAcctsText == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. At that point every argument is non-null, which
      // matches the constructor's @NonNull contract.
      return new StoreRestoreFragmentBinding((RelativeLayout) rootView, backupText, card, card0,
          card2, card3, cardList, cardcp, clipboard, fabFromWatch, fromWatchTxt, imageDropbox,
          imageFile, imageGdrive, imageMp3, linear, linear2, linear3, list, list0, list2, list3,
          listcp, restore, save, scroll, selectOne, txtCpFile, txtCpLabel, txtDropboxFile,
          txtDropboxLabel, txtGdiveFile, txtGdriveLabel, txtGearAccts, txtLocal, txtLocalFile,
          txtMp3, txtMp3File, txtRestore, txtSave, watchAcctsText);
    }
    // getResourceName turns the numeric ID into its package:type/entry form. If save were missing,
    // for example, the text would end in id/save, which reads better than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, matching the null lookup that caused it. The caller gets no
    // binding object at all in this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
