/*
 * Holds the app config for the whole process behind one synchronized singleton. The first read
 * loads the config a previous run stored in ConfigTable. A config from the server replaces it both
 * in memory and in the table. The closed flag lives only in memory, so a closed banner shows again
 * after the process restarts.
 */
package com.evrovan.qudu.config;

import com.evrovan.qudu.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads the app config sets: the start-page ad (SplashActivity) and the headline list banner
 * (ReadNewsFragment). The config is kept in ConfigTable, so a start uses what the previous run received.
 */
public class AdManager {

    private static final String CONFIG_KEY = "app_config";

    private static final AdManager INSTANCE = new AdManager();

    private AppConfig config;
    /**
     * Set by the first read or by setConfig, whichever comes first; once it is set, the table is
     * never read again in this process.
     */
    private boolean loaded;
    private boolean closed;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public synchronized StartPageConfig getStartPageConfig() {
        AppConfig current = getConfig();
        return current == null ? null : current.getStartPageConfig();
    }

    /**
     * The list banner, or null when there is none or the user closed it in this run.
     */
    public synchronized AdItem getAd() {
        AppConfig current = getConfig();
        return closed || current == null ? null : current.getListAd();
    }

    public synchronized void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Takes a config the server sent and stores it for later starts.
     */
    public synchronized void setConfig(AppConfig config) {
        this.config = config;
        loaded = true;
        // A null config clears the one in memory but leaves the stored one, so the next process
        // start reads the stored one again.
        if (config != null && config.toJson() != null) {
            ConfigTable.save(CONFIG_KEY, config.toJson().toString());
        }
    }

    private AppConfig getConfig() {
        if (!loaded) {
            // Set before reading, so a missing or unreadable stored value is not retried on every
            // call.
            loaded = true;
            String stored = ConfigTable.load(CONFIG_KEY);
            if (stored != null) {
                try {
                    config = AppConfig.PARSER.fromJson(new JSONObject(stored));
                } catch (JSONException e) {
                    // After a parse failure, config stays null until setConfig brings one.
                    Logger.error("AdManager", "stored config unreadable: " + e);
                }
            }
        }
        return config;
    }
}
