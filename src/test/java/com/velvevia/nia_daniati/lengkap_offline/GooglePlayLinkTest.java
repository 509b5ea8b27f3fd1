package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheStorePageAndLogsTheEvent() {
        new GooglePlayLink().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.velvevia.nia_daniati.lengkap_offline", started.getDataString());
        // Only the first Analytics log entry is read, so the event carrying the market URI must be
        // the first entry logged under that tag in this test.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains(started.getDataString()));
        // Expects the app's sublink resource to map to android?p= with the package name, and a
        // developer?id= sublink to an empty string.
        assertEquals("android?p=com.velvevia.nia_daniati.lengkap_offline",
                MarketLinks.toAmazonAppId(app.getString(R.string.Googleplay_1594977449_1a7bbc027f_sublink)));
        assertEquals("", MarketLinks.toAmazonAppId("developer?id=Someone"));
    }

    @Test
    public void fallsBackToTheWebPageOfEachSublinkFormAndToastsWhenNothingOpens() {
        shadowOf(app).checkActivities(true);
        // The details and developer forms expect an http page, while the dev?id= form expects
        // https, so the scheme must be chosen per form.
        String[][] cases = {
                {"details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
                {"developer?id=Me", "http://play.google.com/store/apps/developer?id=Me"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"}};
        for (String[] sublinkAndPage : cases) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            // Registering only this case's web page intent makes exactly that URL resolvable, so
            // the started data string must match it character for character.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(sublinkAndPage[1])), browser);
            new GooglePlayLink().runIntent(withSubLink(sublinkAndPage[0]));
            assertEquals(sublinkAndPage[1], shadowOf(app).getNextStartedActivity().getDataString());
        }

        // No ResolveInfo exists for this sublink's market URI or web page, so neither can start
        // and only the toast is left.
        new GooglePlayLink().runIntent(withSubLink("details?id=nowhere"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /** A context whose store sublink resource reads as the given one. */
    private Context withSubLink(String subLink) {
        Resources resources = app.getResources();
        // getString ignores the id and returns the sublink for every string, so any other string
        // read through this Resources also reads as the sublink.
        Resources changed = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return subLink;
            }
        };
        Context application = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return changed;
            }
        };
        // Only getApplicationContext is redirected, and this wrapper's own getResources still
        // reads the real app, so the sublink takes effect only if it is read through the
        // application context.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        };
    }
}
