/*
 * For a video article, fetches the article page once in the background, takes the first iframe
 * block and reads its data-src attribute. The result is cached for other threads to poll through
 * hasIframeSrc and getIframeSrc. An AtomicBoolean keeps two fetches from running at once. A failed
 * fetch can be retried by calling loadIframeSrc again; after a success, no further fetch starts.
 */
package com.evrovan.qudu.read;

import com.evrovan.qudu.read.model.NewsEntity;
import com.taltevel.common.async.BackgroundExecutor;
import com.taltevel.common.util.FileUtils;
import com.taltevel.common.util.RegexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class IframeSrcFetcher {
    private NewsEntity article;
    /**
     * Volatile so that the value written by the background task is visible to threads that poll
     * it.
     */
    private volatile String iframeSrc;
    private AtomicBoolean fetching = new AtomicBoolean(false);

    public IframeSrcFetcher(NewsEntity article) {
        this.article = article;
    }

    public boolean hasIframeSrc() {
        return iframeSrc != null;
    }

    public String getIframeSrc() {
        return iframeSrc;
    }

    public void loadIframeSrc() {
        if (!hasIframeSrc()) {
            fetchIframeSrcAsync();
        }
    }

    private void fetchIframeSrcAsync() {
        if (!article.isVideo()) {
            return;
        }
        if (iframeSrc != null) {
            return;
        }
        // getAndSet claims the fetch; a call made while one is running returns here.
        if (fetching.getAndSet(true)) {
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                iframeSrc = extractIframeSrc(article.getLink());
                // The flag is cleared only when extraction failed, which allows a retry. After a
                // success it stays set, and the non-null src already blocks new fetches.
                fetching.set(iframeSrc != null);
            }
        });
    }

    private static String extractIframeSrc(String link) {
        String iframeSrc = null;
        try {
            URL url = new URL(link);
            String html = fetchHtml(url);
            if (html != null) {
                // The non-greedy group covers everything from just after "<iframe" to the first
                // "</iframe>"; data-src is then captured up to the next double quote.
                String iframe = RegexUtils.findFirstGroup(html, "<iframe(.+?)</iframe>");
                if (iframe != null && !iframe.equals("")) {
                    iframeSrc = RegexUtils.findFirstGroup(iframe, "data-src=\"(.+?)\"");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iframeSrc;
    }

    private static String fetchHtml(URL url) {
        HttpURLConnection urlConnection = null;
        String html = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");//GET|POST
            urlConnection.setConnectTimeout(10000);
            InputStream inputStream = urlConnection.getInputStream();
            byte[] bytes = FileUtils.readStreamToBytes(inputStream);
            // The bytes are decoded with the platform default charset.
            html = new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Returns null on an IO error, which extractIframeSrc treats as no src found.
        return html;
    }
}
