package de.pelrivo.chromecast.utils;

/**
 * States of the remote player; in the order of the shared constants of
 * de.pelrivo.webapp.library.web.jscalls.PlayerState, which MainActivity indexes by these ordinals.
 */
public enum CastPlayerState {
    UNKNOWN, IDLE, BUFFERING, PLAYING, PAUSED
}
