package com.drareza.ebdic;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Xml;
import android.view.View;

import com.drareza.webserver.IWebHttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * What Android does around the widget in these tests: the sample dictionary and a notebook
 * (word.db) in the dictionary folder, the home screen binding a widget, the service running, and
 * service starts handed to the service the manifest names.
 */
public class WidgetHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    public ServiceController<IWebHttpServer> controller;
    public IWebHttpServer service;
    /** Every start of the service, in order. */
    public final List<Intent> started = new ArrayList<Intent>();
    private int delivered;
    private int nextId = 100;

    /** The sample book in the dictionary folder, and a notebook (word.db) holding the given words. */
    public WidgetHost(String... words) throws Exception {
        SampleBook.lay();
        for (String w : words)
            note("word.db", w, "");
        delivered = shadowOf(app).getBroadcastIntents().size();
    }

    /** Adds a word to a notebook as the app's notebook does: a hit-list label pointing into the book. */
    public void note(String dbName, String word, String extra) {
        DbAdapter db = new DbAdapter(app);
        db.open(dbName);
        db.create("<font color=#f77400> Sample English Dictionary </font> " + word + "<ref 1:0:0>", 1, 0,
                "Sample English Dictionary", word, extra, true);
        db.close();
    }

    /**
     * The home screen binds a new widget of the provider the manifest names, sized by its
     * appwidget-provider xml.
     */
    public int bind() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, EBDicAppWidget.class);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG)
            ;
        TypedArray a = app.obtainStyledAttributes(Xml.asAttributeSet(xml), new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        info.minWidth = a.getDimensionPixelSize(0, 0);
        info.minHeight = a.getDimensionPixelSize(1, 0);
        a.recycle();
        widgets.addInstalledProvider(info);
        int id = nextId++;
        widgets.bindAppWidgetId(id, info.provider);
        return id;
    }

    /** {@link #bind()}, then the APPWIDGET_UPDATE the home screen sends a new widget. */
    public int addWidget() throws Exception {
        int id = bind();
        ComponentName provider = new ComponentName(app, EBDicAppWidget.class);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        app.sendBroadcast(update);
        run();
        return id;
    }

    /** Starts the service as a start intent would, and lists it among the running services. */
    public IWebHttpServer startService(Intent first) {
        controller = Robolectric.buildService(IWebHttpServer.class, first).create();
        service = controller.get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, IWebHttpServer.class);
        List<ActivityManager.RunningServiceInfo> list = Collections.singletonList(running);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
        return service;
    }

    /** Stops the service (its capture window and widget state are static), and leaves pro off. */
    public void stop() {
        if (controller != null)
            controller.destroy();
        controller = null;
        EBDic.PROFESSION_VERSION = false;
    }

    /**
     * Runs what is pending: main-looper tasks (they hand broadcasts to the receivers Robolectric
     * registers from the manifest), broadcasts those miss and starts of the service, until nothing
     * is left.
     */
    public void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            if (delivered < sent.size()) {
                deliver(sent.get(delivered++));
                continue;
            }
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            started.add(next);
            if (next.getComponent() != null && next.getComponent().getClassName().equals(IWebHttpServer.class.getName())) {
                if (service == null)
                    startService(next);
                controller.withIntent(next).startCommand(0, 0);
            }
        }
        throw new AssertionError("the widget and the service keep sending to each other");
    }

    /**
     * Robolectric registers the manifest's receivers with their actions only; a broadcast with
     * data the manifest's filter takes (PACKAGE_ADDED's package: URI) goes to its receiver here.
     */
    private void deliver(Intent intent) {
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            boolean reached = false;
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
                reached |= w.broadcastReceiver.getClass().getName().equals(ri.activityInfo.name)
                        && w.intentFilter.match(app.getContentResolver(), intent, false, "") >= 0;
            if (reached)
                continue;
            try {
                BroadcastReceiver r = (BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance();
                r.onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap on a view of the widget: sends what its PendingIntent names. */
    public void tap(int widgetId, int viewId) throws Exception {
        View v = widgets.getViewFor(widgetId).findViewById(viewId);
        if (!v.performClick())
            throw new AssertionError("nothing happens on a tap of " + app.getResources().getResourceEntryName(viewId));
        run();
    }

    /**
     * The word on the widget's card. The card is drawn into a bitmap, so this reads the entry the
     * service last sent the widget to draw, and takes the text the widget puts on the card.
     */
    public String card(int widgetId) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent u = sent.get(i);
            if (!EBDicAppWidget.EBDIC_WIDGET_CMD.equals(u.getAction()) || !"update".equals(u.getStringExtra("cmd")))
                continue;
            int[] ids = u.getIntArrayExtra("widget_ids");
            for (int k = 0; k < ids.length; k++)
                if (ids[k] == widgetId)
                    return EBDicAppWidget.adjustDictionaryTitle(app, u.getStringArrayExtra("msgs")[k])[1]
                            .replaceAll("<[^>]*>", "").trim();
        }
        return null;
    }

    public View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }
}
