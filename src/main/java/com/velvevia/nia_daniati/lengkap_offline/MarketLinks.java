package com.velvevia.nia_daniati.lengkap_offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links into the app store that this build is published to.
 */
final class MarketLinks {
    private static final String GOOGLE_PLAY = "google";
    private static final String AMAZON = "amazon";
    private static final String CUSTOM = "custom";
    /**
     * The store this build is published to.
     */
    private static final String MARKET = GOOGLE_PLAY;

    private MarketLinks() {
    }

    static boolean isAmazonMarket() {
        return AMAZON.equals(MARKET);
    }

    static boolean isCustomMarket() {
        return CUSTOM.equals(MARKET);
    }

    /**
     * Map a Google Play sublink such as "details?id=PKG" to the Amazon app id "android?p=PKG".
     *
     * @return the app id, or "" when the link can't be mapped.
     */
    static String toAmazonAppId(String subLink) {
        if (subLink != null && subLink.startsWith("details?id=") && subLink.length() > 11) {
            return "android?p=" + subLink.substring(11);
        }
        return "";
    }

    /**
     * @return the custom store's URL for the sublink, or "" when no custom store URL is set.
     */
    static String customMarketUrl(Context context, String subLink) {
        String base = context.getString(R.string.custom_market_url);
        return base.length() > 0 ? base + subLink : "";
    }

    /**
     * View the link, or the alternative link when no app takes the first; a toast tells the user
     * when neither opens.
     */
    static void openLink(Context context, String link, String altLink) {
        for (String uri : new String[] {link, altLink}) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
