/*
 * Holds typed references to the views of the activity_settings layout so callers can reach them
 * without repeated lookups. Either inflate overload builds the view tree and hands its root to
 * bind. bind finds each required child by id, stops at the first one absent and throws; otherwise
 * it passes every view to the private constructor. The audioPage child gets its own
 * SettingsAudioPageBinding, so that class's bind checks its views within the same call. Every
 * field is final and set once, so a binding describes one view tree for its whole life, and
 * inflating again yields a new tree and a new binding.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;

/**
 * Implementing ViewBinding lets code that only knows the interface get the root through getRoot;
 * here the concrete root type is LinearLayout.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The view passed to bind, kept as a LinearLayout; bind's cast throws ClassCastException if the
   * layout's root is any other type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not a View but a second binding over the audioPage child, built by
   * SettingsAudioPageBinding.bind, so that page's views are reached through it, as in
   * audioPage.rgRate.
   */
  @NonNull
  public final SettingsAudioPageBinding audioPage;

  @NonNull
  public final TextView btnResetDir;

  @NonNull
  public final RadioButton nightDark;

  /**
   * Looked up separately from nightDark, nightLight and nightSystem; bind requires all four ids,
   * so removing any one of them from the layout makes binding fail.
   */
  @NonNull
  public final RadioGroup nightGroup;

  @NonNull
  public final RadioButton nightLight;

  @NonNull
  public final RadioButton nightSystem;

  /**
   * pageAudio, pageGeneral and pageTheme are each required ScrollViews, and pageAudio is a lookup
   * distinct from audioPage, so the layout must carry both ids.
   */
  @NonNull
  public final ScrollView pageAudio;

  @NonNull
  public final ScrollView pageGeneral;

  @NonNull
  public final ScrollView pageTheme;

  @NonNull
  public final TextView paletteName;

  @NonNull
  public final LinearLayout paletteRow;

  @NonNull
  public final LinearLayout rowAbout;

  @NonNull
  public final LinearLayout rowCacheUsage;

  @NonNull
  public final LinearLayout rowClearCache;

  @NonNull
  public final LinearLayout rowConcurrency;

  @NonNull
  public final LinearLayout rowDir;

  @NonNull
  public final LinearLayout rowImageMax;

  @NonNull
  public final LinearLayout rowLyricColor;

  @NonNull
  public final LinearLayout rowLyricSize;

  @NonNull
  public final LinearLayout rowPlugins;

  @NonNull
  public final LinearLayout rowQuality;

  @NonNull
  public final MaterialSwitch switchDebugLog;

  @NonNull
  public final MaterialSwitch switchNoProbe;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView valueCacheUsage;

  @NonNull
  public final TextView valueConcurrency;

  @NonNull
  public final TextView valueDir;

  @NonNull
  public final TextView valueImageMax;

  @NonNull
  public final TextView valueLyricColor;

  @NonNull
  public final TextView valueLyricSize;

  @NonNull
  public final TextView valueQuality;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SettingsAudioPageBinding audioPage, @NonNull TextView btnResetDir,
      @NonNull RadioButton nightDark, @NonNull RadioGroup nightGroup,
      @NonNull RadioButton nightLight, @NonNull RadioButton nightSystem,
      @NonNull ScrollView pageAudio, @NonNull ScrollView pageGeneral, @NonNull ScrollView pageTheme,
      @NonNull TextView paletteName, @NonNull LinearLayout paletteRow,
      @NonNull LinearLayout rowAbout, @NonNull LinearLayout rowCacheUsage,
      @NonNull LinearLayout rowClearCache, @NonNull LinearLayout rowConcurrency,
      @NonNull LinearLayout rowDir, @NonNull LinearLayout rowImageMax,
      @NonNull LinearLayout rowLyricColor, @NonNull LinearLayout rowLyricSize,
      @NonNull LinearLayout rowPlugins, @NonNull LinearLayout rowQuality,
      @NonNull MaterialSwitch switchDebugLog, @NonNull MaterialSwitch switchNoProbe,
      @NonNull TabLayout tabs, @NonNull MaterialToolbar toolbar,
      @NonNull TextView valueCacheUsage, @NonNull TextView valueConcurrency,
      @NonNull TextView valueDir, @NonNull TextView valueImageMax,
      @NonNull TextView valueLyricColor, @NonNull TextView valueLyricSize,
      @NonNull TextView valueQuality) {
    this.rootView = rootView;
    this.audioPage = audioPage;
    this.btnResetDir = btnResetDir;
    this.nightDark = nightDark;
    this.nightGroup = nightGroup;
    this.nightLight = nightLight;
    this.nightSystem = nightSystem;
    this.pageAudio = pageAudio;
    this.pageGeneral = pageGeneral;
    this.pageTheme = pageTheme;
    this.paletteName = paletteName;
    this.paletteRow = paletteRow;
    this.rowAbout = rowAbout;
    this.rowCacheUsage = rowCacheUsage;
    this.rowClearCache = rowClearCache;
    this.rowConcurrency = rowConcurrency;
    this.rowDir = rowDir;
    this.rowImageMax = rowImageMax;
    this.rowLyricColor = rowLyricColor;
    this.rowLyricSize = rowLyricSize;
    this.rowPlugins = rowPlugins;
    this.rowQuality = rowQuality;
    this.switchDebugLog = switchDebugLog;
    this.switchNoProbe = switchNoProbe;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.valueCacheUsage = valueCacheUsage;
    this.valueConcurrency = valueConcurrency;
    this.valueDir = valueDir;
    this.valueImageMax = valueImageMax;
    this.valueLyricColor = valueLyricColor;
    this.valueLyricSize = valueLyricSize;
    this.valueQuality = valueQuality;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view bind received, typed as LinearLayout rather than View, which narrows
    // the interface's return type.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout params from a parent;
    // callers that need those must use the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when the caller asks for it: parent is still
    // passed so the inflater can build layout params for the root, and attaching is done by hand
    // below so the result is the layout root rather than parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // parent must be non-null when attachToParent is true, or the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view still throws even though the root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, after a break out of the block, it still holds the id
    // whose lookup returned null; the error message is built from it.
    int id;
    // Labeled block: any failed lookup breaks to the code after it, and only a complete set of
    // views reaches the return inside.
    missingId: {
      id = R.id.audioPage;
      View audioPage = ViewBindings.findChildViewById(rootView, id);
      if (audioPage == null) {
        break missingId;
      }
      // If audioPage lacks any of its own views, this call throws SettingsAudioPageBinding's
      // exception before any of the remaining views here are checked.
      SettingsAudioPageBinding binding_audioPage = SettingsAudioPageBinding.bind(audioPage);

      id = R.id.btnResetDir;
      TextView btnResetDir = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDir == null) {
        break missingId;
      }

      id = R.id.nightDark;
      RadioButton nightDark = ViewBindings.findChildViewById(rootView, id);
      if (nightDark == null) {
        break missingId;
      }

      id = R.id.nightGroup;
      RadioGroup nightGroup = ViewBindings.findChildViewById(rootView, id);
      if (nightGroup == null) {
        break missingId;
      }

      id = R.id.nightLight;
      RadioButton nightLight = ViewBindings.findChildViewById(rootView, id);
      if (nightLight == null) {
        break missingId;
      }

      id = R.id.nightSystem;
      RadioButton nightSystem = ViewBindings.findChildViewById(rootView, id);
      if (nightSystem == null) {
        break missingId;
      }

      id = R.id.pageAudio;
      ScrollView pageAudio = ViewBindings.findChildViewById(rootView, id);
      if (pageAudio == null) {
        break missingId;
      }

      id = R.id.pageGeneral;
      ScrollView pageGeneral = ViewBindings.findChildViewById(rootView, id);
      if (pageGeneral == null) {
        break missingId;
      }

      id = R.id.pageTheme;
      ScrollView pageTheme = ViewBindings.findChildViewById(rootView, id);
      if (pageTheme == null) {
        break missingId;
      }

      id = R.id.paletteName;
      TextView paletteName = ViewBindings.findChildViewById(rootView, id);
      if (paletteName == null) {
        break missingId;
      }

      id = R.id.paletteRow;
      LinearLayout paletteRow = ViewBindings.findChildViewById(rootView, id);
      if (paletteRow == null) {
        break missingId;
      }

      id = R.id.rowAbout;
      LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.rowCacheUsage;
      LinearLayout rowCacheUsage = ViewBindings.findChildViewById(rootView, id);
      if (rowCacheUsage == null) {
        break missingId;
      }

      id = R.id.rowClearCache;
      LinearLayout rowClearCache = ViewBindings.findChildViewById(rootView, id);
      if (rowClearCache == null) {
        break missingId;
      }

      id = R.id.rowConcurrency;
      LinearLayout rowConcurrency = ViewBindings.findChildViewById(rootView, id);
      if (rowConcurrency == null) {
        break missingId;
      }

      id = R.id.rowDir;
      LinearLayout rowDir = ViewBindings.findChildViewById(rootView, id);
      if (rowDir == null) {
        break missingId;
      }

      id = R.id.rowImageMax;
      LinearLayout rowImageMax = ViewBindings.findChildViewById(rootView, id);
      if (rowImageMax == null) {
        break missingId;
      }

      id = R.id.rowLyricColor;
      LinearLayout rowLyricColor = ViewBindings.findChildViewById(rootView, id);
      if (rowLyricColor == null) {
        break missingId;
      }

      id = R.id.rowLyricSize;
      LinearLayout rowLyricSize = ViewBindings.findChildViewById(rootView, id);
      if (rowLyricSize == null) {
        break missingId;
      }

      id = R.id.rowPlugins;
      LinearLayout rowPlugins = ViewBindings.findChildViewById(rootView, id);
      if (rowPlugins == null) {
        break missingId;
      }

      id = R.id.rowQuality;
      LinearLayout rowQuality = ViewBindings.findChildViewById(rootView, id);
      if (rowQuality == null) {
        break missingId;
      }

      id = R.id.switchDebugLog;
      MaterialSwitch switchDebugLog = ViewBindings.findChildViewById(rootView, id);
      if (switchDebugLog == null) {
        break missingId;
      }

      id = R.id.switchNoProbe;
      MaterialSwitch switchNoProbe = ViewBindings.findChildViewById(rootView, id);
      if (switchNoProbe == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.valueCacheUsage;
      TextView valueCacheUsage = ViewBindings.findChildViewById(rootView, id);
      if (valueCacheUsage == null) {
        break missingId;
      }

      id = R.id.valueConcurrency;
      TextView valueConcurrency = ViewBindings.findChildViewById(rootView, id);
      if (valueConcurrency == null) {
        break missingId;
      }

      id = R.id.valueDir;
      TextView valueDir = ViewBindings.findChildViewById(rootView, id);
      if (valueDir == null) {
        break missingId;
      }

      id = R.id.valueImageMax;
      TextView valueImageMax = ViewBindings.findChildViewById(rootView, id);
      if (valueImageMax == null) {
        break missingId;
      }

      id = R.id.valueLyricColor;
      TextView valueLyricColor = ViewBindings.findChildViewById(rootView, id);
      if (valueLyricColor == null) {
        break missingId;
      }

      id = R.id.valueLyricSize;
      TextView valueLyricSize = ViewBindings.findChildViewById(rootView, id);
      if (valueLyricSize == null) {
        break missingId;
      }

      id = R.id.valueQuality;
      TextView valueQuality = ViewBindings.findChildViewById(rootView, id);
      if (valueQuality == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; bind on any other root type fails
      // here with ClassCastException, after every id was found.
      return new ActivitySettingsBinding((LinearLayout) rootView, binding_audioPage, btnResetDir,
          nightDark, nightGroup, nightLight, nightSystem, pageAudio, pageGeneral, pageTheme,
          paletteName, paletteRow, rowAbout, rowCacheUsage, rowClearCache, rowConcurrency, rowDir,
          rowImageMax, rowLyricColor, rowLyricSize, rowPlugins, rowQuality, switchDebugLog,
          switchNoProbe, tabs, toolbar, valueCacheUsage, valueConcurrency, valueDir, valueImageMax,
          valueLyricColor, valueLyricSize, valueQuality);
    }
    // Turns the numeric id into its resource name in package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups run in field order, so when several views are gone only the first one checked is
    // reported, for example audioPage before btnResetDir.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
