package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks podcasts for new episodes; an app supplies its own through ResourceHelper.
 */
public abstract class PodcastUpdateChecker {
    public abstract boolean isPodcastUpdateCheckerEnabled();

    /** Checks the given podcasts; an empty list checks all of them. */
    public abstract void checkForPodcastUpdates(Context context, List<String> podcastIds);

    public void checkForPodcastUpdates(Context context) {
        checkForPodcastUpdates(context, new ArrayList<>());
    }
}
