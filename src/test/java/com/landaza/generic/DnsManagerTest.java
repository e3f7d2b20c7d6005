/*
 * Checks DnsManager lookups against a local dnsmasq serving TXT records written as key|url. Each
 * lookup goes through the shared singleton and waits until the callback has set a URL or an error.
 * A key published only in DNS yields its URL; empty, other or absent records give code -2, and no
 * network gives -1.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Holds the callback's result; url and message stay null until an answer arrives, which is
     * what find polls on.
     */
    private static final class Answer implements GetUrlCallback {
        String url;
        String message;
        int code;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    private Answer find(String urlKey) throws InterruptedException {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, urlKey, answer);
        // Gives up after 30 s with both fields still null, so the assertions then fail.
        DnsServer.await(() -> answer.url != null || answer.message != null);
        return answer;
    }

    @Test
    public void keyPublishedOnlyByDnsIsAnsweredWithItsValue() throws Exception {
        try (DnsServer server = new DnsServer("dnsOnlyUrl|https://dns.works-council.example/")) {
            assertEquals("https://dns.works-council.example/", find("dnsOnlyUrl").url);
        }
    }

    @Test
    public void missingEmptyForeignOrUnreachableKeyIsAnError() throws Exception {
        // An empty record and one holding a different URL must be reported exactly like a key with
        // no record.
        try (DnsServer server = new DnsServer("emptyUrl", "foreignUrl|https://dns.test/")) {
            for (String key : new String[] {"emptyUrl", "foreignUrl", "absentUrl"}) {
                Answer answer = find(key);
                assertEquals(-2, answer.code);
                assertEquals(context.getString(R.string.dns_missing_url, key, "app-config.example"), answer.message);
            }
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same request must become the no-internet error, code -1.
        shadowOf(manager).setActiveNetworkInfo(null);
        Answer answer = find("absentUrl");
        assertEquals(-1, answer.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), answer.message);
    }
}
