/*
 * Adapts a list of AppItem entries for grid or list views and draws two kinds of rows. Entries
 * whose developer field is the marker "HEADER_TYPE" become a bold colored TextView; every other
 * entry becomes an app card inflated from the layout id the caller supplies. Each card shows the
 * name, developer, a star string, an icon loaded through Glide, and a checkmark that is shown only
 * when the package is installed on the device.
 */
package ovh.lyano.market.nativevendingmachine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AppAdapter extends BaseAdapter {
    /**
     * View type codes returned by getItemViewType; they must stay within 0 to getViewTypeCount()
     * minus 1, which is why the count is 2.
     */
    private static final int TYPE_APP = 0;
    private static final int TYPE_HEADER = 1;

    private Context context;
    private ArrayList<AppItem> list;
    private int layoutId;

    public AppAdapter(Context context, ArrayList<AppItem> list, int layoutId) {
        this.context = context;
        this.list = list;
        this.layoutId = layoutId;
    }

    @Override public int getCount() { return list.size(); }
    @Override public Object getItem(int position) { return list.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public int getViewTypeCount() { return 2; }

    /**
     * A row is a header only when its developer field equals the marker string exactly; null items
     * fall back to the app type.
     */
    @Override
    public int getItemViewType(int position) {
        AppItem item = list.get(position);
        return (item != null && "HEADER_TYPE".equals(item.developer)) ? TYPE_HEADER : TYPE_APP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        AppItem item = list.get(position);

        if (type == TYPE_HEADER) {
            // Because two view types are reported, a recycled convertView reaching this branch was
            // built here as a header TextView, so the cast below holds.
            if (convertView == null) {
                TextView tv = new TextView(context);
                tv.setTextSize(15);
                tv.setPadding(25, 35, 10, 10);
                tv.setTextColor(Color.parseColor("#B2BF38")); 
                tv.setTypeface(null, Typeface.BOLD);
                convertView = tv;
            }
            if (item != null) ((TextView)convertView).setText(item.name.toUpperCase());
            return convertView;
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            }

            // Each widget is looked up first under its item_* id and then under its app_* id, so
            // one adapter serves card layouts that use either naming; a widget still null after
            // both lookups is skipped when filling the row.
            TextView title = convertView.findViewById(R.id.item_name);
            if (title == null) title = convertView.findViewById(R.id.app_name);

            TextView dev = convertView.findViewById(R.id.item_dev);
            if (dev == null) dev = convertView.findViewById(R.id.app_developer);

            ImageView icon = convertView.findViewById(R.id.item_icon);
            if (icon == null) icon = convertView.findViewById(R.id.app_icon);

            TextView stars = convertView.findViewById(R.id.item_stars);
            if (stars == null) stars = convertView.findViewById(R.id.app_stars);

            // This lookup has no fallback id, so a layout without app_installed_check simply shows
            // no checkmark.
            ImageView check = convertView.findViewById(R.id.app_installed_check);

            if (item != null) {
                if (title != null) title.setText(item.name);
                if (dev != null) dev.setText(item.developer);
                
                if (stars != null) {
                    // A null or empty rating falls back to five empty stars; for example, an item
                    // built with rating_stars missing shows "☆☆☆☆☆".
                    String ratingText = (item.ratingStars != null && !item.ratingStars.isEmpty()) 
                                        ? item.ratingStars : "☆☆☆☆☆"; 
                    stars.setText(ratingText);
                    stars.setTextColor(Color.parseColor("#FFBB33"));
                }
                
                if (check != null) {
                    check.setVisibility(isPackageInstalled(item.packageName) ? View.VISIBLE : View.GONE);
                }
                // Glide loads the icon asynchronously and shows the system placeholder drawable
                // until the image arrives.
                Glide.with(context).load(item.iconUrl).placeholder(android.R.drawable.ic_menu_report_image).into(icon);
            }
            return convertView;
        }
    }

    /**
     * Returns true only when the package manager resolves the name; getPackageInfo throws for
     * unknown packages, and that or any other exception yields false, as do null and empty names.
     */
    private boolean isPackageInstalled(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
