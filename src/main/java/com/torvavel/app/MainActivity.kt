package com.torvavel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.torvavel.app.ui.MeshViewModel
import com.torvavel.app.ui.components.CubanFlagBackdrop
import com.torvavel.app.ui.components.LoneStarBackdrop
import com.torvavel.app.ui.screens.ComposeScreen
import com.torvavel.app.ui.screens.FeedScreen
import com.torvavel.app.ui.screens.RadarScreen
import com.torvavel.app.ui.screens.SettingsScreen
import com.torvavel.app.ui.theme.TorvaVelTheme
import com.torvavel.app.ui.theme.surface
import com.torvavel.app.ui.theme.textPrimary

class MainActivity : ComponentActivity() {

    // A factory of this activity's own application, not the process-wide cached one.
    private val viewModel: MeshViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    // Con o sin los permisos concedidos se intenta arrancar: el motor informa lo que falte.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.retryBluetoothNow()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val missing = requiredPermissions().filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) viewModel.retryBluetoothNow()
        else permissionRequest.launch(missing.toTypedArray())

        setContent {
            TorvaVelTheme {
                MainScreen(viewModel)
            }
        }
    }

    private fun requiredPermissions(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

@Composable
private fun MainScreen(viewModel: MeshViewModel) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var composing by rememberSaveable { mutableStateOf(false) }
    val unreadCount by viewModel.unreadCount.collectAsState()

    // Mientras se ve Mensajes, lo que llega queda leído.
    LaunchedEffect(tab, unreadCount) {
        if (tab == 0 && unreadCount > 0) viewModel.markMessagesRead()
    }

    BackHandler(enabled = tab == 0 && composing) { composing = false }

    Surface(modifier = Modifier.fillMaxSize(), color = surface) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier.fillMaxWidth().height(64.dp),
                contentAlignment = Alignment.Center,
            ) {
                CubanFlagBackdrop()
                Text(
                    text = stringResource(R.string.app_name),
                    color = textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            TabRow(selectedTabIndex = tab, containerColor = surface) {
                Tab(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    text = { Text(if (unreadCount > 0) "Mensajes ($unreadCount)" else "Mensajes") },
                )
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Radar") })
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text("Ajustes") })
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                LoneStarBackdrop()
                when (tab) {
                    0 -> if (composing) ComposeScreen(viewModel, onDone = { composing = false })
                        else FeedScreen(viewModel, onCompose = { composing = true })
                    1 -> RadarScreen(viewModel)
                    else -> SettingsScreen(viewModel)
                }
            }
        }
    }
}
