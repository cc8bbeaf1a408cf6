package COM.Valvavel.FitMiss;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
