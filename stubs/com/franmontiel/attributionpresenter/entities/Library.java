// Stand-in for the app's extended copy of AttributionPresenter's Library (com.franmontiel.attributionpresenter.entities.Library),
// which is not served (JitPack only): the libraries the app's licence dialog lists, each an Attribution.
package com.franmontiel.attributionpresenter.entities;

public enum Library {
    EVENT_BUS("EventBus", "Copyright (C) 2012-2020 Markus Junginger, greenrobot (https://greenrobot.org)", License.APACHE,
            "https://github.com/greenrobot/EventBus"),
    AUDIO_TAGGER("Jaudiotagger", "Copyright (C) Paul Taylor", License.LGPL_2_1,
            "http://www.jthink.net/jaudiotagger/"),
    RIPPLE_BG("Android Ripple Background", "Copyright (C) 2014 skyfishjy", License.MIT,
            "https://github.com/skyfishjy/android-ripple-background"),
    IMAGE_LOADER("Universal Image Loader", "Copyright 2011-2015 Sergey Tarasevich", License.APACHE,
            "https://github.com/nostra13/Android-Universal-Image-Loader"),
    COMMON_IO("Apache Commons IO", "Copyright 2002-2018 The Apache Software Foundation", License.APACHE,
            "https://commons.apache.org/proper/commons-io/"),
    PERMISSION("EasyPermissions", "Copyright 2017 Google", License.APACHE,
            "https://github.com/googlesamples/easypermissions"),
    RINGDROID("Ringdroid", "Copyright (C) 2008 Google Inc.", License.APACHE,
            "https://github.com/google/ringdroid"),
    RIPPLE("Material Ripple Layout", "Copyright 2015 Balys Valentukevicius", License.APACHE,
            "https://github.com/balysv/material-ripple"),
    FFMPEG("FFmpeg", "Copyright (c) 2000-2024 the FFmpeg developers", License.LGPL_2_1,
            "https://ffmpeg.org"),
    LIBMP3LAME("LAME (libmp3lame)", "Copyright (c) 1999-2011 the LAME project", License.LGPL_2_1,
            "https://lame.sourceforge.io"),
    WAVELOADINGVIEW("WaveLoadingView", "Copyright 2016 tangqi92", License.APACHE,
            "https://github.com/tangqi92/WaveLoadingView"),
    ANDROID("Android Open Source Project", "Copyright (C) The Android Open Source Project", License.APACHE,
            "https://source.android.com");

    private final Attribution attribution;

    Library(String name, String copyrightNotice, License license, String website) {
        this.attribution = new Attribution.Builder(name)
                .addCopyrightNotice(copyrightNotice)
                .addLicense(license)
                .setWebsite(website)
                .build();
    }

    public Attribution getAttribution() {
        return attribution;
    }
}
