/*
 * Smoke run that starts the feed server on its default port and registers a 5-second duration for
 * each .wav file so the player can prepare it. It then builds the launcher activity, waits up to
 * 20 s for the list to fill, and prints the toolbar title and every row. The host and the server
 * are shut down in finally, so a failure leaves neither running.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.FeedServer;

/**
 * The app's start in its host: serves the stand-in feed, starts the launcher screen through its
 * lifecycle, lets the app load the podcast and prints what the screen shows. Run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        FeedServer server = FeedServer.start(AppHost.feedDir(), FeedServer.DEFAULT_PORT);
        AppHost host = new AppHost();
        try {
            for (File file : AppHost.feedDir().listFiles()) {
                if (file.getName().endsWith(".wav")) {
                    // The URL uses the server's host and port because media info is looked up by
                    // the exact source string.
                    AppHost.addMedia("http://localhost:" + FeedServer.DEFAULT_PORT + "/" + file.getName(), 5000);
                }
            }
            Podcast39473 activity = Robolectric.buildActivity(Podcast39473.class).setup().get();
            final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            // Waits on the adapter's count because the list fills asynchronously after setup.
            host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0, 20000);

            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            System.out.println(toolbar.getTitle());
            for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
                System.out.println(rowText(recycler, i));
            }
        } finally {
            host.shutdown();
            server.stop();
        }
    }

    /** The texts of the row the list shows at a position, joined. */
    @SuppressWarnings("unchecked")
    static String rowText(RecyclerView recycler, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        // Creating and binding a holder directly reads a row without it being laid out on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return rowText(holder.itemView);
    }

    static String rowText(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = rowText(group.getChildAt(i));
                if (child.length() > 0) {
                    // Empty texts are skipped, so a row with a title, an empty subtitle and a
                    // status prints "title | status".
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
