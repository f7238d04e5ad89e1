package ovh.lyano.market.nativevendingmachine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import store.StoreServer;

/**
 * Runs the app against the stand-in store (3 apps a page), reached over HTTPS through the JVM's proxy setting,
 * trusting its certificate. Conscrypt is off: put first among the providers, it breaks the JDK's TLS that
 * HttpsURLConnection uses here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StoreTest {
    static StoreServer store;

    @BeforeClass
    public static void startStore() throws Exception {
        if (store != null) return;
        store = new StoreServer(0, 3);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(store.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(store.tls.getSocketFactory());
    }

    /** Lets the main looper and the store's replies run until done holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets replies already asked for arrive and run. */
    static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static void pressSearch(EditText input, String query) {
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
