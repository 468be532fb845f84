/*
 * Renders the settings screen as one scrolling column of titled card sections, followed by four
 * confirmation dialogs drawn outside that column. Live network status comes from the view model's
 * connectivity flow. The icon mode, organizer public key and trusted-key text are read once into
 * local Compose state and written back through IconVisibility or Prefs when the user changes them.
 * Generating a key, hiding the icon, deleting messages and wiping all data only set a boolean
 * flag; the matching dialog at the end of the function performs the action on confirm. The private
 * composables at the bottom supply the shared section, row, banner and helper-text layouts.
 */
package com.torvavel.app.ui.screens

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torvavel.app.data.Prefs
import com.torvavel.app.mesh.Signing
import com.torvavel.app.ui.IconMode
import com.torvavel.app.ui.IconVisibility
import com.torvavel.app.ui.MeshViewModel
import com.torvavel.app.ui.components.HudButton
import com.torvavel.app.ui.theme.AppSpacing
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.danger
import com.torvavel.app.ui.theme.surface
import com.torvavel.app.ui.theme.surfaceVariant
import com.torvavel.app.ui.theme.textPrimary
import com.torvavel.app.ui.theme.textSecondary
import com.torvavel.app.ui.theme.warning

/**
 * Builds the whole settings screen from viewModel plus values it reads itself from Prefs,
 * IconVisibility and the PowerManager; it takes no other parameters.
 */
