/*
 * Checks how myApi reads data from a stub server started with inline JSON written with ' for ". It
 * does not extend the base class; it owns its server in try-with-resources, whose close clears the
 * API address setting. One test checks the defaults used for null, wrong-typed, non-object and
 * malformed values. The other checks that a request which cannot connect gives empty lists instead
 * of failing.
 */
package com.evvavio.pigsforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvavio.pigsforecast.api.myApi;
import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.api.struct_previsione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The rules myApi rests on, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyApiTest {

    @Test
    public void nullVuotoRigaNonOggettoEDataMalformata() throws Exception {
        // The data holds a null city, a string where ordine is read, a bare 7 in place of a
        // station object, and a forecast with a null direction and a date that has no time.
        try (ServerStub server = new ServerStub("{'centraline':[{'code':'AA01','citta':null,'ordine':'x','data_modifica':3},7],"
                + "'previsioni':[{'code':'AA01','velocita':3,'direzione':null,'data':'2020-01-01'}]}")) {
            List<struct_centralina> centraline = new myApi().getCentraline(0);
            // The bare 7 still gives an entry, built entirely from defaults, so its code is "".
            assertEquals(2, centraline.size());
            assertEquals("", centraline.get(0).citta);
            assertEquals("a wrong type keeps the default", 0, centraline.get(0).ordine_fix);
            assertEquals("", centraline.get(1).code);

            // The current time is taken before the call. A date that fails to parse falls back to
            // the current time, so it cannot be more than a second earlier than this.
            long prima = System.currentTimeMillis();
            struct_previsione p = new myApi().getPrevisioni(Collections.singletonList("AA01")).get(0);
            assertEquals("", p.direzione);
            assertTrue("the default date", p.data.getTime() >= prima - 1000);
        }
    }

    @Test
    public void unaRichiestaFallitaDaUnaListaVuota() {
        // Port 1 on loopback refuses the connection, and both calls must return empty lists. The
        // setting is cleared afterwards so other tests are not pointed at this address.
        System.setProperty("pigsforecast.api", "http://127.0.0.1:1/v1");
        assertEquals(0, new myApi().getCentraline(0).size());
        assertEquals(0, new myApi().getPrevisioni(Collections.singletonList("all")).size());
        System.clearProperty("pigsforecast.api");
    }
}
