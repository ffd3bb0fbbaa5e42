/*
 * Application subclass that sets up shared libraries, version info, HTTP monitoring and a bound
 * background service, but only in the main process. It publishes itself through a static
 * getInstance(), which AppPrefs and DeviceIdentity depend on. It also keeps a list of live
 * activities so exitApp() can finish them all, clear reading channels, release statistics and
 * unbind the service. Each reported HTTP outcome becomes a map of url, success flag, status and
 * duration, sent both to EventTracker and, encoded, to StatReporter.
 */
package com.evrovan.qudu.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.evrovan.qudu.base.BaseInitializer;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.StatReporter;
import com.evrovan.qudu.base.net.NetworkChecker;
import com.evrovan.qudu.offline.ReadHttpService;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.EncodeUtils;
import com.evrovan.qudu.utils.JsonUtils;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.qudu.utils.ProcessUtils;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.net.http.HttpClientConfig;
import com.taltevel.common.net.http.handler.HttpMonitor;
import com.taltevel.common.util.ScreenUtils;
import com.taltevel.common.util.StorageUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App Application class.
 */
public class QuduApplication extends Application {

    /**
     * Stays null in non-main processes and until initComponents sets it.
     */
    private static QuduApplication instance = null;

    /**
     * Filled from the package info at startup; they keep "" and 0 if the lookup fails.
     */
    public static String versionName = "";
    public static int versionCode = 0;
    /**
     * Activities registered through addActivity; it stays null in processes where initComponents
     * never ran, which the null checks below tolerate.
     */
    private List<Activity> activities;

    public static QuduApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initOnMainProcess();
    }

    private void initOnMainProcess() {
        // A process name equal to the package name marks the main process; other processes, and a
        // failed name lookup, skip all initialization.
        String process = ProcessUtils.getProcessName(this, Process.myPid());
        if (process != null) {
            if (process.equals(getApplicationContext().getPackageName())) {
                initComponents();
            }
        }
    }

    private void initComponents() {
        // This runs before instance is assigned, so getInstance() still returns null while it
        // runs.
        AppStartManager.getInstance().onAppCreate();

        // Assigned before the library setup, because initLibraries passes instance to ImageLoader,
        // ScreenUtils and BaseInitializer.
        instance = this;

        initApiCompat();

        initLibraries();

        initVersionInfo();

        initHttpStats();

        // The handler is created on the main thread, so the EncodeUtils setup runs there 3000 ms
        // after start rather than during onCreate.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                EncodeUtils.init(instance);
                EncodeUtils.prepare();
            }
        }, 3000L);

        Intent intent = new Intent(this, ReadHttpService.class);
        // BIND_AUTO_CREATE starts ReadHttpService if needed and keeps it alive while this binding
        // exists; exitApp() removes the binding.
        boolean b = bindService(intent, httpServiceConnection, Context.BIND_AUTO_CREATE);
        Logger.debug("application bindService result : " + b);
    }

    private void initHttpStats() {
        HttpClientConfig.setNetworkChecker(new NetworkChecker());

        // Every listener the factory creates reports success and failure the same way, through
        // report().
        HttpMonitor.setListenerFactory(
                new HttpMonitor.ListenerFactory() {
                    @Override
                    public HttpMonitor.Listener create() {
                        return new HttpMonitor.Listener() {
                            @Override
                            public void onSuccess(URI url, long duration) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("url", buildUrl(url));
                                map.put("http_success_flag", "1");
                                map.put("duration", duration + "");

                                report(map, duration);
                            }

                            @Override
                            public void onFailure(URI url, long duration, int httpStatusCode, Throwable throwable) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("url", buildUrl(url));
                                map.put("http_success_flag", "0");
                                map.put("http_code", httpStatusCode + "");
                                map.put("http_throwable_type", throwable != null ? throwable.getClass().getName() : "");
                                map.put("http_throwable_msg", throwable != null ? throwable.getMessage() : "");
                                map.put("duration", duration + "");

                                report(map, duration);
                            }

                            private void report(HashMap<String, String> map, long duration) {
                                // The same map goes to two places: EventTracker with the duration,
                                // and StatReporter as JSON encoded by EncodeUtils.
                                EventTracker.onEventDuration("app_interface_info", map, duration);

                                String data = EncodeUtils.encode("1", JsonUtils.toJson(map).toString());
                                StatReporter.report(QuduApplication.getInstance(), "0", data);
                            }

                            /**
                             * @param uri the requested uri
                             * @return host + path, followed by "?" and the query if the uri has one
                             */
                            private String buildUrl(URI uri) {
                                // Scheme, port, user info and fragment are left out of the
                                // reported url.
                                String tmp = uri.getHost() + uri.getPath();
                                if (TextUtils.isEmpty(uri.getQuery())) {
                                    return tmp;
                                } else {
                                    return tmp + "?" + uri.getQuery();
                                }
                            }
                        };
                    }
                }
        );
    }

    private void initLibraries() {
        // The activity list is created here, so add and remove calls made before main-process
        // initialization are ignored.
        activities = new ArrayList<Activity>();
        StorageUtils.setRootDirName("qudu");
        ImageLoader.init(instance, CacheDirUtils.getCacheDirPath());
        ScreenUtils.initMetrics(instance);

        BaseInitializer.getInstance().init(instance);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void initApiCompat() {
    }

    /**
     * 添加activity到activities
     */
    public void addActivity(Activity activity) {
        if (activities != null && activity != null) {
            activities.add(activity);
        }
    }

    /**
     * 从activities删除activity
     */
    public void removeActivity(Activity activity) {
        if (activities != null && activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * 销毁所有activity
     */
    public void exitApp() {
        if (activities != null) {
            // finish() returns before the activity is destroyed, so removeActivity calls made
            // during destruction cannot change the list inside this loop; clear() then empties it.
            for (int i = 0; i < activities.size(); i++) {
                activities.get(i).finish();
            }

            activities.clear();
        }

        ReadChannelManager.getInstance().clearAll();

        StatReporter.release(this);

        // Unbinding a connection that is not bound throws, e.g. on a second exitApp(); the
        // exception is only logged.
        try {
            unbindService(httpServiceConnection);
            Logger.debug("application unbindService successed");
        } catch (Exception e) {
            Logger.warn("application unbindService ex : " + e);
        }
    }

    private void initVersionInfo() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            Logger.debug("VendorApplication -> initVersionInfo -> " + "VERSION_NAME : " + versionName);
            Logger.debug("VendorApplication -> initVersionInfo -> " + "VERSION_CODE : " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }


    /**
     * Both callbacks only log; the binder is not kept.
     */
    private ServiceConnection httpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("devuser", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("devuser", "onServiceConnected");
        }
    };
}
