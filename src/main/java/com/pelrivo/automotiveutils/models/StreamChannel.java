package com.pelrivo.automotiveutils.models;

/**
 * A channel as the channels endpoint sends it (Gson): its key and its data.
 */
public class StreamChannel {
    public String k1;
    public Data d;

    public static class Data {
        public String name;
        public String kurz;
        public String mp3hq;
        public String picplayer;
    }
}
