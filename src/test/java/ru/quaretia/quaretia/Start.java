/*
 * Launches the app under Robolectric the way a launcher would, then prints what came up. The
 * launch intent comes from the package manager. Its component class is loaded by name and run
 * through the full lifecycle. The screen title, the page in the shared VolgoBook.ReadBrowser and
 * every menu title are then printed.
 */
package ru.quaretia.quaretia;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Запуск приложения в Robolectric, как это делает лаунчер: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.quaretia.quaretia");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Экран: " + activity.getClass().getSimpleName()
                + ", заголовок: \"" + activity.getTitle() + "\"");
        System.out.println("Страница: " + VolgoBook.ReadBrowser.getUrl());
        // The cast assumes the launcher activity is VolgoBook, and any other launcher class throws
        // ClassCastException here.
        Menu menu = ((VolgoBook) activity).menu;
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Меню: " + menu.getItem(i).getTitle());
        }
    }
}
