/*
 * Shows a read-only card for one centralina, chosen by the "code" extra. onCreate loads the record
 * from Centraline, shows its logo through Picasso when a logo URL is present, and builds an HTML
 * block of address, phone, mobile, web, e-mail and anemometer entries from the non-empty fields.
 * The home button returns code and prev_view as a RESULT_OK result, and the lifecycle methods keep
 * MainActivity.active in step.
 */
package com.evvavio.pigsforecast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.db.Centraline;
import com.squareup.picasso.Picasso;

public class InfoCentralinaActivity extends AppCompatActivity {

    public String code_centralina = "";
    public String prev_view = "";
    public struct_centralina current_cen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.active = true;

        // Recupero dati dalla Intent
        Bundle extras = this.getIntent().getExtras();
        // The extras are read before super.onCreate. Both are required: code is the lookup key,
        // and prev_view is only sent back.
        this.code_centralina = extras.getString("code");
        this.prev_view = extras.getString("prev_view");

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info_centralina);

        // Recupero la centralina
        this.current_cen = new Centraline(this).getCentralinaByCode(this.code_centralina);
        this.setTitle(current_cen.nome);

        ImageView imgView = (ImageView) this.findViewById(R.id.info_logo);
        // An empty logo hides the image and sets its height to 0, so it takes no vertical space;
        // INVISIBLE alone would keep that space.
        if (!this.current_cen.logo.equals("")) {
            Picasso.with(this).load(this.current_cen.logo).into(imgView);
        } else {
            imgView.setVisibility(View.INVISIBLE);
            imgView.getLayoutParams().height = 0;
        }

        TextView nome = (TextView) this.findViewById(R.id.txt_info_nome);
        nome.setText(this.current_cen.nome);

        TextView txt_info = (TextView) this.findViewById(R.id.txt_info);
        // Each section is added only when its field is non-empty and is followed by <br><br> as a
        // separator. Every field is compared with equals(""), so none may be null.
        String informazioni = "";
        if (!this.current_cen.citta.equals("")) {
            informazioni += "Indirizzo : " + this.current_cen.citta + " ";
            // indirizzo appears only together with citta; when citta is empty the whole address
            // line is skipped.
            if (!this.current_cen.indirizzo.equals("")) {
                informazioni += this.current_cen.indirizzo;
            }
            informazioni += "<br><br>";
        }
        if (!this.current_cen.telefono.equals("")) {
            // tel: and mailto: links open the tapped number or address in a matching app, while
            // web and anemometer URLs are linked as given.
            informazioni += "Telefono : <a href=\"tel:" + this.current_cen.telefono + "\">" + this.current_cen.telefono + "</a><br><br>";
        }
        if (!this.current_cen.cellulare.equals("")) {
            informazioni += "Cellulare : <a href=\"tel:" + this.current_cen.cellulare + "\">" + this.current_cen.cellulare + "</a><br><br>";
        }
        if (!this.current_cen.url_web.equals("")) {
            informazioni += "Sito Web : <a href=\"" + this.current_cen.url_web + "\">" + this.current_cen.url_web + "</a><br><br>";
        }
        if (!this.current_cen.email.equals("")) {
            informazioni += "E-Mail : <a href=\"mailto:" + this.current_cen.email + "\">" + this.current_cen.email + "</a><br><br>";
        }
        if (!this.current_cen.url_centralina.equals("")) {
            informazioni += "Anemometro : <a href=\"" + this.current_cen.url_centralina + "\">" + this.current_cen.url_centralina + "</a>";
        }
        // Html.fromHtml turns the anchors into link spans, and LinkMovementMethod is what makes
        // the text view react to taps on them.
        txt_info.setText(Html.fromHtml(informazioni));
        txt_info.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Unlike the notification screen, nothing is saved here; the result only carries code
            // and prev_view back.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("prev_view", this.prev_view);
            returnIntent.putExtra("code", this.code_centralina);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared when the screen leaves the foreground and set again by onStart and onResume.
        MainActivity.active = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        MainActivity.active = true;
        super.onResume();
    }

    @Override
    public void onStart() {
        MainActivity.active = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
