/*
 * Hosts the book reader: onCreate makes an app folder under external storage, and initUI shows one
 * WebView held in a static field, so the loaded page survives activity re-creation. The WebView
 * runs JavaScript, exposes JavaScriptInterface as "Android", keeps asset links inside and hands
 * other links to outside apps. The app folder's modification time drives a ten-day limit, after
 * which Expired.htm replaces the book. The menu drives in-page search: Find stores the text and
 * calls findAll, and the forward and backward items step through the matches.
 */
package ru.quaretia.quaretia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;

public class VolgoBook extends AppCompatActivity {
    /**
     * One WebView for the whole process, reused by every new activity instance and by Find.
     */
    public static WebView ReadBrowser;
    public static FrameLayout mWebViewPlaceholder;
    Menu menu;
    public static String findText; //глобальная переменная искомого текста

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volgo_book);
        setTitle(""); //убираем заголовок

        //создание каталога на карте


        File our_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.our_dir));

        if (!our_dir.exists()) { // Если каталог не существует,…
            our_dir.mkdirs(); // …то создаем

        }

        // initUI measures the ten-day limit from this folder's modification time.
        File app_dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        getString(R.string.our_dir) + "/" +
                        getApplicationContext().getPackageName() // каталог с именем пакета приложения
        );


        if (!app_dir.exists()) { // Если каталог не существует,…
            app_dir.mkdirs(); // …то создаем

        }

        initUI();

    }

    protected void initUI() { // Создание или пересоздание главного окна
        mWebViewPlaceholder = findViewById(R.id.webViewPlaceholder);
        // Only the first call builds the view and loads Book.htm; later calls reuse the page
        // already loaded.
        if (ReadBrowser == null) {
            ReadBrowser = new WebView(new MutableContextWrapper(this));
            ReadBrowser.setInitialScale(100);

            ReadBrowser.getSettings().setBuiltInZoomControls(true);
            // Регистрируем функции JavaScriptInterface под именем Android
            ReadBrowser.addJavascriptInterface(new JavaScriptInterface(ReadBrowser.getContext()), "Android");
            ReadBrowser.setWebViewClient(new ReadBrowserClient());
            WebSettings webSettings = ReadBrowser.getSettings();
            webSettings.setJavaScriptEnabled(true); // позволяем выполнение JavaScript-кода
            ReadBrowser.loadUrl("file:///android_asset/Book.htm");
        }
        //проверка срока действия приложения

        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        getString(R.string.our_dir) + "/" +
                        getApplicationContext().getPackageName()
        );

        File expired = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        getString(R.string.our_dir) + "/" +
                        getApplicationContext().getPackageName() + "/1"
        );

        // 864000000 ms = 10 × 24 × 3600 × 1000. If the folder was modified 11 days ago, livetime =
        // 864000000 − 950400000 = −86400000, which is below zero, so the marker folder "1" is
        // created.
        long time = 864000000; //время жизни программы 10 суток
        long livetime = time - (System.currentTimeMillis() - dir.lastModified());
        if (livetime < 0) {
            expired.mkdirs();
        }

        // Once the marker exists, the expired page is shown on every later call whatever livetime
        // is; a missing app folder has the same effect. On the first call this load replaces
        // Book.htm.
        if (dir.exists() == false || expired.exists()) {
            ReadBrowser.loadUrl("file:///android_asset/Expired.htm");

        }

        // Добавляем WebView при формировании окна, сняв его со старого окна
        if (ReadBrowser.getParent() != null) ((ViewGroup) ReadBrowser.getParent()).removeView(ReadBrowser);
        ((MutableContextWrapper) ReadBrowser.getContext()).setBaseContext(this); // WebView работает от текущего окна, а не от первого
        mWebViewPlaceholder.addView(ReadBrowser);
    }

    private static class ReadBrowserClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView never loads a URL on its own: asset pages are
            // loaded here, and anything else goes to an outside app or is dropped.
            if (isAssetUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // нет приложения для открытия адреса
                }
            }
            return true;
        }

        private boolean isAssetUrl(String url) {
            if (url == null) return false;
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            return "file".equalsIgnoreCase(uri.getScheme())
                    && path != null
                    && path.startsWith("/android_asset/")
                    && !path.contains("..");
        }
    }

    /**
     * The view is detached from the old placeholder before setContentView builds a new one, then
     * initUI finds the new placeholder, reattaches the same WebView and repeats the expiry check.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ReadBrowser != null) mWebViewPlaceholder.removeView(ReadBrowser);
        setContentView(R.layout.activity_volgo_book);
        initUI();
    }

    @Override
    public void onBackPressed() {
        Context context = getApplicationContext();
        CharSequence text = "Выход - в меню.";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (ReadBrowser != null) {
            // Saves the WebView's history into the bundle; onRestoreInstanceState reads it back
            // into the same static view.
            ReadBrowser.saveState(outState);
        } // Сохранение WebView, если оно нам нужно сохранять
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (ReadBrowser != null) {
            ReadBrowser.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mainmenu) {
        // Stored so onOptionsItemSelected can reach the items.
        this.menu = mainmenu; //в глобальную переменную для использования в onOptionSelected для быстрого доступа к пунктам меню
        getMenuInflater().inflate(R.menu.menu_volgo_book, mainmenu);
        MenuItem item_forward = mainmenu.findItem(R.id.action_forward);
        MenuItem item_find = mainmenu.findItem(R.id.action_find);
        MenuItem item_backward = mainmenu.findItem(R.id.action_backward);
        //Для возможной отключаемости пунктов меню forward/backward/find
        item_forward.setVisible(true);
        item_find.setVisible(true);
        item_backward.setVisible(true);



        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

       MenuItem item_forward = menu.findItem(R.id.action_forward);
        MenuItem item_find = menu.findItem(R.id.action_find);
        MenuItem item_backward = menu.findItem(R.id.action_backward);


        switch (item.getItemId()) {
            case R.id.action_forward:
                // Moves to the next match of the last findAll; false moves to the previous one.
                ReadBrowser.findNext(true);
                break;
            case R.id.action_backward:
                ReadBrowser.findNext(false);
                break;
            case R.id.action_find:
                Intent intent = new Intent(this, Find.class);
                startActivity(intent);
                break;
            case R.id.action_exit:
                finish();
                // Ending the process also drops the static WebView and findText, so the next
                // launch builds a fresh view and reloads the book.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.action_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
