package com.evvavio.pigsforecast;

import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void parte() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView l = a.findViewById(R.id.lista_centraline);
        assertNotNull(l.getAdapter());
    }
}
