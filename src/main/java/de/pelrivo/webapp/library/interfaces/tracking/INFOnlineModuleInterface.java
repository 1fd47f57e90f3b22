package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * The INFOnline (IVW) measurement module an app may implement on its Application.
 */
public interface INFOnlineModuleInterface {
    boolean isINFOnlineInitialized();

    void initINFOnlineModule(Context context);

    void infonlineOnActivityStart();

    void infonlineOnActivityStop();

    void infonlineTrackView(String category, String comment);

    void infonlineStartTrackVideo(String title, String comment);

    void infonlineStartTrackAudio(String title, String comment);

    void infonlineStopTrackVideo();

    void infonlineStopTrackAudio();
}
