package com.torvavel.app.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

enum class IconMode { THEMED, DISGUISED, HIDDEN }

/**
 * Elige cuál de los dos alias de MainActivity aparece en el cajón de apps, o ninguno.
 * Con el icono oculto, marcar *#*#6374#*#* abre la app (SecretCodeReceiver).
 */
object IconVisibility {
    private const val THEMED_ALIAS = "com.torvavel.app.LauncherThemed"
    private const val DISGUISED_ALIAS = "com.torvavel.app.LauncherDisguised"

    fun currentMode(context: Context): IconMode = when {
        isEnabled(context, THEMED_ALIAS, enabledByDefault = true) -> IconMode.THEMED
        isEnabled(context, DISGUISED_ALIAS, enabledByDefault = false) -> IconMode.DISGUISED
        else -> IconMode.HIDDEN
    }

    fun setMode(context: Context, mode: IconMode) {
        setEnabled(context, THEMED_ALIAS, mode == IconMode.THEMED)
        setEnabled(context, DISGUISED_ALIAS, mode == IconMode.DISGUISED)
    }

    private fun isEnabled(context: Context, alias: String, enabledByDefault: Boolean): Boolean =
        when (context.packageManager.getComponentEnabledSetting(ComponentName(context, alias))) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> enabledByDefault
            else -> false
        }

    private fun setEnabled(context: Context, alias: String, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, alias),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
