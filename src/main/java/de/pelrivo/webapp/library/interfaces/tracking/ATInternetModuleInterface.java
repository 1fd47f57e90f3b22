package de.pelrivo.webapp.library.interfaces.tracking;

import java.util.Map;

/**
 * The AT Internet analytics module an app may implement on its Application.
 */
public interface ATInternetModuleInterface {
    boolean isATInternetInitialized();

    void initATInternetModule();

    void atinternetTrackView(String page, String chapter1, String chapter2, String chapter3, Map<Integer, String> customValues);

    void atinternetStartTrackVideo(String title, int duration);

    void atinternetStartTrackAudio(String title, int duration);

    void atinternetStopTrackVideo();

    void atinternetStopTrackAudio();
}
