/*
 * Binds the activity_main layout: it inflates or accepts a root LinearLayout and exposes 43 views
 * found under it as typed, final public fields, so screen code can reach the app bar, the three
 * page containers, the bottom tabs, the selection and search controls and the mini bar directly.
 * Both inflate overloads end in bind, which runs one lookup per ID in alphabetical order of the ID
 * names and passes the results, in that same order, to the private constructor. The first lookup
 * that finds nothing leaves the labelled block, and the stored ID is turned into a resource name
 * for the exception message. No static state exists; each binding only holds view references.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Instances exist only through bind, since the constructor is private, so every field is set to a
 * view that was actually found.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The same object bind received, already cast; getRoot returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields follow the alphabetical order of their IDs, not their position in the layout; bind
   * looks them up in the same order, so when several are missing, the one earliest by name is
   * reported.
   */
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final ImageButton clearLocalSearch;

  @NonNull
  public final ImageButton clearSearch;

  /**
   * Controls such as downloadSelBtn, exitSelectBtn, newPlaylistBtn, qualityBtn and selectAllBtn
   * are typed as TextView, not Button, so only TextView methods are available without a cast.
   */
  @NonNull
  public final TextView downloadSelBtn;

  @NonNull
  public final TextView exitSelectBtn;

  @NonNull
  public final TextView localEmpty;

  @NonNull
  public final TextView localInfo;

  @NonNull
  public final EditText localSearchInput;

  /**
   * locals, playlists and results are the three RecyclerViews; this class sets nothing on them,
   * not even an adapter or a layout manager.
   */
  @NonNull
  public final RecyclerView locals;

  @NonNull
  public final TextView miniArtist;

  /**
   * A card and a shapeable image from the Material components library; they are stored as these
   * specific types, so callers can use card and shape methods without casting.
   */
  @NonNull
  public final MaterialCardView miniBar;

  @NonNull
  public final ShapeableImageView miniCover;

  @NonNull
  public final ImageButton miniPlay;

  @NonNull
  public final TextView miniTitle;

  @NonNull
  public final ImageButton netBtn;

  @NonNull
  public final TextView newPlaylistBtn;

  @NonNull
  public final LinearLayout normalBar;

  @NonNull
  public final LinearLayout pageLocal;

  @NonNull
  public final LinearLayout pagePlaylist;

  /**
   * Unlike pageLocal and pagePlaylist, which are LinearLayouts, this page is a CoordinatorLayout,
   * so code switching between the three pages can only treat them alike as View or ViewGroup.
   */
  @NonNull
  public final CoordinatorLayout pageSearch;

  @NonNull
  public final TextView playlistEmpty;

  @NonNull
  public final RecyclerView playlists;

  @NonNull
  public final TextView qualityBtn;

  @NonNull
  public final ImageButton queueBtn;

  @NonNull
  public final ImageButton refreshLocal;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final TextView selectAllBtn;

  /**
   * selectionBar and selectionInfo are bound alongside normalBar; this class sets no visibility on
   * any of them, leaving each as the layout declares it.
   */
  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView selectionInfo;

  @NonNull
  public final ImageButton settingsBtn;

  @NonNull
  public final TextView statusHint;

  /**
   * Each of the three tabs is bound as a container, an icon and a label, nine fields in all.
   */
  @NonNull
  public final LinearLayout tabLocal;

  @NonNull
  public final ImageView tabLocalIcon;

  @NonNull
  public final TextView tabLocalLabel;

  @NonNull
  public final LinearLayout tabPlaylist;

  @NonNull
  public final ImageView tabPlaylistIcon;

  @NonNull
  public final TextView tabPlaylistLabel;

  @NonNull
  public final LinearLayout tabSearch;

  @NonNull
  public final ImageView tabSearchIcon;

  @NonNull
  public final TextView tabSearchLabel;

  /**
   * Takes the root plus 43 views as positional arguments; many share a type, such as the
   * TextViews, so swapping two of them still compiles but wires fields to the wrong views.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull LinearLayout bottomNav, @NonNull ImageButton clearLocalSearch,
      @NonNull ImageButton clearSearch, @NonNull TextView downloadSelBtn,
      @NonNull TextView exitSelectBtn, @NonNull TextView localEmpty, @NonNull TextView localInfo,
      @NonNull EditText localSearchInput, @NonNull RecyclerView locals,
      @NonNull TextView miniArtist, @NonNull MaterialCardView miniBar,
      @NonNull ShapeableImageView miniCover, @NonNull ImageButton miniPlay,
      @NonNull TextView miniTitle, @NonNull ImageButton netBtn, @NonNull TextView newPlaylistBtn,
      @NonNull LinearLayout normalBar, @NonNull LinearLayout pageLocal,
      @NonNull LinearLayout pagePlaylist, @NonNull CoordinatorLayout pageSearch,
      @NonNull TextView playlistEmpty, @NonNull RecyclerView playlists,
      @NonNull TextView qualityBtn, @NonNull ImageButton queueBtn, @NonNull ImageButton refreshLocal,
      @NonNull RecyclerView results, @NonNull EditText searchInput,
      @NonNull ProgressBar searchProgress, @NonNull TextView selectAllBtn,
      @NonNull LinearLayout selectionBar, @NonNull TextView selectionInfo,
      @NonNull ImageButton settingsBtn, @NonNull TextView statusHint, @NonNull LinearLayout tabLocal,
      @NonNull ImageView tabLocalIcon, @NonNull TextView tabLocalLabel,
      @NonNull LinearLayout tabPlaylist, @NonNull ImageView tabPlaylistIcon,
      @NonNull TextView tabPlaylistLabel, @NonNull LinearLayout tabSearch,
      @NonNull ImageView tabSearchIcon, @NonNull TextView tabSearchLabel) {
    // No checks here: the @NonNull marks are only annotations, and non-null values come from bind,
    // the sole caller.
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomNav = bottomNav;
    this.clearLocalSearch = clearLocalSearch;
    this.clearSearch = clearSearch;
    this.downloadSelBtn = downloadSelBtn;
    this.exitSelectBtn = exitSelectBtn;
    this.localEmpty = localEmpty;
    this.localInfo = localInfo;
    this.localSearchInput = localSearchInput;
    this.locals = locals;
    this.miniArtist = miniArtist;
    this.miniBar = miniBar;
    this.miniCover = miniCover;
    this.miniPlay = miniPlay;
    this.miniTitle = miniTitle;
    this.netBtn = netBtn;
    this.newPlaylistBtn = newPlaylistBtn;
    this.normalBar = normalBar;
    this.pageLocal = pageLocal;
    this.pagePlaylist = pagePlaylist;
    this.pageSearch = pageSearch;
    this.playlistEmpty = playlistEmpty;
    this.playlists = playlists;
    this.qualityBtn = qualityBtn;
    this.queueBtn = queueBtn;
    this.refreshLocal = refreshLocal;
    this.results = results;
    this.searchInput = searchInput;
    this.searchProgress = searchProgress;
    this.selectAllBtn = selectAllBtn;
    this.selectionBar = selectionBar;
    this.selectionInfo = selectionInfo;
    this.settingsBtn = settingsBtn;
    this.statusHint = statusHint;
    this.tabLocal = tabLocal;
    this.tabLocalIcon = tabLocalIcon;
    this.tabLocalLabel = tabLocalLabel;
    this.tabPlaylist = tabPlaylist;
    this.tabPlaylistIcon = tabPlaylistIcon;
    this.tabPlaylistLabel = tabPlaylistLabel;
    this.tabSearch = tabSearch;
    this.tabSearchIcon = tabSearchIcon;
    this.tabSearchLabel = tabSearchLabel;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, which holds because bind cast the root
   * before constructing.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build layout parameters from, so the root's own
   * layout attributes are not applied to it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the parent only supplies layout parameters, and attaching
    // happens in the next step, once, when the flag is set.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the root whether or not it was attached, so a missing view throws after the
    // root may already have been added to the parent.
    return bind(root);
  }

  /**
   * Makes 43 lookups; on success every result is non-null, and the first null ends the work, so
   * later IDs are never searched.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup updates id so the failing view's resource name can be reported.
    int id;
    // break missingId skips the constructor call and lands on the error lines after the block;
    // normal completion returns from inside, so the error lines are never reached by falling
    // through.
    missingId: {
      // Worked case: if the layout lacked both miniBar and results, the chain of checks stops at
      // miniBar, the twelfth lookup, and results is never searched.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.clearLocalSearch;
      ImageButton clearLocalSearch = ViewBindings.findChildViewById(rootView, id);
      if (clearLocalSearch == null) {
        break missingId;
      }

      id = R.id.clearSearch;
      ImageButton clearSearch = ViewBindings.findChildViewById(rootView, id);
      if (clearSearch == null) {
        break missingId;
      }

      id = R.id.downloadSelBtn;
      TextView downloadSelBtn = ViewBindings.findChildViewById(rootView, id);
      if (downloadSelBtn == null) {
        break missingId;
      }

      id = R.id.exitSelectBtn;
      TextView exitSelectBtn = ViewBindings.findChildViewById(rootView, id);
      if (exitSelectBtn == null) {
        break missingId;
      }

      id = R.id.localEmpty;
      TextView localEmpty = ViewBindings.findChildViewById(rootView, id);
      if (localEmpty == null) {
        break missingId;
      }

      id = R.id.localInfo;
      TextView localInfo = ViewBindings.findChildViewById(rootView, id);
      if (localInfo == null) {
        break missingId;
      }

      id = R.id.localSearchInput;
      EditText localSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (localSearchInput == null) {
        break missingId;
      }

      // localSearchInput comes before locals in this sequence, matching ASCII order in which
      // uppercase S precedes lowercase s.
      id = R.id.locals;
      RecyclerView locals = ViewBindings.findChildViewById(rootView, id);
      if (locals == null) {
        break missingId;
      }

      id = R.id.miniArtist;
      TextView miniArtist = ViewBindings.findChildViewById(rootView, id);
      if (miniArtist == null) {
        break missingId;
      }

      // The typed local forces a cast of the found view, so a view with this ID that is not a
      // MaterialCardView throws ClassCastException here instead of breaking out.
      id = R.id.miniBar;
      MaterialCardView miniBar = ViewBindings.findChildViewById(rootView, id);
      if (miniBar == null) {
        break missingId;
      }

      id = R.id.miniCover;
      ShapeableImageView miniCover = ViewBindings.findChildViewById(rootView, id);
      if (miniCover == null) {
        break missingId;
      }

      id = R.id.miniPlay;
      ImageButton miniPlay = ViewBindings.findChildViewById(rootView, id);
      if (miniPlay == null) {
        break missingId;
      }

      id = R.id.miniTitle;
      TextView miniTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniTitle == null) {
        break missingId;
      }

      id = R.id.netBtn;
      ImageButton netBtn = ViewBindings.findChildViewById(rootView, id);
      if (netBtn == null) {
        break missingId;
      }

      id = R.id.newPlaylistBtn;
      TextView newPlaylistBtn = ViewBindings.findChildViewById(rootView, id);
      if (newPlaylistBtn == null) {
        break missingId;
      }

      id = R.id.normalBar;
      LinearLayout normalBar = ViewBindings.findChildViewById(rootView, id);
      if (normalBar == null) {
        break missingId;
      }

      id = R.id.pageLocal;
      LinearLayout pageLocal = ViewBindings.findChildViewById(rootView, id);
      if (pageLocal == null) {
        break missingId;
      }

      id = R.id.pagePlaylist;
      LinearLayout pagePlaylist = ViewBindings.findChildViewById(rootView, id);
      if (pagePlaylist == null) {
        break missingId;
      }

      id = R.id.pageSearch;
      CoordinatorLayout pageSearch = ViewBindings.findChildViewById(rootView, id);
      if (pageSearch == null) {
        break missingId;
      }

      id = R.id.playlistEmpty;
      TextView playlistEmpty = ViewBindings.findChildViewById(rootView, id);
      if (playlistEmpty == null) {
        break missingId;
      }

      id = R.id.playlists;
      RecyclerView playlists = ViewBindings.findChildViewById(rootView, id);
      if (playlists == null) {
        break missingId;
      }

      id = R.id.qualityBtn;
      TextView qualityBtn = ViewBindings.findChildViewById(rootView, id);
      if (qualityBtn == null) {
        break missingId;
      }

      id = R.id.queueBtn;
      ImageButton queueBtn = ViewBindings.findChildViewById(rootView, id);
      if (queueBtn == null) {
        break missingId;
      }

      id = R.id.refreshLocal;
      ImageButton refreshLocal = ViewBindings.findChildViewById(rootView, id);
      if (refreshLocal == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchProgress;
      ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.selectAllBtn;
      TextView selectAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (selectAllBtn == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.selectionInfo;
      TextView selectionInfo = ViewBindings.findChildViewById(rootView, id);
      if (selectionInfo == null) {
        break missingId;
      }

      id = R.id.settingsBtn;
      ImageButton settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.statusHint;
      TextView statusHint = ViewBindings.findChildViewById(rootView, id);
      if (statusHint == null) {
        break missingId;
      }

      // The nine tab lookups run container, icon, label for each tab in turn, which is also their
      // ID name order.
      id = R.id.tabLocal;
      LinearLayout tabLocal = ViewBindings.findChildViewById(rootView, id);
      if (tabLocal == null) {
        break missingId;
      }

      id = R.id.tabLocalIcon;
      ImageView tabLocalIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabLocalIcon == null) {
        break missingId;
      }

      id = R.id.tabLocalLabel;
      TextView tabLocalLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabLocalLabel == null) {
        break missingId;
      }

      id = R.id.tabPlaylist;
      LinearLayout tabPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (tabPlaylist == null) {
        break missingId;
      }

      id = R.id.tabPlaylistIcon;
      ImageView tabPlaylistIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabPlaylistIcon == null) {
        break missingId;
      }

      id = R.id.tabPlaylistLabel;
      TextView tabPlaylistLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabPlaylistLabel == null) {
        break missingId;
      }

      id = R.id.tabSearch;
      LinearLayout tabSearch = ViewBindings.findChildViewById(rootView, id);
      if (tabSearch == null) {
        break missingId;
      }

      id = R.id.tabSearchIcon;
      ImageView tabSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabSearchIcon == null) {
        break missingId;
      }

      // Last lookup; passing it means all 43 views exist, and id is not read again.
      id = R.id.tabSearchLabel;
      TextView tabSearchLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabSearchLabel == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list exactly; the types catch only
      // swaps between different view classes.
      return new ActivityMainBinding((LinearLayout) rootView, appBar, bottomNav, clearLocalSearch,
          clearSearch, downloadSelBtn, exitSelectBtn, localEmpty, localInfo, localSearchInput,
          locals, miniArtist, miniBar, miniCover, miniPlay, miniTitle, netBtn, newPlaylistBtn,
          normalBar, pageLocal, pagePlaylist, pageSearch, playlistEmpty, playlists, qualityBtn,
          queueBtn, refreshLocal, results, searchInput, searchProgress, selectAllBtn, selectionBar,
          selectionInfo, settingsBtn, statusHint, tabLocal, tabLocalIcon, tabLocalLabel, tabPlaylist,
          tabPlaylistIcon, tabPlaylistLabel, tabSearch, tabSearchIcon, tabSearchLabel);
    }
    // Only reached when a break left the block, so id holds the first ID that was not found. The
    // name comes out as, for example, "com.pelnevel.player:id/tabSearchLabel".
    String missingId = rootView.getResources().getResourceName(id);
    // The full message reads, for example, "Missing required view with ID:
    // com.pelnevel.player:id/tabSearchLabel"; NullPointerException is unchecked, so callers of
    // bind and inflate declare nothing for it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
