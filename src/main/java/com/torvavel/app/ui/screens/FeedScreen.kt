/*
 * Shows the mesh message feed as one column: a connectivity bar on top, a scrolling list of
 * messages or an empty-state note in the middle, and a send button pinned at the bottom. Four
 * view-model flows are read as Compose state, so any emission recomposes the screen. Row actions
 * and the button only forward callbacks to the view model or the caller.
 */
package com.torvavel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.ui.MeshViewModel
import com.torvavel.app.ui.components.ConnectivityBar
import com.torvavel.app.ui.components.HudButton
import com.torvavel.app.ui.components.MessageItem
import com.torvavel.app.ui.theme.surface
import com.torvavel.app.ui.theme.textPrimary

@Composable
fun FeedScreen(
    viewModel: MeshViewModel,
    onCompose: () -> Unit,
) {
    val messages by viewModel.messages.collectAsState()
    val connectivity by viewModel.connectivity.collectAsState()
    val relayStats by viewModel.relayStats.collectAsState()
    // Each of these four values updates independently, so a row can briefly show a message before
    // its relay stats or marking arrive.
    val repressorIds by viewModel.repressorIds.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        ConnectivityBar(connectivity)

        // weight(1f) gives the list area all the height left after the bar and the button box,
        // which keeps the button at the bottom however long the list gets.
        Box(modifier = Modifier.weight(1f)) {
            if (messages.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Todavía no hay mensajes. Las convocatorias y avisos que " +
                            "reciban los activistas cercanos o los que envíes aparecerán aquí.",
                        color = textPrimary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .background(surface, RoundedCornerShape(14.dp))
                            .padding(20.dp),
                    )
                }
            } else {
                // The state lives only in the non-empty branch, so while the placeholder shows it
                // is forgotten, and it is recreated when messages appear again.
                val listState = rememberLazyListState()
                // Keep the newest message in view whenever the count changes.
                LaunchedEffect(messages.size) {
                    // scrollToItem takes a zero-based index, so with 5 messages it scrolls to
                    // index 4; the check avoids index -1.
                    if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = 6.dp),
                ) {
                    // Keying by id keeps each row's state with its message as others are added or
                    // removed; LazyColumn throws if two messages share an id.
                    items(messages, key = { it.id }) { message ->
                        MessageItem(
                            message,
                            relayStats[message.id],
                            message.id in repressorIds,
                            onReactivate = { viewModel.reactivate(message.id) },
                            onDelete = { viewModel.deleteMessage(message.id) },
                            onMarkRepressor = { viewModel.markRepressor(message.id) },
                        )
                    }
                }
            }
        }

        // Sits outside the weighted Box, so it always takes its own height below the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(surface)
                .padding(16.dp),
        ) {
            HudButton("Enviar mensaje", onCompose, Modifier.fillMaxWidth())
        }
    }
}
