/*
 * Plain data holder for one catalog entry; the constructor takes its seven strings positionally in
 * field order: name, developer, icon URL, APK URL, package name, description, rating stars.
 */
package ovh.lyano.market.nativevendingmachine;

public class AppItem {
    public String name, developer, iconUrl, apkUrl, packageName, description;
    public String ratingStars;

    public AppItem(String name, String developer, String iconUrl, String apkUrl, 
                   String packageName, String description, String ratingStars) {
        this.name = name;           
        this.developer = developer; 
        this.iconUrl = iconUrl;     
        this.apkUrl = apkUrl;       
        this.packageName = packageName; 
        this.description = description; 
        this.ratingStars = ratingStars;
    }
}