@Composable
fun SettingsScreen(viewModel: MeshViewModel) {
    // Collected as state so every new connectivity snapshot recomposes the screen; the switch,
    // banners and status rows below all read from this one value instead of keeping their own
    // copies.
    val connectivity by viewModel.connectivity.collectAsState()
    // Each show* flag survives recomposition and drives one AlertDialog at the end of the
    // function; buttons only set it to true, and both confirm and dismiss reset it to false.
    var showPanicWipeConfirm by remember { mutableStateOf(false) }
    var showDeleteAllConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Read from IconVisibility only when this composable first enters composition; after that it
    // changes only through the buttons and the hide dialog below, which call
    // IconVisibility.setMode and then update this value themselves.
    var currentIconMode by remember { mutableStateOf(IconVisibility.currentMode(context)) }
    var showHideIconConfirm by remember { mutableStateOf(false) }

    // --- Estado del organizador (firma de mensajes) ---
    val prefs = remember { Prefs(context) }
    // Copied from Prefs into Compose state so the key section recomposes when a key is generated
    // or deleted; each write path below updates both the pref and this copy, and null here is what
    // shows the generate button instead of the key.
    var organizerPublicKey by remember { mutableStateOf(prefs.organizerPublicKey) }
    // Raw multi-line text exactly as typed; this screen neither splits nor validates it, it only
    // mirrors it into Prefs on each change.
    var trustedKeysRaw by remember { mutableStateOf(prefs.trustedPublicKeysRaw) }
    var showGenerateKeyConfirm by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the padding is part of the scrolled content rather
    // than a fixed frame around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AppSpacing.md)
    ) {
        SettingsSection(title = "Red") {
            // isRunning serves both as this connected indicator and as the checked state of the
            // background switch below.
            SettingItem(label = "Conectado", value = if (connectivity.isRunning) "Sí" else "No")
            SettingItem(
                label = "Activistas cerca",
                value = connectivity.peerCount.toString(),
            )

            SettingItem(
                label = "Mantener activo con pantalla apagada",
            ) {
                // The switch keeps no local state: checked always mirrors connectivity.isRunning,
                // so after a tap it flips only once the view model publishes a connectivity value
                // with the changed isRunning; if that never happens, it stays where it was.
                Switch(
                    checked = connectivity.isRunning,
                    onCheckedChange = { enable ->
                        if (enable) viewModel.startBackgroundService() else viewModel.stopBackgroundService()
                    }
                )
            }
            HelperText(
                "Al activarlo, verás un aviso fijo mientras esto siga funcionando -- es normal, no significa que algo esté mal. Apágalo aquí para que solo funcione con la app abierta."
            )

            // Remembered so the system service lookup runs once rather than on every
            // recomposition; it is also the key of the resume effect below.
            val powerManager = remember {
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            }
            // Checked when this screen first composes and again each time it resumes, so the
            // warning goes once the user grants the exemption in the system dialog.
            var isIgnoringBatteryOptimizations by remember {
                mutableStateOf(powerManager.isIgnoringBatteryOptimizations(context.packageName))
            }
            LifecycleResumeEffect(powerManager) {
                isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                // LifecycleResumeEffect requires an onPauseOrDispose block; nothing needs undoing
                // on pause, so it is empty.
                onPauseOrDispose { }
            }

            if (!isIgnoringBatteryOptimizations) {
                WarningBanner(
                    text = "Para que siga funcionando con la pantalla apagada, dile al teléfono que no la detenga.",
                    color = warning,
                ) {
                    HudButton(
                        text = "No detener esta app",
                        onClick = {
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                // The request intent needs a package URI naming this app; the
                                // outcome of the system dialog is not read here, the resume check
                                // above picks it up.
                                data = Uri.parse("package:${context.packageName}")
                            }
                            context.startActivity(intent)
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Shown only while the flow reports Bluetooth off; startActivity returns no result, so
            // the banner goes away only when a later connectivity value has bluetoothEnabled true.
            if (!connectivity.bluetoothEnabled) {
                WarningBanner(
                    text = "El Bluetooth está apagado. Actívalo para ver y hablar con otros activistas cerca.",
                    color = danger,
                ) {
                    HudButton(
                        text = "Activar Bluetooth",
                        onClick = { context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // Two cases when advertising is unavailable: with advertiseHardwareLimited true only
            // the hardware explanation is shown; otherwise the explanation is followed by a retry
            // button and a shortcut to the system Bluetooth settings.
            if (!connectivity.canAdvertise) {
                SettingItem(label = "Puede anunciarse", value = "No", valueColor = accent)
                HelperText(
                    if (connectivity.advertiseHardwareLimited) {
                        "Este teléfono en concreto no puede anunciarse por Bluetooth -- es una limitación de su hardware, no un fallo de la app. Igual puedes ver a otros activistas, escribirles y recibir mensajes con normalidad: solo no te van a poder encontrar ellos primero a ti."
                    } else {
                        "Los demás activistas no pueden verte todavía, pero tú sí puedes verlos y escribirles con normalidad. Lo estamos intentando arreglar solos; si sigue igual, prueba esto:"
                    }
                )
                if (!connectivity.advertiseHardwareLimited) {
                    // weight(1f) on both buttons splits the row evenly, and the 6 dp end and start
                    // paddings leave a 12 dp gap between them; the location row below uses the
                    // same split.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.sm),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        HudButton(
                            text = "Reintentar ahora",
                            onClick = { viewModel.retryAdvertisingNow() },
                            modifier = Modifier.weight(1f).padding(end = 6.dp),
                        )
                        HudButton(
                            text = "Ajustes de Bluetooth",
                            onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            primary = false,
                        )
                    }
                }
            }
            // The first button opens the system location settings; the second asks the view model
            // to re-read the status, since nothing on this screen re-checks location on resume the
            // way it does for battery optimization.
            if (!connectivity.locationEnabled) {
                SettingItem(label = "Ubicación del sistema", value = "Apagada", valueColor = danger)
                HelperText(
                    "No puedes ver a nadie cerca: la Ubicación está apagada. " +
                        "Actívala para seguir buscando activistas."
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.sm),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    HudButton(
                        text = "Activar ubicación",
                        onClick = {
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        },
                        modifier = Modifier.weight(1f).padding(end = 6.dp),
                    )
                    HudButton(
                        text = "Comprobar de nuevo",
                        onClick = { viewModel.refreshLocationStatus() },
                        modifier = Modifier.weight(1f).padding(start = 6.dp),
                        primary = false,
                    )
                }
            }
            // The row appears only while lastError is non-null, and the message is shown as it is.
            connectivity.lastError?.let {
                SettingItem(label = "Último error", value = it)
            }
        }

        // Static text only; nothing in this section reads state or triggers actions.
        SettingsSection(title = "Seguridad y privacidad", topPadding = AppSpacing.lg) {
            SettingItem(label = "Historial", value = "No se guarda en disco.")
            HelperText(
                "Al cerrar esta app, todos los mensajes borrados y cifrados se vuelven " +
                    "ilegibles."
            )
        }

        SettingsSection(title = "Discreción", topPadding = AppSpacing.lg) {
            Text(
                text = "Icono en el cajón de apps",
                modifier = Modifier.padding(bottom = 8.dp),
                color = textSecondary,
                fontSize = 13.sp,
            )
            // Paddings of end 4, horizontal 4 and start 4 give an 8 dp gap between each pair of
            // the three equal-width buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Themed and disguised modes apply immediately on tap; the local mode is updated
                // after setMode so the selected highlight and description follow.
                IconModeButton(
                    label = "Red Libertad",
                    selected = currentIconMode == IconMode.THEMED,
                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                ) {
                    IconVisibility.setMode(context, IconMode.THEMED)
                    currentIconMode = IconMode.THEMED
                }
                IconModeButton(
                    label = "Genérico",
                    selected = currentIconMode == IconMode.DISGUISED,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                ) {
                    IconVisibility.setMode(context, IconMode.DISGUISED)
                    currentIconMode = IconMode.DISGUISED
                }
                // Hiding is not applied here: the tap only opens the confirmation dialog, and the
                // mode changes only if the user confirms there.
                IconModeButton(
                    label = "Oculto",
                    selected = currentIconMode == IconMode.HIDDEN,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                ) {
                    showHideIconConfirm = true
                }
            }
            // Used as an expression with no else branch, so the compiler requires every IconMode
            // value to be covered; a new mode needs its description added here.
            val description = when (currentIconMode) {
                IconMode.THEMED -> "Muestra el icono y el nombre auténticos de la app (\"Red Libertad\")."
                IconMode.DISGUISED -> "Muestra un icono y nombre genéricos (\"Herramientas\") en vez de los " +
                    "auténticos -- no imita ninguna app real que exista, solo pasa desapercibido entre el resto " +
                    "de apps del sistema. Sigue abriéndose tocándolo con normalidad, sin código secreto."
                IconMode.HIDDEN -> "La app no aparece en el cajón de aplicaciones. Para volver a abrirla, marca " +
                    "*#*#6374#*#* en el Teléfono. Memorízalo antes de ocultarlo -- no hay otra forma de reabrirla."
            }
            HelperText(description, topPadding = AppSpacing.sm)
        }

        // --- Firma de mensajes del organizador ---
        SettingsSection(title = "Firma de mensajes", topPadding = AppSpacing.lg) {
            HelperText(
                "Contra la desinformación de un infiltrado: los organizadores firman sus " +
                "mensajes con una clave que nadie más puede falsificar. No identifica a " +
                "nadie -- solo confirma que un mensaje concreto viene de quien tiene esa clave."
            )
            // The generate button and the key display are mutually exclusive, chosen by whether a
            // public key is stored.
            if (organizerPublicKey == null) {
                HudButton(
                    text = "Generar clave de organizador",
                    onClick = { showGenerateKeyConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Text(
                    text = "Ya tienes una clave de organizador. Tu clave pública (compártela " +
                        "con militantes de confianza por otro canal):",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
                // SelectionContainer lets the user select the key text by hand, in addition to the
                // copy button below.
                SelectionContainer {
                    // orEmpty is needed because a var delegated to remember cannot be smart-cast
                    // to non-null, even inside this else branch.
                    Text(
                        text = organizerPublicKey.orEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .background(surfaceVariant, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        color = textPrimary,
                        fontSize = 11.sp,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Copies the same public key text shown above to the system clipboard and
                    // confirms with a short toast.
                    HudButton(
                        text = "Copiar",
                        onClick = {
                            clipboardManager.setText(AnnotatedString(organizerPublicKey.orEmpty()))
                            Toast.makeText(context, "Clave pública copiada", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.weight(1f).padding(end = 6.dp),
                        primary = false,
                    )
                    // Deletion takes effect at once, with no dialog: both halves of the key pair
                    // are cleared in Prefs and the local copy set to null, which switches the
                    // section back to the generate button.
                    HudButton(
                        text = "Eliminar",
                        onClick = {
                            prefs.organizerPrivateKey = null
                            prefs.organizerPublicKey = null
                            organizerPublicKey = null
                        },
                        modifier = Modifier.weight(1f).padding(start = 6.dp),
                        primary = false,
                        color = danger,
                    )
                }
            }

            Text(
                text = "Claves públicas de confianza (una por línea)",
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                color = textSecondary,
                fontSize = 12.sp,
            )
            // Each keystroke is written straight to Prefs, so the stored value is always the exact
            // field text, including blank lines and partially typed keys.
            OutlinedTextField(
                value = trustedKeysRaw,
                onValueChange = { newValue ->
                    trustedKeysRaw = newValue
                    prefs.trustedPublicKeysRaw = newValue
                },
                modifier = Modifier.fillMaxWidth().height(100.dp),
                placeholder = { Text("Una clave pública por línea") },
            )
            HelperText(
                "Los mensajes firmados con alguna de estas claves se muestran como \"✓ Verificado\" en Mensajes.",
                topPadding = AppSpacing.sm,
            )
        }

        SettingsSection(title = "Actualizaciones", topPadding = AppSpacing.lg) {
            // Shown as a fixed string, the same one embedded in the update notice below.
            SettingItem(label = "Versión instalada", value = "v1.0")
            HelperText(
                "La app no se actualiza sola -- no toca internet a propósito. Si tienes " +
                    "una versión más nueva que la que circula entre tus contactos, puedes " +
                    "avisar por la propia red. Esto NO manda la app en sí, solo un mensaje " +
                    "corto -- el archivo hay que seguir pasándolo a mano, igual que la primera vez."
            )
            // Sends a fixed notice through viewModel.send, with "actualizacion" as the first
            // argument and the message text as the second; the toast appears right after the call,
            // whatever that call does with it.
            HudButton(
                text = "Avisar de nueva versión por la red",
                onClick = {
                    viewModel.send(
                        "actualizacion",
                        "Hay una nueva versión de la app disponible (v1.0). " +
                            "Pídesela a tu organizador.",
                    )
                    Toast.makeText(context, "Aviso enviado a la red", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
                primary = false,
            )
        }

        // Both buttons only raise their confirmation flag; the actual deletion happens in the
        // dialogs below.
        SettingsSection(title = "Zona de riesgo", topPadding = AppSpacing.lg) {
            HudButton(
                text = "Eliminar todos los mensajes",
                onClick = { showDeleteAllConfirm = true },
                modifier = Modifier.fillMaxWidth(),
                primary = false,
                color = danger,
            )
            HelperText(
                "Solo el historial de mensajes -- conserva tu alias, la clave de organizador " +
                    "y el resto de ajustes. Ninguno de estos mensajes se te va a volver a " +
                    "mostrar, aunque la red los siga retransmitiendo entre otros equipos."
            )
            HudButton(
                text = "Borrar todos los datos",
                onClick = { showPanicWipeConfirm = true },
                modifier = Modifier.fillMaxWidth(),
                primary = false,
                color = danger,
            )
        }

        // Footer built from two styled spans so the two words get different colors in a single
        // Text.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = accent)) { append("La ") }
                withStyle(SpanStyle(color = danger)) { append("Resistencia") }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.xl, bottom = AppSpacing.sm),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            textAlign = TextAlign.Center,
        )
    }

    // The dialogs sit after the scrolling Column, so they are not part of the scroll content; each
    // is composed only while its flag is true.
    if (showGenerateKeyConfirm) {
        // On confirm the dialog closes first, then a new key pair is created, the private and then
        // the public key are stored in Prefs, and last the local copy is set so the section shows
        // the new public key.
        AlertDialog(
            onDismissRequest = { showGenerateKeyConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showGenerateKeyConfirm = false
                    val (priv, pub) = Signing.generateKeyPair()
                    prefs.organizerPrivateKey = priv
                    prefs.organizerPublicKey = pub
                    organizerPublicKey = pub
                }) { Text("Generar") }
            },
            dismissButton = {
                TextButton(onClick = { showGenerateKeyConfirm = false }) { Text("Cancelar") }
            },
            title = { Text("Generar clave de organizador") },
            text = {
                Text(
                    "Esto crea una clave para firmar mensajes con tu nombre. La clave " +
                        "privada NUNCA sale de este teléfono -- nadie más puede firmar como " +
                        "tú aunque consiga el teléfono apagado. Compártela con militantes de " +
                        "confianza por otro canal, no por esta red. ¿Continuar?"
                )
            }
        )
    }

    // Confirming hides the icon through IconVisibility, updates the local mode so the Hidden
    // description appears, and repeats the reopen code in a long toast as well as in the dialog
    // text.
    if (showHideIconConfirm) {
        AlertDialog(
            onDismissRequest = { showHideIconConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showHideIconConfirm = false
                    IconVisibility.setMode(context, IconMode.HIDDEN)
                    currentIconMode = IconMode.HIDDEN
                    Toast.makeText(
                        context,
                        "Icono oculto. Código para reabrir: *#*#6374#*#*",
                        Toast.LENGTH_LONG
                    ).show()
                }) { Text("Ocultar") }
            },
            dismissButton = {
                TextButton(onClick = { showHideIconConfirm = false }) { Text("Cancelar") }
            },
            title = { Text("Ocultar icono de la app") },
            text = {
                Text(
                    "¿Estás seguro? Para volver a abrir la app, marca *#*#6374#*#* en el " +
                        "Teléfono. Asegúrate de recordar este código antes de continuar."
                )
            }
        )
    }

    // Clears only the message history through the view model; per the dialog text, alias,
    // organizer key and other settings are kept.
    if (showDeleteAllConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteAllConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteAllConfirm = false
                    viewModel.deleteAllMessages()
                }) { Text("Eliminar todo") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAllConfirm = false }) { Text("Cancelar") }
            },
            title = { Text("Eliminar todos los mensajes") },
            text = {
                Text(
                    "Se va a borrar el historial completo de mensajes. No se puede deshacer, " +
                        "y tampoco volvería a llegarte ninguno de estos mensajes aunque la red " +
                        "los siga retransmitiendo. Tu alias, la clave de organizador y el resto " +
                        "de ajustes se conservan. ¿Continuar?"
                )
            }
        )
    }

    // The wipe is handed entirely to viewModel.panicWipe; nothing else in this handler changes
    // Prefs or the screen's local state.
    if (showPanicWipeConfirm) {
        AlertDialog(
            onDismissRequest = { showPanicWipeConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showPanicWipeConfirm = false
                    viewModel.panicWipe()
                }) { Text("Borrar todo") }
            },
            dismissButton = {
                TextButton(onClick = { showPanicWipeConfirm = false }) { Text("Cancelar") }
            },
            title = { Text("Borrado de pánico") },
            text = {
                Text(
                    "Esto desconecta todas las sesiones, borra todos los mensajes en memoria " +
                        "y restablece el estado por defecto. Esta acción no se puede deshacer."
                )
            }
        )
    }
}

