/*
 * Posts a delayed pillow follow-up reminder. schedule sets an alarm that broadcasts to this
 * receiver, which posts a notification opening SytaToActivity with open_follow_up set. Both
 * pending intents reuse request code 42 with FLAG_UPDATE_CURRENT, so a new schedule call replaces
 * the pending alarm, and notification id 42 replaces any shown reminder.
 */
package com.sytato.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class FollowUpReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Loads the saved language first so the channel name and texts below come out in it.
        Lang.load(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; re-creating the same id keeps one channel.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, Lang.t("Pillow follow-ups", "Seguimientos de almohada"),
                NotificationManager.IMPORTANCE_DEFAULT))
        }
        // From API 33 posting needs the runtime permission; without it this reminder is dropped,
        // not retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        val open = PendingIntent.getActivity(context, 42,
            Intent(context, SytaToActivity::class.java).putExtra("open_follow_up", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        NotificationManagerCompat.from(context).notify(42,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_pillow_pair_mark)
                .setContentTitle(Lang.t("Pillow Pair follow-up", "Seguimiento de Pillow Pair"))
                .setContentText(Lang.t(
                    "Record how your pillow fit feels after several nights.",
                    "Registra cómo se siente tu ajuste de almohada después de varias noches."
                ))
                .setContentIntent(open).setAutoCancel(true).build())
    }

    companion object {
        private const val CHANNEL = "pillow_pair_followups"
        /**
         * Days are clamped to 1..30, so 0 gives one day and 45 gives 30 days, which is
         * 2,592,000,000 ms.
         */
        fun schedule(context: Context, days: Int) {
            val alarms = context.getSystemService(AlarmManager::class.java)
            val intent = PendingIntent.getBroadcast(context, 42,
                Intent(context, FollowUpReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // This alarm may fire during Doze but is inexact, so it can arrive late.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + days.coerceIn(1, 30) * 86_400_000L,
                intent)
        }
    }
}
