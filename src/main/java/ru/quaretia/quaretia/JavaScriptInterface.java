package ru.quaretia.quaretia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context mContext;

    /** Создание экземпляра класса */
    JavaScriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void OpenGooglePlay(String StrFromJS) {
        // Из JavaScript приходит адрес, который открывается внешним приложением
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(StrFromJS));
        mContext.startActivity(intent);
    }
    @JavascriptInterface
    public void showAbout(String StrFromJS) {
        Intent intent = new Intent(mContext, AboutActivity.class);
        mContext.startActivity(intent);
    }
}
