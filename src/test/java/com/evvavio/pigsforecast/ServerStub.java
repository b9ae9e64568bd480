package com.evvavio.pigsforecast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/server.py on a free loopback port with a data file and points the app at it
 * through the pigsforecast.api setting; keeps the lines the server prints.
 */
public class ServerStub implements AutoCloseable {
    private final Process processo;
    private final File dati;
    public final List<String> righe = Collections.synchronizedList(new ArrayList<String>());

    /** With a data file of its own holding dati, written with ' for ". */
    public ServerStub(String dati) throws IOException {
        this(File.createTempFile("dati", ".json"));
        aggiorna(dati);
    }

    public ServerStub(File dati) throws IOException {
        this.dati = dati;
        processo = new ProcessBuilder("python3", "stubs/server.py", "0", dati.getPath()).redirectErrorStream(true).start();
        final BufferedReader uscita = new BufferedReader(new InputStreamReader(processo.getInputStream(), "UTF-8"));
        String prima = uscita.readLine();
        System.setProperty("pigsforecast.api", "http://127.0.0.1:" + prima.replaceAll("\\D", "") + "/v1");
        Thread lettore = new Thread(() -> {
            try {
                for (String riga; (riga = uscita.readLine()) != null; )
                    righe.add(riga);
            } catch (IOException e) {
            }
        });
        lettore.setDaemon(true);
        lettore.start();
    }

    /** Rewrites the data file, which the server reads at every call, in one move. */
    public void aggiorna(String nuovi) throws IOException {
        File nuovo = new File(dati.getPath() + ".nuovo");
        Files.write(nuovo.toPath(), nuovi.replace('\'', '"').getBytes("UTF-8"));
        Files.move(nuovo.toPath(), dati.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The first printed line that holds every part, waiting for it up to 20 s. */
    public String riga(String... parti) {
        String[] trovata = new String[1];
        finche(() -> {
            synchronized (righe) {
                for (String r : righe) {
                    boolean tutte = true;
                    for (String p : parti) tutte &= r.contains(p);
                    if (tutte) trovata[0] = r;
                }
            }
            return trovata[0] != null;
        });
        return trovata[0];
    }

    /** Runs the main looper until the condition holds, 20 s at most. */
    public static void finche(BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean())
                return;
            if (System.currentTimeMillis() > fine)
                fail("condition not reached in 20 s");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        processo.destroy();
        System.clearProperty("pigsforecast.api");
    }
}
