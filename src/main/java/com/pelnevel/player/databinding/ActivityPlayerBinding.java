/*
 * Binds the 24 views of the activity_player layout to typed final fields: ImageButtons, TextViews,
 * nested layouts, a ScrollView, a ShapeableImageView and a Material Slider. inflate creates the
 * view tree and passes its root to bind. bind looks up each view by ID in a fixed order and throws
 * as soon as one is missing. The root must be a ConstraintLayout, because bind casts it to that
 * type. A binding never changes once built, since every field is final and is set only in the
 * private constructor.
 */
package com.pelnevel.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnevel.player.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.slider.Slider;

/** View-binding do ecrã do leitor. */
public final class ActivityPlayerBinding implements ViewBinding {
    /**
     * This is the same view object that bind received, returned unchanged by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * A second ConstraintLayout, found by searching below the root, so it is a separate object
     * from rootView.
     */
    @NonNull
    public final ConstraintLayout artArea;

    @NonNull
    public final TextView artist;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final ImageButton btnDownload;

    @NonNull
    public final ImageButton btnEq;

    @NonNull
    public final ImageButton btnLyricSearch;

    /**
     * Declared as a TextView, unlike the ImageButton fields around it. The layout element with
     * this ID must be a TextView or a subclass, or the assignment in bind throws a
     * ClassCastException.
     */
    @NonNull
    public final TextView btnLyrics;

    @NonNull
    public final ImageButton btnNext;

    @NonNull
    public final ImageButton btnPlay;

    @NonNull
    public final ImageButton btnPrev;

    @NonNull
    public final ImageButton btnQueue;

    @NonNull
    public final ImageButton btnRepeat;

    @NonNull
    public final ImageButton btnShuffle;

    /**
     * Typed as the Material ShapeableImageView, so the layout must use that class or a subclass
     * for R.id.cover.
     */
    @NonNull
    public final ShapeableImageView cover;

    @NonNull
    public final TextView dacChip;

    @NonNull
    public final TextView dur;

    @NonNull
    public final LinearLayout lyricBox;

    @NonNull
    public final TextView lyricEmpty;

    @NonNull
    public final ScrollView lyricsScroll;

    @NonNull
    public final TextView pos;

    @NonNull
    public final TextView qualityLabel;

    /**
     * Typed as the Material Slider, so the element with ID seek must be that class or a subclass
     * for bind to succeed.
     */
    @NonNull
    public final Slider seek;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView title;

