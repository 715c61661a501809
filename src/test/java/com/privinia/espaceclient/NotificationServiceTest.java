/*
 * Feeds push payloads straight into NotificationService.onMessageReceived and inspects what gets
 * posted through Robolectric's shadow of NotificationManager. Each payload is a flat list of
 * key/value strings that recevoir turns into a RemoteMessage. The tests check the channel, the
 * shown content and the tap target. They also check that nothing is posted when the title is
 * missing or empty, that a repeated alerte_id replaces the notification, and that a logo served
 * over plain HTTP is not attached.
 */
package com.privinia.espaceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * JUnit builds a new test instance for each method, so every test gets its own service and the
     * manager it posts to.
     */
    private final NotificationService service = Robolectric.setupService(NotificationService.class);
    private final NotificationManager nm = service.getSystemService(NotificationManager.class);

    private void recevoir(String... donnees) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("test");
        // Arguments are read in key/value pairs, so ("titre", "t", "alerte_id", "a1") adds two
        // entries; an odd count would overrun the array on the last key.
        for (int i = 0; i < donnees.length; i += 2) m.addData(donnees[i], donnees[i + 1]);
        service.onMessageReceived(m.build());
    }

    @Test
    public void unPushAfficheUneNotificationSurLeCanalOperations() {
        recevoir("titre", "Virement reçu", "corps", "100 €", "alerte_id", "a1");
        assertEquals("Opérations", nm.getNotificationChannel("operations").getName());
        assertEquals(1, shadowOf(nm).size());
        // The alerte_id value becomes the notification tag, with id 0.
        Notification n = shadowOf(nm).getNotification("a1", 0);
        assertEquals("operations", n.getChannelId());
        assertEquals("Virement reçu", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100 €", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sansTitreNiDonneesRienNestAffiche() {
        // Three cases: no titre key, an empty titre, and no data at all.
        recevoir("corps", "x");
        recevoir("titre", "", "corps", "x");
        recevoir();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void unMemeAlerteIdRemplaceLaNotification() {
        recevoir("titre", "1", "alerte_id", "a1");
        recevoir("titre", "2", "alerte_id", "a1");
        assertEquals(1, shadowOf(nm).size());
        // The surviving notification carries the second title, so it was replaced, not ignored.
        assertEquals("2", shadowOf(nm).getNotification("a1", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void unLogoNonHttpsEstLaisseDeCote() throws Exception {
        // Le logo est bien servi, en HTTP : seule la règle HTTPS l'écarte.
        HttpServer serveur = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The path is relative to the working directory, so the test must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification.png"));
        // Every request path gets this PNG with status 200 and its exact length.
        serveur.createContext("/", e -> { e.sendResponseHeaders(200, png.length); e.getResponseBody().write(png); e.close(); });
        serveur.start();
        try {
            // The URL uses the port actually bound, because the server was created on port 0.
            recevoir("titre", "t", "alerte_id", "a1", "logo", "http://localhost:" + serveur.getAddress().getPort() + "/logo.png");
        } finally {
            // The server stops in finally, so the port is freed even if recevoir throws.
            serveur.stop(0);
        }
        // The notification is still posted; only its large icon is missing.
        assertNull(shadowOf(nm).getNotification("a1", 0).getLargeIcon());
    }
}
