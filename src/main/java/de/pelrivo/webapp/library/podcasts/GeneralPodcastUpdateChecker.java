/*
 * Podcast update checker that reports itself disabled and does nothing when asked to check.
 */
package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import java.util.List;

public class GeneralPodcastUpdateChecker  extends PodcastUpdateChecker{
    @Override
    public boolean isPodcastUpdateCheckerEnabled(){
        return false;
    }

    @Override
    public void checkForPodcastUpdates(Context context, List<String> pushPodcastIds){
        // General Podcast Update Checking not implemented

    }

}
