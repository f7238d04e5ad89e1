/*
 * Searches an app store over HTTP and shows the matching apps in a grid. A query comes either from
 * the launching intent's "query" extra or from the editor action on the search field.
 * executeSearch builds the repository URL from the encoded query and the device SDK level, and
 * FetchSearchTask fetches it on a background thread through fetch. The task then parses the
 * reply's "apps" array into searchList, the list the grid's adapter was built with, and refreshes
 * the grid. toggleSearch swaps the normal toolbar content for the search bar and shows or hides
 * the soft keyboard. Tapping a result opens DetailsActivity for that app's package.
 */
package ovh.lyano.market.nativevendingmachine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private ImageView searchBack, barSearchBtn;
    private EditText searchInput;
    private View searchBarContainer, normalBarContent;
    private GridView grid;
    private AppAdapter adapter;
    /**
     * Results are cleared and refilled in this same list rather than replaced, so the adapter
     * built over it in onCreate keeps pointing at the current rows.
     */
    private ArrayList<AppItem> searchList = new ArrayList<>();
    /**
     * Prefixes both the search URL and any icon path the reply gives without a scheme.
     */
    private final String BASE = "https://store.example";
    private ProgressBar loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        normalBarContent = findViewById(R.id.normal_bar_content);
        searchBarContainer = findViewById(R.id.search_bar_container);
        searchInput = findViewById(R.id.search_input);
        searchBack = findViewById(R.id.search_back);
        barSearchBtn = findViewById(R.id.bar_search);
        grid = findViewById(R.id.search_grid);
        loadingSpinner = findViewById(R.id.search_loader);
        ImageView barLogo = findViewById(R.id.bar_logo);
        TextView barTitle = findViewById(R.id.bar_title);
        ImageView menuBtn = findViewById(R.id.bar_menu);

        adapter = new AppAdapter(this, searchList, R.layout.item_app_search);
        grid.setAdapter(adapter);

        // Back button listener
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // Chiude la SearchActivity
            }
        };
        // findViewById gives null when the layout has no such view, so these optional views are
        // guarded, while the search views above are used unguarded.
        if (barLogo != null) barLogo.setOnClickListener(backListener);
        if (barTitle != null) barTitle.setOnClickListener(backListener);

        barSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch(true);
            }
        });

        searchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow first closes an open search bar, and leaves the screen only when
                // the bar is already hidden.
                if (searchBarContainer.getVisibility() == View.VISIBLE) {
                    toggleSearch(false); 
                } else {
                    finish(); // Uscita dalla SearchActivity con freccia indietro
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = searchInput.getText().toString().trim();
                // A blank or whitespace-only query does nothing.
                if (!query.isEmpty()) {
                    executeSearch(query);
                    hideKeyboard();
                }
                // Returning true consumes the editor action in every case, whether or not a search
                // ran.
                return true;
            }
        });
        
        if (menuBtn != null) {
            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(SearchActivity.this, v);
                    popup.getMenu().add("About");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The popup holds only the "About" item, so any item click opens that
                            // page in WebViewActivity.
                            Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
                            intent.putExtra("url", "https://store.example/api/about.html");
                            startActivity(intent);
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, DetailsActivity.class);
                // position indexes searchList directly, the same list the adapter renders.
                intent.putExtra("package", searchList.get(position).packageName);
                startActivity(intent);
            }
        });

        String initialQuery = getIntent().getStringExtra("query");
        // The initial query is searched as given, without the trim applied to typed queries, and
        // toggleSearch then shows the bar with the input focused.
        if (initialQuery != null && !initialQuery.isEmpty()) {
            searchInput.setText(initialQuery);
            executeSearch(initialQuery);
            toggleSearch(true); 
        }
    }

    private void toggleSearch(boolean show) {
        // With show true, the normal content and search button become GONE and the search
        // container VISIBLE; false reverses all three.
        if (normalBarContent != null) normalBarContent.setVisibility(show ? View.GONE : View.VISIBLE);
        if (barSearchBtn != null) barSearchBtn.setVisibility(show ? View.GONE : View.VISIBLE);
        if (searchBarContainer != null) searchBarContainer.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            searchInput.requestFocus();
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    private void executeSearch(String query) {
        try {
            // URLEncoder turns spaces into '+' and escapes reserved characters, so "maps & nav"
            // becomes "maps+%26+nav"; any exception is printed and no search starts.
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            // For "chess" on SDK 28 this gives BASE + "/api/repo.php?search=chess&sdk=28".
            String finalUrl = BASE + "/api/repo.php?search=" + encodedQuery + "&sdk=" + android.os.Build.VERSION.SDK_INT;
            new FetchSearchTask().execute(finalUrl);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** The store's reply at url, or null where the request fails; DetailsActivity reads its reply here too. */
    static String fetch(String url) {
        // Both timeouts are 8000 ms, and any exception, including a timeout or an HTTP error
        // status that makes getInputStream throw, yields null; the finally block disconnects on
        // every path.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuilder s = new StringBuilder(); String l;
            while ((l = r.readLine()) != null) s.append(l);
            return s.toString();
        } catch (Exception e) { return null; } finally { if (c != null) c.disconnect(); }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background fetch, so the
     * spinner is shown before the request and hidden after it, whatever the outcome.
     */
    private class FetchSearchTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
    if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
}
        protected String doInBackground(String... u) {
            return fetch(u[0]);
        }
        protected void onPostExecute(String res) {
    if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
    // A null or empty reply returns early and leaves the previous results on screen.
    if (res == null || res.isEmpty()) return;
    try {
        JSONObject json = new JSONObject(res);
        JSONArray apps = json.optJSONArray("apps");
        // The list is cleared only once an "apps" array is present, so a reply without one also
        // keeps the old results.
        if (apps == null) return;
        searchList.clear();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            String iPath = a.optString("icon", "");
            // "icons/a.png" and "/icons/a.png" both become BASE + "/icons/a.png", while a path
            // starting with "http" is kept as is; an empty icon becomes BASE + "/".
            String fIcon = iPath.startsWith("http") ? iPath : BASE + (iPath.startsWith("/") ? "" : "/") + iPath;
            // Missing fields fall back to "Unknown" for the name and to empty strings elsewhere;
            // the fourth argument is always empty and the sixth is always "FREE".
            searchList.add(new AppItem(a.optString("name", "Unknown"), a.optString("developer", ""), fIcon, "", a.optString("package_name", ""), "FREE", a.optString("rating_stars", "")));
        }
        // The grid redraws from the refilled list only after every entry has been added.
        adapter.notifyDataSetChanged();
    } catch (Exception e) { e.printStackTrace(); }
}
    }
}
