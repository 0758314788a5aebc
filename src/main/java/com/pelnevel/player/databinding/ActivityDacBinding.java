/*
 * Inflates activity_dac and keeps typed references to its list container and toolbar. The inflate
 * overloads feed the new root to bind, which looks up list first and then toolbar, and constructs
 * the binding only when both exist.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityDacBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityDacBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout list,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.list = list;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDacBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDacBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater here, so the explicit addView below is the only
    // attach and runs only when the flag is set; with a null parent the root gets no layout
    // parameters from one.
    View root = inflater.inflate(R.layout.activity_dac, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDacBinding bind(@NonNull View rootView) {
    // Each lookup updates id so the failing view's resource name can be reported.
    int id;
    missingId: {
      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDacBinding((LinearLayout) rootView, list, toolbar);
    }
    // Reached only through a break, so id is the ID of the first lookup that returned null; with
    // list present but toolbar absent, the message names toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
