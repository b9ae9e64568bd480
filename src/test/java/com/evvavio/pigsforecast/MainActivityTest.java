/*
 * Drives MainActivity's station list through its bottom menu, using the list the base class's stub
 * data produces. Rows are read in two ways: through SincroniaTest.righe for the item order, and by
 * building row views straight from the adapter for their widgets. The tests cover zone headers,
 * adding and removing favourites, reordering in sort mode, opening the detail screen from a tap or
 * from the extras an alert carries, and the info and rules screens opened from the menu.
 */
package com.evvavio.pigsforecast;

import static com.evvavio.pigsforecast.SincroniaTest.righe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.db.Centraline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The station list of MainActivity, its menu and its start from an alert. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Banco {

    private ListView lista() {
        return main.findViewById(R.id.lista_centraline);
    }

    /**
     * Passing a null convertView makes the adapter build a new view from the current data, the way
     * a row is redrawn after a scroll, so any state the row shows must come from the data and not
     * from an old view.
     */
    private View riga(int posizione) {
        return lista().getAdapter().getView(posizione, null, lista());
    }

    @Test
    public void mostraLaListaConLeIntestazioniDiZona() {
        shadowOf(main).clickMenuItem(R.id.navigation_tutte);
        // Header items appear as "== nation : region" ahead of their stations, and the Istria
        // header splits Beta from the Italian stations.
        assertEquals("[== Italia : Romagna, Alfa, Delta, == Croazia : Istria, Beta]", righe(main).toString());
        assertEquals("Italia : Romagna", ((TextView) riga(0).findViewById(R.id.regione)).getText().toString());
        // Row 1 is Alfa and shows its speed. Row 4 is Beta, whose reading the map test treats as 4
        // hours old, and it shows OFF instead.
        assertEquals("12.5", ((TextView) riga(1).findViewById(R.id.nodi)).getText().toString());
        assertEquals("OFF", ((TextView) riga(4).findViewById(R.id.nodi)).getText().toString());
    }

    @Test
    public void unaStellaAggiungeETogliePreferiti() {
        shadowOf(main).clickMenuItem(R.id.navigation_tutte);
        // Row 1 is Alfa (AA01), so its star must store AA01 as a favourite.
        riga(1).findViewById(R.id.preferito).performClick();
        assertTrue(new Centraline(main).isPreferito("AA01"));
        // A newly built row for Alfa must now show the check, which proves the star state is read
        // from the database.
        assertEquals("the row redrawn after a scroll", View.VISIBLE, riga(1).findViewById(R.id.preferito_check).getVisibility());

        shadowOf(main).clickMenuItem(R.id.navigation_preferiti);
        assertEquals("[Alfa]", righe(main).toString());
        View alfa = riga(0);
        assertEquals(View.VISIBLE, alfa.findViewById(R.id.preferito_check).getVisibility());
        // In the favourites view, tapping the check removes the favourite and reloads the list,
        // which leaves it empty.
        alfa.findViewById(R.id.preferito_check).performClick();
        assertFalse(new Centraline(main).isPreferito("AA01"));
        assertEquals("the favourites view reloads", 0, lista().getAdapter().getCount());
    }

    @Test
    public void ordinaPreferiti() {
        // Favourites are written straight into the database, so the sort view opens with three
        // rows in their stored order.
        for (String code : new String[]{"AA01", "BB02", "DD04"})
            new Centraline(main).setPreferito(code);
        shadowOf(main).clickMenuItem(R.id.navigation_ordina);
        assertEquals("[Alfa, Beta, Delta]", righe(main).toString());
        // Row 2 is Delta. In sort mode it shows the move arrow and hides the favourite check and
        // the alarm icon.
        View riga = riga(2);
        assertEquals(View.VISIBLE, riga.findViewById(R.id.move).getVisibility());
        assertEquals(View.GONE, riga.findViewById(R.id.preferito_check).getVisibility());
        assertEquals(View.GONE, riga.findViewById(R.id.allarme).getVisibility());
        // laid out at the screen's width: the name keeps one line beside the arrow, the speed right of it
        riga.measure(View.MeasureSpec.makeMeasureSpec(lista().getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        riga.layout(0, 0, riga.getMeasuredWidth(), riga.getMeasuredHeight());
        TextView nome = riga.findViewById(R.id.nome_centralina);
        assertTrue(nome.getWidth() > 0);
        assertEquals(1, nome.getLineCount());
        // The speed view must start at or after the name's right edge, so the two do not overlap.
        assertTrue(riga.findViewById(R.id.nodi).getLeft() >= nome.getRight());

        // Tapping Delta at position 2 moves it up one place: [Alfa, Beta, Delta] becomes [Alfa,
        // Delta, Beta], both on screen and in the stored favourites order.
        lista().performItemClick(riga, 2, 0);
        assertEquals("[Alfa, Delta, Beta]", righe(main).toString());
        List<String> ordine = new ArrayList<>();
        for (struct_centralina c : new Centraline(main).getCentralinePref())
            ordine.add(c.nome);
        assertEquals("[Alfa, Delta, Beta]", ordine.toString());
    }

    @Test
    public void unToccoApreIlDettaglio() {
        new Centraline(main).setPreferito("BB02");
        // riaggiorna reloads the list so BB02, the only favourite, is at position 0 before it is
        // tapped.
        main.riaggiorna();
        lista().performItemClick(riga(0), 0, 0);
        Intent dettaglio = shadowOf(main).getNextStartedActivity();
        assertEquals(DettaglioCentralinaActivity.class.getName(), dettaglio.getComponent().getClassName());
        assertEquals("BB02", dettaglio.getStringExtra("code"));
        // prev_view "0" is passed on, so the detail screen knows which list view it was opened
        // from.
        assertEquals("0", dettaglio.getStringExtra("prev_view"));
    }

    @Test
    public void lAvvisoApreIlDettaglioDellaCentralina() {
        // These are the extras an alert's intent carries. open_dett "1" makes MainActivity start
        // the detail screen during its own setup, with no tap.
        Intent avviso = new Intent(main, MainActivity.class).putExtra("code", "AA01").putExtra("prev_view", "0").putExtra("open_dett", "1");
        ActivityController<MainActivity> altra = Robolectric.buildActivity(MainActivity.class, avviso).setup();
        Intent dettaglio = shadowOf(altra.get()).getNextStartedActivity();
        assertEquals(DettaglioCentralinaActivity.class.getName(), dettaglio.getComponent().getClassName());
        assertEquals("AA01", dettaglio.getStringExtra("code"));
        // The second activity is closed so it does not outlive the test next to the base class's
        // main.
        altra.pause().stop().destroy();
    }

    @Test
    public void infoERegoleDalMenu() {
        shadowOf(main).clickMenuItem(R.id.navigation_info);
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TextView txt5 = info.get().findViewById(R.id.txt5);
        assertTrue(txt5.getText().toString().startsWith("Pig's Forecast"));
        assertTrue(txt5.getMovementMethod() instanceof LinkMovementMethod);
        // The text holds URL spans and uses LinkMovementMethod, which together make its links
        // tappable.
        assertTrue(((Spanned) txt5.getText()).getSpans(0, txt5.length(), URLSpan.class).length > 0);

        shadowOf(main).clickMenuItem(R.id.navigation_regole);
        ActivityController<RegoleActivity> regole = Robolectric.buildActivity(RegoleActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ViewGroup contenuto = regole.get().findViewById(android.R.id.content);
        // The rules text is the first child of the first child of the content view, so this lookup
        // relies on that layout nesting.
        TextView testo = (TextView) ((ViewGroup) contenuto.getChildAt(0)).getChildAt(0);
        assertTrue(testo.getText().toString().startsWith("Regole d'uso"));
    }
}
