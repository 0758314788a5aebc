/*
 * Binds the settings_audio_page layout: a LinearLayout root with five RadioButtons, the rgRate
 * RadioGroup, the rowDac row and the status TextView. It can be inflated on its own, but
 * ActivitySettingsBinding also reaches it by calling bind on its audioPage child, so the same
 * checks run there. bind finds each view by id, stops at the first one absent and throws
 * NullPointerException naming it. Otherwise the private constructor stores all eight views in
 * final fields.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;

public final class SettingsAudioPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The five rate buttons and rgRate are separate lookups; bind does not check that the buttons
   * sit inside rgRate, only that each id is found below the root.
   */
  @NonNull
  public final RadioButton rate192;

  @NonNull
  public final RadioButton rate441;

  @NonNull
  public final RadioButton rate48;

  @NonNull
  public final RadioButton rate96;

  @NonNull
  public final RadioButton rateFollow;

  @NonNull
  public final RadioGroup rgRate;

  @NonNull
  public final LinearLayout rowDac;

  @NonNull
  public final TextView status;

  private SettingsAudioPageBinding(@NonNull LinearLayout rootView, @NonNull RadioButton rate192,
      @NonNull RadioButton rate441, @NonNull RadioButton rate48, @NonNull RadioButton rate96,
      @NonNull RadioButton rateFollow, @NonNull RadioGroup rgRate, @NonNull LinearLayout rowDac,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.rate192 = rate192;
    this.rate441 = rate441;
    this.rate48 = rate48;
    this.rate96 = rate96;
    this.rateFollow = rateFollow;
    this.rgRate = rgRate;
    this.rowDac = rowDac;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsAudioPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsAudioPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so bind always receives this page's root; a true attachToParent
    // then adds it to parent by hand and needs parent to be non-null.
    View root = inflater.inflate(R.layout.settings_audio_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsAudioPageBinding bind(@NonNull View rootView) {
    int id;
    // When this bind runs for ActivitySettingsBinding, an exception thrown here also aborts that
    // outer bind, and the message names this page's missing id rather than one of the settings
    // activity's.
    missingId: {
      id = R.id.rate192;
      RadioButton rate192 = ViewBindings.findChildViewById(rootView, id);
      if (rate192 == null) {
        break missingId;
      }

      id = R.id.rate441;
      RadioButton rate441 = ViewBindings.findChildViewById(rootView, id);
      if (rate441 == null) {
        break missingId;
      }

      id = R.id.rate48;
      RadioButton rate48 = ViewBindings.findChildViewById(rootView, id);
      if (rate48 == null) {
        break missingId;
      }

      id = R.id.rate96;
      RadioButton rate96 = ViewBindings.findChildViewById(rootView, id);
      if (rate96 == null) {
        break missingId;
      }

      id = R.id.rateFollow;
      RadioButton rateFollow = ViewBindings.findChildViewById(rootView, id);
      if (rateFollow == null) {
        break missingId;
      }

      id = R.id.rgRate;
      RadioGroup rgRate = ViewBindings.findChildViewById(rootView, id);
      if (rgRate == null) {
        break missingId;
      }

      id = R.id.rowDac;
      LinearLayout rowDac = ViewBindings.findChildViewById(rootView, id);
      if (rowDac == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Casting rootView assumes the page root is a LinearLayout; any other root type throws
      // ClassCastException here, after all eight ids were found.
      return new SettingsAudioPageBinding((LinearLayout) rootView, rate192, rate441, rate48, rate96,
          rateFollow, rgRate, rowDac, status);
    }
    // id still holds the last id assigned, which is the one whose lookup returned null, and
    // getResourceName gives it in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
