/*
 * Binds the five views of the activity_playlist layout, a MaterialToolbar, a RecyclerView and
 * three TextViews, to final fields under a LinearLayout root. inflate builds the tree and passes
 * its root to bind. bind finds each view by ID in order and throws on the first missing one, so a
 * binding exists only when all five views are present.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;
import com.google.android.material.appbar.MaterialToolbar;

/** View-binding do ecrã de playlist. */
public final class ActivityPlaylistBinding implements ViewBinding {
    /**
     * Kept so that getRoot can return the root typed as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView empty;

    @NonNull
    public final TextView playAll;

    @NonNull
    public final TextView subtitle;

    /**
     * The layout element with this ID must be a MaterialToolbar or a subclass, or the assignment
     * in bind throws a ClassCastException.
     */
    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final RecyclerView tracks;

    /**
     * The constructor is private, so bind is the only way to obtain an instance, and none of the
     * fields is ever null.
     */
    private ActivityPlaylistBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
            @NonNull TextView playAll, @NonNull TextView subtitle,
            @NonNull MaterialToolbar toolbar, @NonNull RecyclerView tracks) {
        this.rootView = rootView;
        this.empty = empty;
        this.playAll = playAll;
        this.subtitle = subtitle;
        this.toolbar = toolbar;
        this.tracks = tracks;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root gets no layout params from a container and stays
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlaylistBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Here the parent only guides the root's layout params. Attaching happens through addView
        // below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_playlist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPlaylistBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id tracks the lookup in progress. For example, if subtitle is missing, empty and playAll
        // are found, id stays R.id.subtitle, toolbar and tracks are skipped, and the message names
        // subtitle.
        missingId: {
            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.playAll;
            TextView playAll = ViewBindings.findChildViewById(rootView, id);
            if (playAll == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tracks;
            RecyclerView tracks = ViewBindings.findChildViewById(rootView, id);
            if (tracks == null) {
                break missingId;
            }

            // The cast assumes the root is a LinearLayout; any other root type throws a
            // ClassCastException here.
            return new ActivityPlaylistBinding((LinearLayout) rootView, empty, playAll, subtitle,
                    toolbar, tracks);
        }
        // This is reached only by a break out of the block, and it converts the failed ID into its
        // resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
