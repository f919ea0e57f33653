/*
 * Binds a Playlist to a RecyclerView. The row count and each row's track come from the playlist,
 * the status text from the AudioCacheManager's state for the track's uri, and the date from
 * DateParser shown relative to now. Rows hold no behaviour of their own: taps and long presses are
 * forwarded, with the row's current adapter position, to the two listeners given at construction.
 * Swapping the playlist or the cache manager redraws every row.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist's tracks as rows of title, date and cache status. A tap on a row opens its
 * episode through the OpenListener; a long press shows the row's context menu, which the
 * ContextMenuListener fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    /** Opens the episode at a row's position. */
    public interface OpenListener {
        void openEpisode(int position);
    }

    /** Fills the context menu of the row at a position. */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OpenListener openListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    public EpisodeAdapter(Context context,
                          OpenListener openListener,
                          ContextMenuListener contextMenuListener,
                          Playlist playlist,
                          AudioCacheManager cacheManager) {
        this.context = context;
        this.openListener = openListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    /** Shows another playlist (null shows no rows). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Sets where the rows read their cache status (null shows none). */
    public void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    /** Returns the track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Returns null for a null playlist and, through Playlist.getTrack, for any index outside 0
        // to count minus 1.
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_episode_row, parent, false);
        final EpisodeViewHolder holder = new EpisodeViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured here, because the
                // holder is reused for other rows as the list scrolls and changes.
                openListener.openEpisode(holder.getAdapterPosition());
            }
        });
        // A view with a context menu listener shows its menu on a long press.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read in the same way, at press time; the listener fills the menu
                // that Android then shows.
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // Non-null here, because RecyclerView only binds positions below getItemCount.
        AudioItem track = getItem(position);
        holder.titleView.setText(track.title);
        holder.dateView.setText(formatDate(track.pubDate));
        // Without a cache manager the status is set blank, which also clears text left over from
        // the row's previous binding.
        holder.statusView.setText(cacheManager != null
                ? cacheManager.getState(track.uri).describe(context)
                : "");
    }

    /**
     * The date relative to now (as the episode screen shows it), or the feed's text when it
     * can't be read as a date.
     */
    private static CharSequence formatDate(String pubDate) {
        if (pubDate == null) {
            return "";
        }
        // Text that DateParser can't read is shown as the feed wrote it.
        Date date = DateParser.parse(pubDate);
        if (date == null) {
            return pubDate;
        }
        // A readable date becomes a span relative to now, counted in whole minutes, with
        // abbreviated wording and month names.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** Holds a row's three text views. */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;

        EpisodeViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.episode_title);
            dateView = (TextView) row.findViewById(R.id.episode_date);
            statusView = (TextView) row.findViewById(R.id.episode_status);
        }
    }
}
