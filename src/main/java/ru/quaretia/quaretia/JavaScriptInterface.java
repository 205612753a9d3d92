/*
 * A bridge registered on the reader WebView under the name "Android", so page JavaScript can open
 * an address in an outside app or open AboutActivity.
 */
package ru.quaretia.quaretia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context mContext;

    /** Создание экземпляра класса */
    JavaScriptInterface(Context c) {
        // In VolgoBook this is the WebView's MutableContextWrapper, so startActivity runs from
        // whichever activity currently hosts the view.
        mContext = c;
    }

    @JavascriptInterface
    public void OpenGooglePlay(String StrFromJS) {
        // Из JavaScript приходит адрес, который открывается внешним приложением
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(StrFromJS));
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // нет приложения для открытия адреса
        }
    }
    @JavascriptInterface
    public void showAbout(String StrFromJS) {
        // The string from JavaScript is ignored; only the screen is opened.
        Intent intent = new Intent(mContext, AboutActivity.class);
        mContext.startActivity(intent);
    }
}
