package id.go.velralor.serentak;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that use the stub server. Robolectric runs all tests in one class loader, so
 * afterwards the app's statics are put back as a freshly started process has them.
 */
public abstract class DenganPeladen {
    @Before
    public void siapPeladen() throws Exception {
        Peladen.siap();
    }

    @After
    public void lepasPeladen() throws Exception {
        Peladen.lupakan();
    }
}
