package ovh.lyano.market.nativevendingmachine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DetailsActivityTest extends StoreTest {

    private static DetailsActivity details(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("package", pkg);
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppAndInstallHandsItsApkToTheSystem() throws Exception {
        final DetailsActivity activity = details("ovh.lyano.market.nativevendingmachine");
        final View install = activity.findViewById(R.id.details_install);
        waitFor(() -> install.getVisibility() == View.VISIBLE);
        assertEquals("Market", text(activity, R.id.details_name));
        assertEquals("Lyano", text(activity, R.id.details_developer));
        assertEquals("★★★★★", text(activity, R.id.details_stars));
        assertEquals("The store itself.", text(activity, R.id.details_description));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_installed_check).getVisibility());

        install.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://market.example/apk/market.apk", started.getDataString());
    }

    @Test
    public void aPackageTheStoreLacksLeavesTheScreenEmpty() throws Exception {
        store.requests.clear();
        DetailsActivity activity = details("org.example.notes"); // the store has only org.example.notes.pro
        waitFor(() -> store.requests.contains("/api/repo.php?search=org.example.notes&sdk=35"));
        settle();
        assertEquals("", text(activity, R.id.details_name));
        assertEquals(View.GONE, activity.findViewById(R.id.details_install).getVisibility());
    }
}
