// Robolectric runner for the app's tests and the start: each run gets a fresh AndroidKeyStore stand-in
// (the libcore.io.Linux shadow comes from robolectric.properties).
package host;

import java.lang.reflect.Method;
import java.security.Security;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class AppTestRunner extends RobolectricTestRunner {
  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
      throws Throwable {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
    super.beforeTest(sandbox, method, bootstrappedMethod);
  }
}
