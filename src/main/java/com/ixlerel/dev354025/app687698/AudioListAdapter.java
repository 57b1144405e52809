/*
 * Rows come from the playlist given to the constructor or to setPlaylist, each inflated from
 * rowLayout. A tap passes the row's adapter position to selectedListener. A long press first lets
 * menuListener add the player's items, then addTrackActions appends track actions. Cache state is
 * read from the map registered under CACHE_FILE, and playing state from the playlist's current
 * index and playbackState.
 */
package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The players' track list: one row a track of the playlist, with its title, description, and its
 * playing state. A tap selects the track; a long press opens the row's context menu,
 * where the player adds its own items and the rows add the cache and playback actions that the
 * track's state allows (the groups the players' onContextItemSelected handles).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /**
     * The position is getAdapterPosition(), which is RecyclerView.NO_POSITION (-1) while the row
     * is being removed or rebound.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache index the players make current with setCurrentFile. */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null. getItemCount then reports 0, so onBindViewHolder, which reads it unchecked, is
     * not called.
     */
    private Playlist playlist;

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View row) {
            super(row);
            // Every layout passed as rowLayout needs these three ids.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The player's items are added before the track actions, so they come first in the
            // menu.
            menuListener.onCreateContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the placeholder string instead.
        holder.title.setText(item.title != null && item.title.length() > 0
                ? item.title : context.getString(R.string.track_has_no_title));
        holder.description.setText(item.description);
        // Only the current row shows the state's enum name, e.g. "Paused". Every other row is
        // blanked, since holders are reused.
        holder.status.setText(isPlayingRow(position) ? playlist.playbackState.name() : "");
    }

    /**
     * The current row counts as playing in any state other than Stopped.
     */
    private boolean isPlayingRow(int position) {
        return playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
    }

    private static AudioCacheMap cacheMap() {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // Falling back to EMPTY makes getStatus return NONE and isCached return false until a map
        // is registered.
        return map != null ? map : AudioCacheMap.EMPTY;
    }

    private static CacheItem.CacheItemStatus cacheStatusOf(AudioItem item) {
        // Assets and live streams get NONE without a lookup in the map.
        return item.isCacheable() ? cacheMap().getStatus(item.uri) : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Group 11 downloads and plays, 12 downloads, 13 cancels a download, 14 plays, 15 resumes, 16
     * pauses, 17 stops, 18 rewinds and 19 deletes the cached file; the item id is the row.
     */
    void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (item.isCacheable()) {
            CacheItem.CacheItemStatus status = cacheStatusOf(item);
            // A QUEUED or DOWNLOADING track offers only cancel (13).
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheMap().isCached(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // On the current row, Paused gives 15, 17 and 18, and any other state gives 16, 17 and 18.
        // Every other row gets 14 only.
        if (isPlayingRow(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
    }
}
