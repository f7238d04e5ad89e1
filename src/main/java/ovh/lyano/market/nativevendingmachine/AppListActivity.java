/*
 * Shows a store front of four swipeable pages inside a ViewPager. The first page builds shelves
 * from a home category JSON, then fetches each listed package separately and adds one card per
 * package. The other three pages are category grids that request further server pages as the user
 * scrolls. A top bar offers tab buttons, an indicator that slides with the scroll offset, and a
 * search mode that opens SearchActivity. While the activity is resumed, a handler re-checks every
 * three seconds which visible cards belong to installed packages, and tapping any card opens
 * DetailsActivity with the "package" extra.
 */
package ovh.lyano.market.nativevendingmachine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListActivity extends AppCompatActivity {
    private View indicator;
    private ViewPager viewPager;
    /**
     * The order of this array fixes the page indexes used by the tab buttons and by
     * target_category, supplies the cat query value for the grid pages, and its length divides the
     * width for the tab indicator.
     */
    private final String[] categories = {"home", "apps", "games", "all"};
    /**
     * Prefix for every API request and for relative icon paths passed through fixUrl.
     */
    private final String BASE = "https://market.example"; 

    
    /**
     * Created on the main thread, so the runnable below runs on the UI thread and may touch views.
     */
    private Handler refreshHandler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleCheckmarks();
            // Reposts itself every 3000 ms, so the loop continues until onPause removes it from
            // the handler queue.
            refreshHandler.postDelayed(this, 3000);
        }
    };
   
    private View normalBarContent, searchBarContainer;
    private EditText searchInput;
    private ImageView searchBack, barSearchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
   
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.view_pager);
        initTopBar();
        setupTabButtons();
        // With only four pages, a limit of four keeps every page attached once created, so grid
        // pages keep their loaded lists and the checkmark refresh can reach all of them.
        viewPager.setAdapter(new CategoryPagerAdapter());
        viewPager.setOffscreenPageLimit(4);
        // Posting defers the first indicator sizing until after layout, when the ViewPager has a
        // non-zero width; calling it earlier would hit the early return in updateIndicatorWidth.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                updateIndicatorWidth(0, 0);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float offset, int px) {
                // The offset runs from 0 toward 1 as the pager is dragged from page pos to the
                // next, so the indicator follows the finger continuously.
                updateIndicatorWidth(pos, offset);
            }
            @Override public void onPageSelected(int pos) {}
            @Override public void onPageScrollStateChanged(int state) {}
        });
        // Lets a caller open a specific tab; "home" or any unknown value maps to page 0.
        if (getIntent().hasExtra("target_category")) {
            final String target = getIntent().getStringExtra("target_category");
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    int pos = 0;
                    if ("apps".equals(target)) pos = 1;
                    else if ("games".equals(target)) pos = 2;
                    else if ("all".equals(target)) pos = 3;

                    // Switching without animation produces no scroll callbacks, so the indicator
                    // is moved explicitly afterwards.
                    viewPager.setCurrentItem(pos, false);
                    updateIndicatorWidth(pos, 0);
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs one refresh at once and then starts the 3-second loop.
        refreshHandler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this removal, the self-reposting runnable would keep checking packages while the
        // activity is in the background.
        refreshHandler.removeCallbacks(refreshRunnable);
    }
    
    /**
     * Walks every attached page and updates only the checkmarks of card views that currently
     * exist, so installs or removals done outside the app show up within about three seconds.
     */
    private void updateVisibleCheckmarks() {
        if (viewPager == null) return;
        
        // The pager's children are the page views themselves, which covers both the grid pages and
        // the home page.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (page == null) continue;

            // 1. Gestione delle Griglie (Tutte le tab non-Home)
            GridView grid = page.findViewById(R.id.view_grid_page);
            if (grid != null && grid.getAdapter() != null) {
                for (int j = 0; j < grid.getChildCount(); j++) {
                    View itemView = grid.getChildAt(j);
                    if (itemView == null) continue;
                    
                    // Calcola la posizione corretta nella lista delle app
                    int position = grid.getFirstVisiblePosition() + j;
                    // Guards against children beyond the data, which would make getItem fail.
                    if (position >= grid.getAdapter().getCount()) continue;
                    
                    AppItem app = (AppItem) grid.getAdapter().getItem(position);
                    ImageView check = itemView.findViewById(R.id.app_installed_check);
                    if (check != null && app != null) {
                        check.setVisibility(isAppInstalled(app.packageName) ? View.VISIBLE : View.GONE);
                    }
                }
            }

            // 2. Gestione della Tab Home (Ricerca estesa negli Shelf)
            LinearLayout homeContent = page.findViewById(R.id.home_content);
            // The home page has no adapter, so each card's package name is read back from its view
            // tag instead.
            if (homeContent != null) {
                for (int j = 0; j < homeContent.getChildCount(); j++) {
                    View shelfView = homeContent.getChildAt(j);
                    // Ogni shelf ha un contenitore per le app
                    LinearLayout appsContainer = (shelfView != null) ? shelfView.findViewById(R.id.shelf_apps_container) : null;
                    
                    if (appsContainer != null) {
                        for (int k = 0; k < appsContainer.getChildCount(); k++) {
                            View appCard = appsContainer.getChildAt(k);
                            if (appCard != null) {
                                // Recupera il package name dal tag settato durante il fetch
                                String pkgName = (String) appCard.getTag();
                                ImageView check = appCard.findViewById(R.id.app_installed_check);
                                
                                if (check != null && pkgName != null) {
                                    check.setVisibility(isAppInstalled(pkgName) ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same lookup as the adapter's helper but through the activity's package manager;
     * getPackageInfo throws for packages that are not installed.
     */
    public boolean isAppInstalled(String packageName) {
        // Controllo di sicurezza sul parametro
        if (packageName == null || packageName.isEmpty()) return false;
        
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sizes the indicator to one tab's width and places it at the scroll position, so its left
     * edge sits at (pos + offset) tab widths.
     */
    private void updateIndicatorWidth(int pos, float offset) {
        // 1. Controllo: se la ViewPager non è ancora pronta, usciamo
        if (viewPager.getWidth() == 0) return;

        // 2. Calcoliamo la larghezza target
        int tabWidth = viewPager.getWidth() / categories.length;

        // 3. Gestione Larghezza (Compatibile con tutte le versioni)
        // getLayoutParams() non è soggetto al limite di 11 come setTranslationX
        ViewGroup.LayoutParams params = indicator.getLayoutParams();
        params.width = tabWidth;
        indicator.setLayoutParams(params);

        // 4. Gestione Movimento
        float targetX = (pos + offset) * tabWidth;
        
        // setTranslationX exists only from API 11, so older devices move the indicator by changing
        // its left margin instead, which requires margin-capable layout params on the indicator.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Dalla 3.0 in su: usa la translazione
            indicator.setTranslationX(targetX);
        } else {
            // Sotto la 3.0: usa i margini per simulare il movimento
            ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
            mParams.leftMargin = (int) targetX;
            indicator.setLayoutParams(mParams);
        }
    }

    /**
     * Wires the top bar: the logo and title close the activity, the search button switches to
     * search mode, the back arrow leaves it, and the keyboard action submits a query.
     */
    private void initTopBar() {
        final View logo = findViewById(R.id.bar_logo);
        final View title = findViewById(R.id.bar_title);
        normalBarContent = findViewById(R.id.normal_bar_content);
        searchBarContainer = findViewById(R.id.search_bar_container);
        
        searchInput = findViewById(R.id.search_input);
        searchBack = findViewById(R.id.search_back);
        barSearchBtn = findViewById(R.id.bar_search);

        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        };

        if (logo != null) logo.setOnClickListener(back);
        if (title != null) title.setOnClickListener(back);

        if (barSearchBtn != null) {
            barSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSearch(true);
                }
            });
        }

        if (searchBack != null) {
            searchBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSearch(false);
                }
            });
        }

        if (searchInput != null) {
            // Any editor action submits; a non-empty trimmed query opens SearchActivity with the
            // "query" extra and then restores the normal bar.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String query = searchInput.getText().toString().trim();
                    if (!query.isEmpty()) {
                        startActivity(new Intent(AppListActivity.this, SearchActivity.class)
                                .putExtra("query", query));
                        toggleSearch(false);
                    }
                    // The event is always consumed, so an empty query just leaves the search bar
                    // open.
                    return true;
                }
            });
        }
    }
    
    /**
     * Switches between the normal bar and the search bar; when showing search, it also focuses the
     * field and asks the keyboard to appear.
     */
    private void toggleSearch(boolean show) {
        if (normalBarContent != null)
            normalBarContent.setVisibility(show ? View.GONE : View.VISIBLE);
        if (barSearchBtn != null)
            barSearchBtn.setVisibility(show ? View.GONE : View.VISIBLE);
        if (searchBarContainer != null)
            searchBarContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && searchInput != null) {
            searchInput.requestFocus();

            android.view.inputmethod.InputMethodManager imm
                    = (android.view.inputmethod.InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null) {
                // SHOW_IMPLICIT asks for the keyboard as an implicit request, which the input
                // method may choose not to honor.
                imm.showSoftInput(searchInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
    
    /**
     * Each tab button selects the page whose index matches its position in the categories array.
     */
    private void setupTabButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tab_home) {
                    viewPager.setCurrentItem(0);
                } else if (id == R.id.tab_apps) {
                    viewPager.setCurrentItem(1);
                } else if (id == R.id.tab_games) {
                    viewPager.setCurrentItem(2);
                } else if (id == R.id.tab_all) {
                    viewPager.setCurrentItem(3);
                }
            }
        };

        // These four ids must exist in activity_app_list, since the lookups are used without a
        // null check.
        findViewById(R.id.tab_home).setOnClickListener(listener);
        findViewById(R.id.tab_apps).setOnClickListener(listener);
        findViewById(R.id.tab_games).setOnClickListener(listener);
        findViewById(R.id.tab_all).setOnClickListener(listener);
    }

    /**
     * Turns a server path into a full URL: null becomes "", anything starting with "http"
     * (including https) is kept, and e.g. "/icons/a.png" becomes BASE + "/icons/a.png".
     */
    public String fixUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.startsWith("http") ? url : BASE + url;
    }
    /**
     * Loads the home category list off the main thread, then adds one shelf per category; each
     * shelf fills itself through separate per-package requests.
     */
    private void fetchHomeShelves(final LinearLayout container, final ProgressBar loader) {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(BASE + "/api/categories_home.json");
                    conn = (HttpURLConnection) url.openConnection();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is enough for JSON since newlines
                    // carry no meaning there.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                } catch (Exception e) {
                    // Any network or read failure becomes null, which onPostExecute treats as
                    // nothing to show.
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The loader is hidden whether or not the request succeeded, so a failure leaves
                // an empty home page instead of a spinning one.
                if (loader != null) {
                    loader.setVisibility(View.GONE);
                }
                if (result == null) {
                    return;
                }

                try {
                    JSONObject root = new JSONObject(result);
                    // Expects {"categories":[{"title":..., "packages":[...]}]}; a missing key
                    // throws and stops adding further shelves, while shelves already added stay.
                    JSONArray categories = root.getJSONArray("categories");

                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject cat = categories.getJSONObject(i);
                        String title = cat.getString("title");
                        JSONArray packages = cat.getJSONArray("packages");

                        addShelfRow(container, title, packages);
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Adds a titled shelf and starts one fetch per package name; the shelf is attached first, so
     * its title appears before any card arrives.
     */
    private void addShelfRow(LinearLayout container, String title, JSONArray packages) throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null parent means the root layout parameters declared in
        // item_category_shelf are not applied; addView then gives the shelf default parameters.
        View shelfView = inflater.inflate(R.layout.item_category_shelf, null);

        TextView tvTitle = shelfView.findViewById(R.id.shelf_title);
        tvTitle.setText(title.toUpperCase());

        LinearLayout row = shelfView.findViewById(R.id.shelf_apps_container);

        container.addView(shelfView);

        for (int j = 0; j < packages.length(); j++) {
            String pkgName = packages.getString(j);
            // Each package gets its own request, and each card is added to the row when its own
            // request completes.
            fetchAppForShelf(pkgName, row);
        }
    }

    /**
     * Looks up a single package through the repository search endpoint and, if it returns at least
     * one app, appends a card for the first match to the shelf row.
     */
    private void fetchAppForShelf(final String pkgName, final LinearLayout rowContainer) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                HttpURLConnection conn = null;
                try {
                    // The package name is the search term and the device SDK level is sent along
                    // with it, so the server can answer for this device.
                    URL url = new URL(BASE + "/api/repo.php" + "?search=" + pkgName + "&sdk=" + android.os.Build.VERSION.SDK_INT);
                    conn = (HttpURLConnection) url.openConnection();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                } catch (Exception e) {
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject root = new JSONObject(result);
                    // Only the first search result is used; an empty array adds no card for this
                    // package.
                    JSONArray apps = root.getJSONArray("apps");
                    if (apps.length() > 0) {
                        JSONObject obj = apps.getJSONObject(0);
                        
                        View card = getLayoutInflater().inflate(R.layout.item_app, rowContainer, false);
                        
                        // The tag holds the package name so updateVisibleCheckmarks can re-check
                        // installation for home cards later.
                        card.setTag(pkgName); 
                        
                        float density = getResources().getDisplayMetrics().density;
                        // Cards are a fixed 115 dp wide with an 8 dp gap; at density 2.0 that is
                        // 230 px wide with a 16 px right margin.
                        int cardWidth = (int) (115 * density); 
                        
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                            cardWidth, 
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        cardParams.rightMargin = (int) (8 * density);
                        card.setLayoutParams(cardParams);

                        TextView nameView = card.findViewById(R.id.app_name);
                        TextView devView = card.findViewById(R.id.app_developer);
                        TextView starsView = card.findViewById(R.id.app_stars);
                        ImageView iconView = card.findViewById(R.id.app_icon);
                        ImageView checkIcon = card.findViewById(R.id.app_installed_check);

                        if (nameView != null) {
                            nameView.setText(obj.getString("name"));
                        }
                        if (devView != null) {
                            devView.setText(obj.optString("developer", ""));
                        }
                        
                        if (starsView != null) {
                            starsView.setText(obj.optString("rating_stars", "☆☆☆☆☆"));
                        }

                        if (checkIcon != null) {
                            // The initial checkmark state is set here; afterwards the periodic
                            // refresh keeps it current.
                            checkIcon.setVisibility(isAppInstalled(pkgName) ? View.VISIBLE : View.GONE);
                        }

                        if (iconView != null) {
                            // Icon paths may be relative, so they go through fixUrl before Glide
                            // loads them.
                            Glide.with(AppListActivity.this).load(fixUrl(obj.getString("icon"))).into(iconView);
                        }

                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tapped card opens the details screen for the package it was
                                // fetched for, not for a name read from the response.
                                startActivity(new Intent(AppListActivity.this, DetailsActivity.class).putExtra("package", pkgName));
                            }
                        });
                        // Any exception while building the card is caught below, and the package
                        // then simply gets no card.
                        rowContainer.addView(card);
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Loads one grid category page by page into a shared list and adapter; the loading flag allows
     * only one request at a time, and the last flag stops further requests.
     */
    private class GridLoader {

        /**
         * page is the next server page to request (starting at 1); loading is true while a request
         * is in flight; last becomes true once the server returns no apps or a response fails to
         * parse.
         */
        int page = 1; boolean loading = false; boolean last = false; String cat; ArrayList<AppItem> list; AppAdapter adapter; ProgressBar spinner;
        GridLoader(String c, ArrayList<AppItem> l, AppAdapter a, ProgressBar s) {
            this.cat = c; this.list = l; this.adapter = a;
            this.spinner = s; 
        }
        void loadNextPage() {
            // Scroll callbacks fire repeatedly, so this guard stops duplicate requests for the
            // same page and stops any request after the end.
            if (loading || last) return;
            loading = true;
            // The spinner is shown only for the first page, so later pages load without covering
            // the grid.
            if (page == 1 && spinner != null) spinner.setVisibility(View.VISIBLE); // Mostra solo alla prima pagina
            new AsyncTask<Void, Void, String>() {
                @Override protected String doInBackground(Void... v) {
                    HttpURLConnection conn = null;
                    try {
                        // page is read when the task runs, and it advances only after a successful
                        // parse, so a network failure requests the same page again on the next
                        // trigger.
                        String urlString = BASE + "/api/repo.php" + "?cat=" + cat + "&page=" + page + "&sdk=" + android.os.Build.VERSION.SDK_INT;
                        URL url = new URL(urlString); conn = (HttpURLConnection) url.openConnection(); BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream())); StringBuilder sb = new StringBuilder(); String line; while ((line = rd.readLine()) != null) { sb.append(line); } return sb.toString();
                    } catch (Exception e) { return null; } finally { if (conn != null) conn.disconnect(); }
                } @Override protected void onPostExecute(String result) {
                    // Clearing the flag first lets a failed request be retried on the next scroll,
                    // because a null result returns without setting last.
                    loading = false;
                    if (spinner != null) spinner.setVisibility(View.GONE); // Nasconde dopo il caricamento
                    if (result == null) return;
                    try {
                        // An empty apps array marks the end, e.g. a category with 45 apps at 20
                        // per page would stop after page 3 returns none, assuming that page size.
                        JSONObject root = new JSONObject(result); JSONArray apps = root.getJSONArray("apps"); if (apps.length() == 0) { last = true; return; } for (int i = 0; i < apps.length(); i++) { JSONObject obj = apps.getJSONObject(i);
                            // name, icon and package_name are required and throw if missing, which
                            // ends loading through the catch below; the other fields default to
                            // empty strings.
                            list.add(new AppItem(obj.getString("name"), obj.optString("developer", ""), fixUrl(obj.getString("icon")), obj.optString("apk_url", ""), obj.getString("package_name"), obj.optString("description", ""), obj.optString("rating_stars", "")));
                        } page++; adapter.notifyDataSetChanged();
                    } catch (Exception e) { last = true; }
                }
            }.execute();
        }
    }

    /**
     * Builds the four pages on demand: position 0 is the home shelves page and every other
     * position is a grid for categories[position].
     */
    private class CategoryPagerAdapter extends PagerAdapter {

        @Override public int getCount() { return categories.length; }
        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        @Override public boolean isViewFromObject(View v, Object o) { return v == o; }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(AppListActivity.this);
            // The home page starts its shelf fetch as soon as it is created; with the offscreen
            // limit it is created once.
            if (position == 0) {
                View homeView = inflater.inflate(R.layout.view_home_tab, container, false); 
                LinearLayout homeContent = homeView.findViewById(R.id.home_content);

                ProgressBar spinner = homeView.findViewById(R.id.home_loader);
                fetchHomeShelves(homeContent, spinner); 
                container.addView(homeView);
                return homeView;
            } else {
                View v = inflater.inflate(R.layout.view_grid_page, container, false); 
                GridView grid = v.findViewById(R.id.view_grid_page);

                android.util.DisplayMetrics metrics = getResources().getDisplayMetrics(); 
                int layoutId;

                // Compares the screen width in dp against 700: for example, 1080 px at density
                // 2.75 is about 393 dp and gets one column with item_app_search, while 1920 px at
                // density 1.5 is 1280 dp and gets three columns with item_app_tabapps.
                if ((metrics.widthPixels / metrics.density) < 700) { 
                    layoutId = R.layout.item_app_search; 
                    grid.setNumColumns(1); 
                } else { 
                    layoutId = R.layout.item_app_tabapps;
                    grid.setNumColumns(3);
                }

                // The list is shared by the adapter and the loader; the loader appends to it and
                // then notifies the adapter.
                ArrayList<AppItem> list = new ArrayList<>(); 
                AppAdapter adapter = new AppAdapter(AppListActivity.this, list, layoutId); 
                grid.setAdapter(adapter);

                // The page's own spinner is handed to the loader so it can be shown for the first
                // request.
                final GridLoader loader = new GridLoader(categories[position], list, adapter, 
                        v.findViewById(R.id.grid_loader));

                // The first page is requested immediately; later pages are triggered by scrolling.
                loader.loadNextPage(); 
                grid.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() { 
                    @Override public void onScrollStateChanged(android.widget.AbsListView view, int s) {} 
                    @Override public void onScroll(android.widget.AbsListView view, int first, int visible, int total) { 
                        // Loads more when the last visible row is within 8 rows of the end; for
                        // example, with 40 items, first 30 and 3 visible, 33 ≥ 32 triggers
                        // loadNextPage.
                        if (total > 0 && (first + visible) >= (total - 8)) { loader.loadNextPage(); } 
                    } 
                });

                grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() { 
                    @Override public void onItemClick(android.widget.AdapterView<?> parent, View view, int pos, long id) { 
                        // The item comes from the adapter so it matches the row that was tapped,
                        // and its package name is passed to the details screen.
                        AppItem item = (AppItem) parent.getAdapter().getItem(pos); 
                        if (item != null) { startActivity(new Intent(AppListActivity.this, DetailsActivity.class).putExtra("package", item.packageName)); } 
                    } 
                });
                container.addView(v); 
                return v;
            }
        }
        /**
         * Removes the page view that instantiateItem added; with the offscreen limit covering all
         * four pages this is not reached during normal swiping.
         */
        @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
    }
}
