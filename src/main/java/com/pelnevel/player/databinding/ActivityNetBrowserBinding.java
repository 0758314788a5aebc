/*
 * Binds the four views of the activity_net_browser layout to typed final fields. inflate builds
 * the view tree from that layout and hands its root to bind. bind looks up each child by ID and
 * fails on the first one that is missing. The root must be a LinearLayout, because bind casts it
 * to that type when it builds the binding.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;

/** View-binding do ecrã de browsing de servidores. */
public final class ActivityNetBrowserBinding implements ViewBinding {
    /**
     * This is the same object that bind received, and getRoot returns it typed as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton netBack;

    @NonNull
    public final TextView netInfo;

    @NonNull
    public final RecyclerView netList;

    @NonNull
    public final TextView netPath;

    /**
     * Only bind calls this, after every lookup has returned a view, so no field is ever null.
     */
    private ActivityNetBrowserBinding(@NonNull LinearLayout rootView, @NonNull ImageButton netBack,
            @NonNull TextView netInfo, @NonNull RecyclerView netList, @NonNull TextView netPath) {
        this.rootView = rootView;
        this.netBack = netBack;
        this.netInfo = netInfo;
        this.netList = netList;
        this.netPath = netPath;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNetBrowserBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no container from which to build layout params for the
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNetBrowserBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached, but passing parent still lets the inflater give the
        // root layout params for that container. Attaching is done by hand below, so when
        // attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_net_browser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityNetBrowserBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Lookups run in a fixed order, and the first null breaks out, so id then holds the ID
        // that failed. For example, a missing netInfo leaves id at R.id.netInfo, and netList and
        // netPath are never searched.
        missingId: {
            id = R.id.netBack;
            ImageButton netBack = ViewBindings.findChildViewById(rootView, id);
            if (netBack == null) {
                break missingId;
            }

            id = R.id.netInfo;
            TextView netInfo = ViewBindings.findChildViewById(rootView, id);
            if (netInfo == null) {
                break missingId;
            }

            id = R.id.netList;
            RecyclerView netList = ViewBindings.findChildViewById(rootView, id);
            if (netList == null) {
                break missingId;
            }

            id = R.id.netPath;
            TextView netPath = ViewBindings.findChildViewById(rootView, id);
            if (netPath == null) {
                break missingId;
            }

            return new ActivityNetBrowserBinding((LinearLayout) rootView, netBack, netInfo, netList,
                    netPath);
        }
        // This is reached only through a break. getResourceName turns the numeric ID into its full
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
