// Stand-in for the ExoPlayer 2.4 API (a renderer): maps tracks to renderers and keeps per-renderer overrides.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector {
    private final SparseBooleanArray disabled = new SparseBooleanArray();
    private final SparseArray<SelectionOverride> overrides = new SparseArray<>();
    private MappedTrackInfo info;

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        this.disabled.put(rendererIndex, disabled);
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return disabled.get(rendererIndex);
    }

    /**
     * Ignores groups and reselects nothing, whereas ExoPlayer keys overrides by the groups too and
     * invalidates the selection, as it also does on disabling.
     */
    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        overrides.put(rendererIndex, override);
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        overrides.remove(rendererIndex);
    }

    /** Null until the tracks are known. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return info;
    }

    @Override
    public final TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups) {
        // Keeps the first mapping for good, whereas ExoPlayer builds a new one on each selection.
        if (info == null) {
            info = new MappedTrackInfo(rendererTrackGroups);
        }
        TrackSelection[] selections = new TrackSelection[rendererTypes.length];
        for (int i = 0; i < selections.length; i++) {
            TrackGroupArray groups = rendererTrackGroups[i];
            if (disabled.get(i) || groups.length == 0) {
                continue;
            }
            SelectionOverride override = overrides.get(i);
            selections[i] = override != null ? override.factory.createTrackSelection(groups.get(override.groupIndex), override.tracks) : selectTrack(rendererTypes[i], groups);
        }
        return new TrackSelectionArray(selections);
    }

    /** The selection for a renderer without override; null for none. */
    protected abstract TrackSelection selectTrack(int trackType, TrackGroupArray groups);

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
