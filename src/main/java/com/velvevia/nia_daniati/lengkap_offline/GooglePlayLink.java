package com.velvevia.nia_daniati.lengkap_offline;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1594977449_1a7bbc027f_sublink);

        if (MarketLinks.isAmazonMarket()) {
            String asin = MarketLinks.toAmazonAppId(subLink);
            if (asin.length() > 0) {
                String link = "amzn://apps/" + asin;
                MarketLinks.openLink(context, link, "http://www.amazon.com/gp/mas/dl/" + asin);
                Analytics.logEvent("Market", link, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isCustomMarket()) {
            String url = MarketLinks.customMarketUrl(context, subLink);
            if (url != null && !url.equals("")) {
                MarketLinks.openLink(context, url, url);
                Analytics.logEvent("Market", url, null);
            }
        } else {
            String link = "market://" + subLink;
            String alt = "http://play.google.com/store/";
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                alt += "apps/";
            } else if (subLink.startsWith("dev?")) {
                // A "dev?" sub-link replaces the whole alternative prefix with the https apps
                // address instead of appending to it.
                alt ="https://play.google.com/store/apps/";
            }
            alt += subLink;
            MarketLinks.openLink(context, link, alt);
            Analytics.logEvent("Market", link, null);
        }
    }
}
