package com.dranemex.web;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
