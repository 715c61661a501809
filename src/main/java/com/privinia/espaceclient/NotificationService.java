/*
 * Turns data-only Firebase pushes into visible notifications. onMessageReceived reads the title,
 * body, alert id and logo URL from the payload and fetches the logo synchronously through
 * telecharger. It then posts the notification on the high-importance channel, and tapping it
 * reopens MainActivity. Messages with no data or no title are dropped, but only after the parent
 * handler has seen them.
 */
package com.privinia.espaceclient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Réception native des push Firebase : le push data-only porte titre/corps/logo,
 * le logo est téléchargé et la notification affichée ici via NotificationCompat
 * sur le canal « operations ».
 */
public class NotificationService extends MessagingService {

    private static final String CANAL  = "operations";
    private static final int TAILLE_LOGO = 128;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The parent class runs first, so it still receives every message, including the ones
        // ignored below.
        super.onMessageReceived(message);
        Map<String, String> d = message.getData();
        if (d == null || d.isEmpty()) return;

        String titre = d.get("titre");
        String corps = d.get("corps");
        if (titre == null || titre.isEmpty()) return;

        String tag = d.get("alerte_id");
        // Without an alert id, the current time in milliseconds becomes the tag, so each such push
        // gets its own notification instead of replacing an earlier one.
        if (tag == null || tag.isEmpty()) tag = String.valueOf(System.currentTimeMillis());

        Bitmap logo = telecharger(d.get("logo"));

        Intent ouvrir = new Intent(this, MainActivity.class);
        ouvrir.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the tag's hash, so distinct alerts usually get distinct
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the one whose code matches.
        PendingIntent action = PendingIntent.getActivity(this, tag.hashCode(), ouvrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.notif_couleur))
                .setContentTitle(titre)
                .setContentText(corps)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(corps))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(action);
        if (logo != null) b.setLargeIcon(logo);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created before every notify, so it exists on the first push.
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(CANAL,
                getString(R.string.canal_notifications), NotificationManager.IMPORTANCE_HIGH));
        // Tag plus the fixed id 0 identify the notification: a second push with the same alert id
        // replaces the first.
        if (nm != null) nm.notify(tag, 0, b.build());
    }

    /** Téléchargement synchrone et borné (délais de 4 s), HTTPS uniquement. */
    private Bitmap telecharger(String url) {
        if (url == null || !url.startsWith("https://")) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.connect();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream flux = c.getInputStream()) {
                Bitmap brut = BitmapFactory.decodeStream(flux);
                if (brut == null) return null;
                // The logo is scaled to fit within 128×128 keeping its aspect ratio: 256×128 gives 128×64.
                int l = brut.getWidth(), h = brut.getHeight(), cote = Math.max(l, h);
                // Math.max keeps thin images from collapsing to zero: 1000×3 gives 128×0, raised
                // to 128×1.
                return Bitmap.createScaledBitmap(brut, Math.max(1, l * TAILLE_LOGO / cote),
                        Math.max(1, h * TAILLE_LOGO / cote), true);
            }
        } catch (Exception e) {
            // Timeouts, I/O errors and malformed URLs all end here, and the notification is then
            // shown without a large icon.
            return null; // pas de logo
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
