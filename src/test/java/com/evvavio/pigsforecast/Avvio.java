package com.evvavio.pigsforecast;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (README): the stub server with stubs/dati.json, then MainActivity under
 * Robolectric showing every station; prints the list's rows and writes target/schermata.png.
 * Left out of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        try (ServerStub server = new ServerStub(new File("stubs/dati.json"))) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            shadowOf(main).clickMenuItem(R.id.navigation_tutte);
            ListView lista = main.findViewById(R.id.lista_centraline);
            ServerStub.finche(() -> lista.getAdapter().getCount() > 0);

            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                View riga = lista.getAdapter().getView(i, null, lista);
                TextView regione = riga.findViewById(R.id.regione);
                if (regione != null) {
                    System.out.println("== " + regione.getText());
                } else {
                    System.out.println(testo(riga, R.id.nome_centralina) + " | " + testo(riga, R.id.nodi) + " kn "
                            + testo(riga, R.id.direzione) + " | " + testo(riga, R.id.data));
                }
            }

            View schermo = main.getWindow().getDecorView();
            Bitmap immagine = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
            schermo.draw(new Canvas(immagine));
            try (FileOutputStream png = new FileOutputStream("target/schermata.png")) {
                immagine.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("schermata: target/schermata.png");
            controller.pause().stop().destroy();
        }
    }

    private static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }
}
