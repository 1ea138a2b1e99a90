package com.ralvitix.leonardodiCaprio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
