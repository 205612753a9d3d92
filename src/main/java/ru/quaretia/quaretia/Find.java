/*
 * A small search screen: Find stores the trimmed text in VolgoBook.findText and highlights all
 * matches in the shared VolgoBook.ReadBrowser, then closes, while Cansel closes without searching.
 */
package ru.quaretia.quaretia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Find extends Activity {

    EditText input;
    Button btnRefresh;
    Context appContext;
    private Context myContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_dialog);
        setTitle("Найти");
        input = this.findViewById(R.id.findText);

    }

    public void Cansel(View v){
        finish();
    }


    public void Find(View v){
        VolgoBook.findText = input.getText().toString().trim();

            // ReadBrowser is the static WebView built in VolgoBook.initUI; the menu's forward and
            // backward items then step through these matches.
            VolgoBook.ReadBrowser.findAll(VolgoBook.findText);

        finish();
    }

}
