package de.pelrivo.webapp.library.web.jscalls;

/**
 * Player states sent to the page by name. The first five stand in the order of
 * de.pelrivo.chromecast.utils.CastPlayerState, whose ordinals MainActivity uses as indexes here.
 */
public enum PlayerState {
    UNKNOWN, IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, FINISHED
}
