package jp.galmerio.oshiraseshare;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
