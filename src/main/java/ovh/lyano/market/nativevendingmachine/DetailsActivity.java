package ovh.lyano.market.nativevendingmachine;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsActivity extends AppCompatActivity {
    private final String BASE = "https://market.example";
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        };
        findViewById(R.id.bar_logo).setOnClickListener(back);
        findViewById(R.id.bar_title).setOnClickListener(back);

        packageName = getIntent().getStringExtra("package");
        new FetchDetailsTask().execute(BASE + "/api/repo.php?search=" + packageName + "&sdk=" + android.os.Build.VERSION.SDK_INT);
    }

    private String fixUrl(String url) {
        return url.startsWith("http") ? url : BASE + url;
    }

    private void showApp(final AppItem app) {
        ((TextView) findViewById(R.id.details_name)).setText(app.name);
        ((TextView) findViewById(R.id.details_developer)).setText(app.developer);
        ((TextView) findViewById(R.id.details_stars)).setText(app.ratingStars.isEmpty() ? "☆☆☆☆☆" : app.ratingStars);
        ((TextView) findViewById(R.id.details_description)).setText(app.description);

        boolean installed;
        try {
            getPackageManager().getPackageInfo(app.packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        findViewById(R.id.app_installed_check).setVisibility(installed ? View.VISIBLE : View.GONE);
        Glide.with(this).load(app.iconUrl).placeholder(android.R.drawable.ic_menu_report_image).into((ImageView) findViewById(R.id.details_icon));

        View install = findViewById(R.id.details_install);
        install.setVisibility(View.VISIBLE);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.apkUrl)));
            }
        });
    }

    private class FetchDetailsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... u) {
            return SearchActivity.fetch(u[0]);
        }

        @Override
        protected void onPostExecute(String res) {
            if (res == null) return;
            try {
                JSONArray apps = new JSONObject(res).getJSONArray("apps");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject a = apps.getJSONObject(i);
                    if (a.optString("package_name").equals(packageName)) {
                        showApp(new AppItem(a.optString("name"), a.optString("developer"), fixUrl(a.optString("icon")),
                                fixUrl(a.optString("apk_url")), packageName, a.optString("description"), a.optString("rating_stars")));
                        return;
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
