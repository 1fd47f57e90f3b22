package com.pelrivo.media.library.service.helper;

/**
 * A media item the player service carries; its content is whatever the service holds for it.
 */
public class MediaDataObject {
}
