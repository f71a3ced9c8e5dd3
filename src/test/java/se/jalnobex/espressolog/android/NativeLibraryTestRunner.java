package se.jalnobex.espressolog.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that reach NativeHelper. A JVM binds a native library to the one
 * class loader that loaded it first, while Robolectric loads the app's classes anew in each
 * sandbox, so a second sandbox (or a plain test) could not load native-lib again. This runner
 * leaves NativeHelper to the test class path's loader, which every sandbox and plain test shares.
 */
public class NativeLibraryTestRunner extends RobolectricTestRunner {

    public NativeLibraryTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(NativeHelper.class.getName())
                .build();
    }
}
