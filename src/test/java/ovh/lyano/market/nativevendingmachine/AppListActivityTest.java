package ovh.lyano.market.nativevendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

public class AppListActivityTest extends StoreTest {

    private static ViewGroup shelfRow(LinearLayout home, int shelf) {
        return (ViewGroup) home.getChildAt(shelf).findViewById(R.id.shelf_apps_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The grid of tab 1 (Apps), 2 (Games) or 3 (All), once its pages have loaded. */
    private static GridView grid(AppListActivity activity, int tab, final int count) throws Exception {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        final GridView grid = pager.getChildAt(tab).findViewById(R.id.view_grid_page);
        waitFor(() -> grid.getCount() == count && grid.getChildCount() > 0);
        return grid;
    }

    @Test
    public void homeShowsAShelfPerCategoryWithACardPerPackage() throws Exception {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        final LinearLayout home = activity.findViewById(R.id.home_content);
        waitFor(() -> home.getChildCount() == 2 && shelfRow(home, 0).getChildCount() == 2 && shelfRow(home, 1).getChildCount() == 2);

        assertEquals("TOP APPS", text(home.getChildAt(0), R.id.shelf_title));
        assertEquals("GAMES", text(home.getChildAt(1), R.id.shelf_title));
        View chess = shelfRow(home, 1).getChildAt(0);
        assertEquals("Chess", text(chess, R.id.app_name));
        assertEquals("Board Games", text(chess, R.id.app_developer));
        assertEquals("★★★★☆", text(chess, R.id.app_stars));
    }

    @Test
    public void tabsListTheirCategoryPageByPageUntilAnEmptyPage() throws Exception {
        store.requests.clear();
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        GridView games = grid(activity, 2, 3);
        assertEquals("Chess", ((AppItem) games.getItemAtPosition(0)).name);
        assertEquals("Snake", ((AppItem) games.getItemAtPosition(2)).name);
        grid(activity, 1, 5);

        GridView all = grid(activity, 3, 8);
        assertEquals(1, all.getNumColumns());
        assertEquals("FEATURED", ((TextView) all.getChildAt(0)).getText().toString());
        assertEquals("Market", text(all.getChildAt(1), R.id.item_name));
        waitFor(() -> store.requests.contains("/api/repo.php?cat=all&page=4&sdk=35"));
        settle();

        long asked = store.requests.stream().filter(r -> r.contains("cat=all")).count();
        ((AppAdapter) all.getAdapter()).notifyDataSetChanged(); // scrolls again after the empty page
        settle();
        assertEquals(asked, store.requests.stream().filter(r -> r.contains("cat=all")).count());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void wideScreensUseThreeColumnsOfCards() throws Exception {
        GridView apps = grid(Robolectric.setupActivity(AppListActivity.class), 1, 5);
        assertEquals(3, apps.getNumColumns());
        assertEquals("Market", text(apps.getChildAt(1), R.id.app_name));
    }

    @Test
    public void tabButtonsAndSwipesMoveThePagerAndTheIndicator() throws Exception {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View indicator = activity.findViewById(R.id.indicator);
        waitFor(() -> indicator.getWidth() > 0);
        assertEquals(pager.getWidth() / 4, indicator.getWidth());

        activity.findViewById(R.id.tab_games).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.tab_home).performClick();
        waitFor(() -> pager.getScrollX() == 0);

        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        assertEquals(pager.getWidth() / 8f, indicator.getTranslationX(), 1f);
        pager.endFakeDrag();
    }

    @Test
    public void targetCategoryOpensOnThatTab() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class).putExtra("target_category", "games");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(pager.getWidth() / 2f, activity.findViewById(R.id.indicator).getTranslationX(), 1f);
    }

    @Test
    public void searchFieldOpensSearchWithTheQuery() {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        View field = activity.findViewById(R.id.search_bar_container);
        EditText input = activity.findViewById(R.id.search_input);
        activity.findViewById(R.id.bar_search).performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.normal_bar_content).getVisibility());

        pressSearch(input, "  ");
        assertNull(shadowOf(activity).getNextStartedActivity());
        pressSearch(input, "chess");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("chess", started.getStringExtra("query"));
        assertEquals(View.GONE, field.getVisibility());

        activity.findViewById(R.id.bar_search).performClick();
        activity.findViewById(R.id.search_back).performClick();
        assertEquals(View.GONE, field.getVisibility());
        activity.findViewById(R.id.bar_title).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedMarkShowsAndFollowsAnInstall() throws Exception {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        final LinearLayout home = activity.findViewById(R.id.home_content);
        waitFor(() -> home.getChildCount() == 2 && shelfRow(home, 1).getChildCount() == 2);
        View marketCard = shelfRow(home, 0).getChildAt(0);
        View chessCard = shelfRow(home, 1).getChildAt(0);
        View chessRow = grid(activity, 2, 3).getChildAt(0);
        View marketRow = grid(activity, 1, 5).getChildAt(1);
        assertEquals(View.VISIBLE, marketCard.findViewById(R.id.app_installed_check).getVisibility());
        assertEquals(View.VISIBLE, marketRow.findViewById(R.id.app_installed_check).getVisibility());
        assertEquals(View.GONE, chessCard.findViewById(R.id.app_installed_check).getVisibility());
        assertEquals(View.GONE, chessRow.findViewById(R.id.app_installed_check).getVisibility());

        PackageInfo chess = new PackageInfo();
        chess.packageName = "org.example.chess";
        shadowOf(activity.getPackageManager()).installPackage(chess);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, chessCard.findViewById(R.id.app_installed_check).getVisibility());
        assertEquals(View.VISIBLE, chessRow.findViewById(R.id.app_installed_check).getVisibility());
    }

    @Test
    public void tappingACardOrARowOpensThatAppsDetails() throws Exception {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        final LinearLayout home = activity.findViewById(R.id.home_content);
        waitFor(() -> home.getChildCount() == 2 && shelfRow(home, 1).getChildCount() == 2);
        shelfRow(home, 1).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("org.example.snake", started.getStringExtra("package"));

        GridView games = grid(activity, 2, 3);
        games.performItemClick(games.getChildAt(1), 1, 1);
        assertEquals("org.example.chess.clock", shadowOf(activity).getNextStartedActivity().getStringExtra("package"));
    }
}
