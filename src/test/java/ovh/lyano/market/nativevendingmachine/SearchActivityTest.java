package ovh.lyano.market.nativevendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchActivityTest extends StoreTest {

    private static SearchActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static String name(GridView grid, int position) {
        return ((AppItem) grid.getItemAtPosition(position)).name;
    }

    @Test
    public void showsResultsAndReplacesThemOnANewQuery() throws Exception {
        SearchActivity activity = search("chess");
        final GridView grid = activity.findViewById(R.id.search_grid);
        View spinner = activity.findViewById(R.id.search_loader);
        EditText input = activity.findViewById(R.id.search_input);
        waitFor(() -> grid.getCount() == 2);
        assertEquals("Chess", name(grid, 0));
        assertEquals("Chess Clock", name(grid, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bar_container).getVisibility());

        pressSearch(input, "snake");
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> grid.getCount() == 1 && grid.getChildCount() == 1);
        assertEquals("Snake", name(grid, 0));
        assertEquals(View.GONE, spinner.getVisibility());

        pressSearch(input, " ");
        assertEquals(View.GONE, spinner.getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("org.example.snake", started.getStringExtra("package"));
    }

    @Test
    public void backArrowClosesTheFieldThenTheScreenAndTheLogoClosesIt() {
        SearchActivity activity = search("chess");
        activity.findViewById(R.id.search_back).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_search).getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.search_back).performClick();
        assertTrue(activity.isFinishing());

        SearchActivity other = search("chess");
        other.findViewById(R.id.bar_logo).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void aboutOpensTheStoresAboutPageInAWebView() {
        SearchActivity activity = search("chess");
        activity.findViewById(R.id.bar_menu).performClick();
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = popup instanceof ListView ? (ListView) popup : (ListView) popup.getChildAt(0);
        menu.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://store.example/api/about.html", started.getStringExtra("url"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://store.example/api/about.html", shadowOf(web).getLastLoadedUrl());
    }
}
