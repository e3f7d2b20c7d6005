/*
 * Checks that MainActivity first shows the built-in server URL and, after the refresh from a local
 * dnsmasq has run, the URL published in DNS.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DNS_URL = "https://dns.works-council.example/";

    private static String shownText() {
        // Each call builds a new activity, whose lookup runs again on the shared DnsManager; its
        // text view is the content frame's only child.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsDefaultServerUrlThenTheOneFromDns() throws Exception {
        try (DnsServer server = new DnsServer("serverUrl|" + DNS_URL)) {
            assertEquals("https://www.works-council.example/", shownText());
            DnsServer.await(() -> DNS_URL.equals(shownText()));
            assertEquals(DNS_URL, shownText());
        }
    }
}
