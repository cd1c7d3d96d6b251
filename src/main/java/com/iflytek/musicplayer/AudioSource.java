package com.iflytek.musicplayer;

// A sound to play: a local path or a URL.
public class AudioSource {

    private final String path;

    public AudioSource(String pathOrUrl) {
        this.path = pathOrUrl;
    }

    public String getPath() {
        return path;
    }
}
