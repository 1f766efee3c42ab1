package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import com.google.android.gms.internal.measurement.AppLocalesStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.camera.CameraHelper;
import collection.ElementIterator;
import collection.WeakReferenceList;
import delegate.AppCompatLocaleDelegate;
import delegate.ContextHolderImpl;
import delegate.LocaleManagerApi;
import locale.LocaleListHolder;
import locale.LocaleListWrapper;
import locale.SdkLocaleSupport;

/**
 * Runs one step picked by mode: 0 hands off to a worker thread, 1 processes a task, any other
 * value syncs application locales.
 */
public final class LocaleInitTask implements Runnable {
    public final int mode;
    public final Context context;

    public LocaleInitTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Core size 0 with keep-alive 0: a single worker runs the queued task and then
                // exits, so no thread lingers.
                ThreadPoolExecutor mainExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                // Run the next step on a worker thread.
                mainExecutor.execute(new LocaleInitTask(context, 1));
                break;

            case 1:
                tasks.TaskParams task = new tasks.TaskParams(1);
                CameraHelper helper = SocketPacket.defaultHelper;
                SocketPacket.process(context, task, helper, false);
                break;

            default:
                // The "locale" system service exists only from API 33; older releases just set the
                // flag below.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Runs once, until the metadata holder component is enabled below.
                    Context context = this.context;
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is COMPONENT_ENABLED_STATE_ENABLED; any other state, including the
                    // default, means the sync has not run yet.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        LocaleListHolder locales = LocaleListHolder.EMPTY;
                        if (SdkLocaleSupport.isSupported()) {
                            WeakReferenceList weakReferenceList = AppCompatLocaleDelegate.activeDelegates;
                            ElementIterator iterator = new ElementIterator(weakReferenceList);
                            // Ask the locale service through the first live delegate that has a context.
                            while (iterator.hasNext()) {
                                AppCompatLocaleDelegate appCompat = (AppCompatLocaleDelegate) ((WeakReference) iterator.next()).get();
                                if (appCompat != null) {
                                    ContextHolderImpl contextDel = (ContextHolderImpl) appCompat;
                                    Context delegateContext = contextDel.context;
                                    if (delegateContext != null) {
                                        Object systemService = delegateContext.getSystemService(Context.LOCALE_SERVICE);
                                        if (systemService != null) {
                                            LocaleList systemDefault = LocaleManagerApi.getApplicationLocales(systemService);
                                            locales = new LocaleListHolder(new LocaleListWrapper(systemDefault));
                                        }
                                        // Stops at the first delegate with a context even if it
                                        // has no locale service; locales then stays EMPTY.
                                        break;
                                    }
                                }
                            }
                        } else {
                            LocaleListHolder storedAppLocales = AppCompatLocaleDelegate.storedAppLocales;
                            if (storedAppLocales == null) {
                                // Falls back to EMPTY so the isEmpty check below never sees null.
                                storedAppLocales = LocaleListHolder.EMPTY;
                            }
                            locales = storedAppLocales;
                        }

                        if (locales.wrapper.localeList.isEmpty()) {
                            // No application locales are set: apply the stored ones through the locale service.
                            String serviceLocales = AppLocalesStore.readLocales(context);
                            Object systemService = context.getSystemService(Context.LOCALE_SERVICE);
                            if (systemService != null) {
                                LocaleManagerApi.setApplicationLocales(systemService, delegate.LanguageTagHelper.forLanguageTags(serviceLocales));
                            }
                        }

                        // Enable the component so this sync is not repeated.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }

                // Set on every run of this branch, including API levels below 33 and when the
                // component was already enabled.
                AppCompatLocaleDelegate.localesSynced = true;
        }
    }
}