/**
 * Titled card: a bold title above a rounded surface-colored column. Content runs in ColumnScope so
 * callers can use Column-only modifiers. topPadding defaults to 0, so the first section sits flush
 * and every later one passes AppSpacing.lg.
 */
@Composable
private fun SettingsSection(
    title: String,
    topPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = Modifier.padding(top = topPadding)) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = AppSpacing.sm),
            color = textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(surface, RoundedCornerShape(14.dp))
                .padding(AppSpacing.md)
        ) {
            content()
        }
    }
}

/**
 * Label on the left takes all spare width; on the right goes either trailing content or the value
 * text. trailing wins when both are given, with neither only the label is drawn, and valueColor
 * applies only to value.
 */
@Composable
private fun SettingItem(
    label: String,
    value: String? = null,
    valueColor: Color = textPrimary,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textSecondary,
            fontSize = 13.sp,
        )
        if (trailing != null) {
            trailing()
        } else if (value != null) {
            Text(
                text = value,
                color = valueColor,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Tinted box: the background is the given color at 10% alpha and the text uses the full color, so
 * one parameter sets both; action is placed below the text.
 */
@Composable
private fun WarningBanner(
    text: String,
    color: Color,
    action: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.sm)
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        Text(text = text, modifier = Modifier.padding(bottom = 10.dp), color = color, fontSize = 13.sp)
        action()
    }
}

/**
 * Secondary-colored explanation with a fixed 10 dp bottom gap; topPadding lets callers add space
 * above when it follows a control.
 */
@Composable
private fun HelperText(text: String, topPadding: Dp = 0.dp) {
    Text(
        text = text,
        modifier = Modifier.padding(top = topPadding, bottom = 10.dp),
        color = textSecondary,
        fontSize = 13.sp,
    )
}

/**
 * Thin wrapper so the three icon-mode buttons share selection styling through selected.
 */
@Composable
private fun IconModeButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // selected maps onto HudButton's primary flag, so the current mode gets the primary style and
    // the other two the secondary one.
    HudButton(
        text = label,
        onClick = onClick,
        modifier = modifier,
        primary = selected,
    )
}
