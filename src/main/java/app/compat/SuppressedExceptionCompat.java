/*
 * Routes Kotlin's addSuppressed hook to Throwable.addSuppressed when the Android SDK level is 19
 * or higher, or when no level can be read, and otherwise defers to the base platform
 * implementation. The nested SdkVersion class reads the level once, during its class
 * initialization, and every later call reuses that cached value.
 */
package app.compat;

public class SuppressedExceptionCompat extends kotlin.internal.PlatformImplementations {
    @Override
    public void addSuppressed(Throwable exception, Throwable suppressed) {
        // Null arguments fail here with Kotlin's null-parameter exception, naming "cause" or
        // "exception", before any SDK check runs.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "cause");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(suppressed, "exception");
        if (isSdkAtLeast(19)) {
            exception.addSuppressed(suppressed);
        } else {
            super.addSuppressed(exception, suppressed);
        }
    }

    // An unknown SDK level (not running on Android) counts as supported
    private boolean isSdkAtLeast(int level) {
        // The first read triggers SdkVersion initialization and the reflective lookup; later reads
        // only return the stored Integer.
        Integer sdkVersion = SdkVersion.sdkVersion;
        return sdkVersion == null || sdkVersion >= level;
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer sdkVersion = readSdkVersion();

        // Read reflectively so this also works off Android; yields null if missing or not positive
        private static Integer readSdkVersion() {
            Integer version;
            try {
                // The static field is read with a null receiver; a missing class or field, or any
                // other failure, is caught below.
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    version = (Integer) value;
                } else {
                    version = null;
                }
            } catch (Throwable ignored) {
                version = null;
            }
            if (version != null && version > 0) {
                return version;
            }
            return null;
        }
    }
}