    /**
     * Takes the root plus one argument per field, in the same order that bind looks them up
     * (alphabetical by ID name). bind calls this only after all 24 lookups succeed, so no field
     * ends up null.
     */
    private ActivityPlayerBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout artArea, @NonNull TextView artist,
            @NonNull ImageButton btnBack, @NonNull ImageButton btnDownload,
            @NonNull ImageButton btnEq, @NonNull ImageButton btnLyricSearch,
            @NonNull TextView btnLyrics, @NonNull ImageButton btnNext, @NonNull ImageButton btnPlay,
            @NonNull ImageButton btnPrev, @NonNull ImageButton btnQueue,
            @NonNull ImageButton btnRepeat, @NonNull ImageButton btnShuffle,
            @NonNull ShapeableImageView cover, @NonNull TextView dacChip, @NonNull TextView dur,
            @NonNull LinearLayout lyricBox, @NonNull TextView lyricEmpty,
            @NonNull ScrollView lyricsScroll, @NonNull TextView pos, @NonNull TextView qualityLabel,
            @NonNull Slider seek, @NonNull TextView status, @NonNull TextView title) {
        this.rootView = rootView;
        this.artArea = artArea;
        this.artist = artist;
        this.btnBack = btnBack;
        this.btnDownload = btnDownload;
        this.btnEq = btnEq;
        this.btnLyricSearch = btnLyricSearch;
        this.btnLyrics = btnLyrics;
        this.btnNext = btnNext;
        this.btnPlay = btnPlay;
        this.btnPrev = btnPrev;
        this.btnQueue = btnQueue;
        this.btnRepeat = btnRepeat;
        this.btnShuffle = btnShuffle;
        this.cover = cover;
        this.dacChip = dacChip;
        this.dur = dur;
        this.lyricBox = lyricBox;
        this.lyricEmpty = lyricEmpty;
        this.lyricsScroll = lyricsScroll;
        this.pos = pos;
        this.qualityLabel = qualityLabel;
        this.seek = seek;
        this.status = status;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // The narrower return type lets callers use the root as a ConstraintLayout without a cast.
        return rootView;
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with false means the root gets no layout params from a container and is
        // left unattached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached, and the root is then added with addView if
        // requested. parent is still passed so the inflater can build layout params for the root.
        // A null parent with attachToParent true throws a NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each step stores the ID in id before searching, so when a lookup returns null and breaks
        // out, id names the view that failed and later IDs are not searched. For example, if the
        // layout lacks btnEq, artArea through btnDownload are found, id is R.id.btnEq, and the
        // exception names that entry.
        missingId: {
            id = R.id.artArea;
            // findChildViewById returns an inferred generic type, so assigning it to
            // ConstraintLayout adds a checked cast. A view of another class under this ID throws a
            // ClassCastException here instead of breaking out.
            ConstraintLayout artArea = ViewBindings.findChildViewById(rootView, id);
            if (artArea == null) {
                break missingId;
            }

            id = R.id.artist;
            TextView artist = ViewBindings.findChildViewById(rootView, id);
            if (artist == null) {
                break missingId;
            }

            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnDownload;
            ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
            if (btnDownload == null) {
                break missingId;
            }

            id = R.id.btnEq;
            ImageButton btnEq = ViewBindings.findChildViewById(rootView, id);
            if (btnEq == null) {
                break missingId;
            }

            id = R.id.btnLyricSearch;
            ImageButton btnLyricSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnLyricSearch == null) {
                break missingId;
            }

            id = R.id.btnLyrics;
            TextView btnLyrics = ViewBindings.findChildViewById(rootView, id);
            if (btnLyrics == null) {
                break missingId;
            }

            id = R.id.btnNext;
            ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
            if (btnNext == null) {
                break missingId;
            }

            id = R.id.btnPlay;
            ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
            if (btnPlay == null) {
                break missingId;
            }

            id = R.id.btnPrev;
            ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
            if (btnPrev == null) {
                break missingId;
            }

            id = R.id.btnQueue;
            ImageButton btnQueue = ViewBindings.findChildViewById(rootView, id);
            if (btnQueue == null) {
                break missingId;
            }

            id = R.id.btnRepeat;
            ImageButton btnRepeat = ViewBindings.findChildViewById(rootView, id);
            if (btnRepeat == null) {
                break missingId;
            }

            id = R.id.btnShuffle;
            ImageButton btnShuffle = ViewBindings.findChildViewById(rootView, id);
            if (btnShuffle == null) {
                break missingId;
            }

            id = R.id.cover;
            ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) {
                break missingId;
            }

            id = R.id.dacChip;
            TextView dacChip = ViewBindings.findChildViewById(rootView, id);
            if (dacChip == null) {
                break missingId;
            }

            id = R.id.dur;
            TextView dur = ViewBindings.findChildViewById(rootView, id);
            if (dur == null) {
                break missingId;
            }

            id = R.id.lyricBox;
            LinearLayout lyricBox = ViewBindings.findChildViewById(rootView, id);
            if (lyricBox == null) {
                break missingId;
            }

            id = R.id.lyricEmpty;
            TextView lyricEmpty = ViewBindings.findChildViewById(rootView, id);
            if (lyricEmpty == null) {
                break missingId;
            }

            id = R.id.lyricsScroll;
            ScrollView lyricsScroll = ViewBindings.findChildViewById(rootView, id);
            if (lyricsScroll == null) {
                break missingId;
            }

            id = R.id.pos;
            TextView pos = ViewBindings.findChildViewById(rootView, id);
            if (pos == null) {
                break missingId;
            }

            id = R.id.qualityLabel;
            TextView qualityLabel = ViewBindings.findChildViewById(rootView, id);
            if (qualityLabel == null) {
                break missingId;
            }

            id = R.id.seek;
            Slider seek = ViewBindings.findChildViewById(rootView, id);
            if (seek == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast assumes the layout's top element is a ConstraintLayout. Any other root type
            // throws a ClassCastException here, even after every lookup has passed.
            return new ActivityPlayerBinding((ConstraintLayout) rootView, artArea, artist, btnBack,
                    btnDownload, btnEq, btnLyricSearch, btnLyrics, btnNext, btnPlay, btnPrev,
                    btnQueue, btnRepeat, btnShuffle, cover, dacChip, dur, lyricBox, lyricEmpty,
                    lyricsScroll, pos, qualityLabel, seek, status, title);
        }
        // This is reached only via a break. getResourceName gives the full package, type and entry
        // name of the failed ID, and the failure is thrown as a NullPointerException rather than
        // returned.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
