/*
 * Resolves the app's endpoint URLs by key, answering from a static in-memory map seeded with fixed
 * defaults and refreshing that map from DNS TXT records of a configuration host. findUrlFromDns
 * answers at once from the map when it can, then starts a background task that queries TXT records
 * with retries, parses each as key|value, keeps only https values on the app's domain, and hands
 * the resulting map back on the main thread. The refresh merges into the shared map, so later
 * calls see DNS-provided values, and each call reports at most one result or error to its
 * callback.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

@SuppressWarnings({"checkstyle:MemberName", "checkstyle:StaticVariableName"})
public class DnsManager {
    private static DnsManager instance;
    // Retries after the first lookup, so a refresh makes up to 11 TXT queries when every attempt
    // comes back empty.
    private static final int retryCount = 10;
    // Static and shared by all calls, so values merged by any refresh persist for the process;
    // entries are added or overwritten, never removed.
    private static Map<String, String> cache = new HashMap<>();

    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";

    private DnsManager() {
    }

    // Defaults are seeded only when the instance is first created; until then the static cache
    // exists but is empty.
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        Boolean completionCalled = false;
        // When the key is already cached, the caller gets that value right away and the DNS answer
        // only refreshes the cache.
        if (cache.get(urlKey) != null) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final local because completionCalled is reassigned above and the anonymous
        // callback can only capture effectively final variables.
        final Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> map) {
                // A key with an empty value, such as from a record "myAccountUrl" with no
                // separator, counts as missing; on success the whole refreshed map is merged, not
                // just this key.
                if (map.containsKey(urlKey) && !TextUtils.isEmpty(map.get(urlKey))) {
                    updateCache(map);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(map.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    // Error code -2 means online but DNS gave no usable value for the key, -1
                    // means the device has no connection.
                    if (NetworkUtils.isConnected(context)) {
                        String message = context.getString(R.string.dns_missing_url, urlKey, "app-config.example");
                        callback.onError(message, -2);
                    } else {
                        String message = context.getString(R.string.networking_noInternet_message);
                        callback.onError(message, -1);
                    }
                }
            }
        };
        // The task runs the lookup off the main thread and delivers its map to refreshDnsCallback
        // from onPostExecute on the main thread.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "app-config.example"));
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(final RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // A null query name yields an empty map, which findUrlFromDns reports as the key being
            // missing.
            if (pairs[0].second == null) {
                return new HashMap<>();
            }

            Map<String, String> map;

            final List<String> txts = lookupForTXT(pairs[0].first, pairs[0].second, retryCount);
            if (txts == null) {
                return new HashMap<>();
            } else {
                map = new HashMap<>();

                // Each TXT record is expected as "key|value"
                for (String s : txts) {
                    String line = s.replace("\"", "");

                    String[] tab = line.split("\\|");
                    if (tab.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + s);
                        continue;
                    } else if (tab.length < 2) {
                        map.put(tab[0], "");
                        continue;
                    }

                    // Only the second part is used; text after a further separator is ignored, and
                    // a rejected URL leaves the key out of the map.
                    if (isTrustedUrl(tab[1])) {
                        map.put(tab[0], tab[1]);
                    }
                }
            }

            return map;
        }

        // The answer is unauthenticated: only https URLs of the app's own domain are taken from it
        private static boolean isTrustedUrl(final String url) {
            Uri uri = Uri.parse(url);
            // Prefixing a dot matches whole labels: host works-council.example becomes
            // .works-council.example and matches, while xworks-council.example becomes
            // .xworks-council.example and does not.
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && ("." + uri.getHost()).endsWith(".works-council.example");
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        private List<String> lookupForTXT(final Context applicationContext, final String query, int retriesLeft) {
            Log.i("DNS", "performLookup for " + query);
            // Names of three characters or fewer return null with no retry, which doInBackground
            // turns into an empty map.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> txts = new ArrayList<>();
            // A fresh cache per attempt, cleared afterwards, so each retry asks the resolver again
            // instead of reusing an earlier answer.
            Cache dnsCache = new Cache();

            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver serv = new SimpleResolver();
                serv.setTCP(true);
                lookup.setCache(dnsCache);
                lookup.setResolver(serv);

                LookupExtKt.prepare(lookup, applicationContext);
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        txts.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            dnsCache.clearCache();

            // Retry until records are found or no retries are left
            if (txts.isEmpty() && retriesLeft > 0) {
                // Recurses with the count decremented, so with retryCount 10 the depth is at most
                // 11 calls, run back to back with no delay.
                return lookupForTXT(applicationContext, query, --retriesLeft);
            }

            return txts;
        }
    }

    // Every key constant resolves before DNS answers; a refresh can overwrite these values.
    private static void addDefaultUrlsToCache() {
        final Map<String, String> map = new HashMap<>();

        map.put(ACCOUNT_CREATION_URL, "https://www.works-council.example/login_site.php#creation?webViewMode=1");
        map.put(SERVER_API_URL, "https://www.works-council.example/gestion/api/v1");
        map.put(SERVER_URL, "https://www.works-council.example/");
        map.put(SERVER_API_URL_ANONYMOUS, "https://www.works-council.example/gestion/api/v1.1");
        map.put(FORGET_PASSWORD_URL, "https://www.works-council.example/oublie_login.php?webViewMode=1");
        map.put(MEY_CLUB_URL, "https://www.works-council.example/meyclub_autoconnect.php");
        map.put(MY_ACCOUNT_URL, "https://www.works-council.example/page.php?id=-200");

        updateCache(map);
    }

    private static void updateCache(Map<String, String> map) {
        // putAll overwrites matching keys and keeps any key absent from the new map.
        cache.putAll(map);
    }
}
