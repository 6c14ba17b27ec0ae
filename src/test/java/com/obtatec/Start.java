/*
 * The start: runs the app under Robolectric, its host here, on a phone set up from the data files
 * in stubs/. It places one widget, opens the contacts screen from the widget's settings button on
 * Wi-Fi and prints the screen's rows; then, as a user would, ticks the first two rows, chooses
 * Done, taps the widget's refresh button and prints the widget's rows.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.obtatec;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obtatec.list.WeiboContactsListActivity;
import com.obtatec.weibowidget.R;
import com.obtatec.weibowidget.WeiboInfoRemoteViewService;
import com.obtatec.weibowidget.WeiboWidgetEventActivity;
import com.obtatec.weibowidget.WeiboWidgetProviderMulti;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weiboapi.WeiboApiServer;

/**
 * The test drives the app through PhoneHost. reset comes first, then the server, contacts,
 * account, weibo client and network are set up before the widget or screen exists. Each hand-off
 * is an intent that the shadows record but do not act on: a click starts an activity, which the
 * test takes with getNextStartedActivity and builds itself, and Done starts the save service,
 * which runStartedServices runs. Loading happens on worker threads, so waitUntil comes before each
 * read of the views.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Static fields survive from earlier tests in the same JVM, so they are cleared before
        // anything else is set up.
        PhoneHost.reset();
        // Port 0 lets the server pick a free port, and the preference is pointed at it.
        WeiboApiServer server = PhoneHost.startWeiboServer(PhoneHost.USERS_FILE);
        PhoneHost.addContacts(PhoneHost.CONTACTS_FILE);
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        PhoneHost.installWeiboClient();
        PhoneHost.connect(ConnectivityManager.TYPE_WIFI);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(PhoneHost.app()));
        int widgetId = widgets.createWidget(WeiboWidgetProviderMulti.class, R.layout.gn_weibo_widget_multi);
        printWidget(widgetId);

        // Clicking the settings button only records the started intent; it is picked up on the
        // next line and used to build the screen.
        widgets.getViewFor(widgetId).findViewById(R.id.gn_weibo_widget_multi_setting).performClick();
        Intent settings = shadowOf(PhoneHost.app()).getNextStartedActivity();
        ActivityController<WeiboContactsListActivity> screen =
                Robolectric.buildActivity(WeiboContactsListActivity.class, settings).setup();
        final ListView list = screen.get().findViewById(R.id.weibo_contacts_list);
        final TextView empty = screen.get().findViewById(R.id.weibo_contacts_list_list_empty);
        // Either outcome ends the wait: rows in the list, or text in the empty view.
        PhoneHost.waitUntil(() -> list.getCount() > 0 || empty.getText().length() > 0);
        printList(list, empty);

        System.out.println("Tapping the first two rows, then Done");
        // The i < list.getCount() check covers a list with fewer than two rows. Each row view is
        // made fresh by getView and passed to performItemClick with position i and id 0.
        for (int i = 0; i < 2 && i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            list.performItemClick(row, i, 0);
        }
        printList(list, empty);
        // Done starts the save service, which is not run on its own here. runStartedServices
        // handles it and then idles the main looper, so the posted callback is delivered before
        // isFinishing is read.
        shadowOf(screen.get()).clickMenuItem(R.id.gn_associate_done);
        PhoneHost.runStartedServices();
        System.out.println("Screen closed: " + screen.get().isFinishing());

        System.out.println("Tapping the widget's refresh button");
        widgets.getViewFor(widgetId).findViewById(R.id.gn_weibo_widget_multi_refresh).performClick();
        Intent refresh = shadowOf(PhoneHost.app()).getNextStartedActivity();
        Robolectric.buildActivity(WeiboWidgetEventActivity.class, refresh).setup();
        // The wait ends once the refresh button in the widget's current view is visible.
        PhoneHost.waitUntil(() -> widgets.getViewFor(widgetId)
                .findViewById(R.id.gn_weibo_widget_multi_refresh).getVisibility() == View.VISIBLE);
        printWidget(widgetId);
        server.stop();
    }

    private static void printList(ListView list, TextView empty) {
        System.out.println("Contacts screen:");
        if (list.getCount() == 0) {
            System.out.println("  (empty) " + empty.getText());
        }
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row shows x when its checkbox is checked; rows are rebuilt through getView, so
            // they follow the adapter's state.
            System.out.printf("  [%s] %-12s weibo: %s%n",
                    ((CheckBox) row.findViewById(R.id.gn_select_chechbox)).isChecked()
                            ? "x" : " ",
                    ((TextView) row.findViewById(R.id.gn_contact_item_name)).getText(),
                    ((TextView) row.findViewById(R.id.gn_weibo_item_name)).getText());
        }
    }

    private static void printWidget(int widgetId) {
        Intent intent = new Intent(PhoneHost.app(), WeiboInfoRemoteViewService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory is taken directly from the service for this widget id, standing in for the
        // widget host.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .setupService(WeiboInfoRemoteViewService.class).onGetViewFactory(intent);
        // onDataSetChanged loads the rows, as a host would call it before getCount and getViewAt.
        factory.onDataSetChanged();
        System.out.println("Widget:");
        if (factory.getCount() == 0) {
            System.out.println("  (empty) " + PhoneHost.app().getString(R.string.gn_please_add_contact_to_widget));
        }
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews rv = factory.getViewAt(i);
            // Each RemoteViews is inflated against a throwaway FrameLayout parent so that its text
            // views can be read.
            View row = rv.apply(PhoneHost.app(), new FrameLayout(PhoneHost.app()));
            System.out.printf("  %-12s %-14s %s%n",
                    ((TextView) row.findViewById(R.id.gn_multi_contact_name)).getText(),
                    ((TextView) row.findViewById(R.id.gn_multi_weibo_update_time)).getText(),
                    ((TextView) row.findViewById(R.id.gn_multi_weibo_info)).getText());
        }
    }
}
