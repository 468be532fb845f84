package com.torvavel.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvavel.app.MainActivity

/** Abre la app al marcar *#*#6374#*#* en el Teléfono, también con el icono oculto. */
class SecretCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
