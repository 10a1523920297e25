package in.evvivia.nuvioive;

public final class BuildConfig {
}
