/*
 * Builds the Compose login screen, which shows either a waiting view, a phone sign-up form or a
 * username login form. LoginScreen gets a LoginViewModel built from the graph and collects its ui
 * state. The choice of form is kept in saveable local state. The busy flag and error message come
 * from the view model and reach both forms through Feedback and Action. Each form keeps its own
 * field text and passes it to a view model callback from the action row or the keyboard Done key.
 * While ui.waitingPhone is non-null, only the brand line and the waiting view are composed, with a
 * cancel link wired to cancelSignup.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R

/** The two ways in: sign up by phone, or log in with a username. */
enum class LoginMode { PHONE, USERNAME }

@Composable
fun LoginScreen(graph: CourierGraph) {
    // The factory runs only when no LoginViewModel exists yet for the current ViewModelStoreOwner.
    // Later recompositions and configuration changes get the same instance, so the graph from the
    // first creation is the one it keeps.
    val vm: LoginViewModel = viewModel(factory = viewModelFactory { initializer { LoginViewModel(graph) } })
    val ui by vm.ui.collectAsState()
    // rememberSaveable keeps the selected mode across configuration changes and starts on PHONE;
    // it is plain UI state that the view model never sees.
    var mode by rememberSaveable { mutableStateOf(LoginMode.PHONE) }

    Column(
        Modifier.fillMaxSize().backdrop().safeDrawingPadding().imePadding().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.app_brand), color = yellow, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Copying the property into a local val lets the null check smart-cast it to a non-null
        // String for Waiting.
        val waitingPhone = ui.waitingPhone
        if (waitingPhone != null) {
            Waiting(waitingPhone, onCancel = vm::cancelSignup)
            // Leaving the Column lambda early means the title, mode switch and form are not
            // composed at all while a sign-up is waiting.
            return@Column
        }
        Text(stringResource(R.string.login_title), color = ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            ModeWord(stringResource(R.string.login_with_phone), mode == LoginMode.PHONE) { mode = LoginMode.PHONE }
            ModeWord(stringResource(R.string.login_with_username), mode == LoginMode.USERNAME) { mode = LoginMode.USERNAME }
        }
        Spacer(Modifier.height(22.dp))
        // Switching mode removes the other form from composition, so its rememberSaveable field
        // values are dropped and that form starts empty when shown again.
        if (mode == LoginMode.PHONE) PhoneForm(ui, vm::signUp) else UsernameForm(ui, vm::signIn)
    }
}

@Composable
internal fun ModeWord(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text, color = if (selected) yellow else muted, fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 4.dp),
    )
}

@Composable
private fun PhoneForm(ui: LoginUi, onSubmit: (String, String) -> Unit) {
    var nick by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.signup_hint), color = muted, fontSize = 15.sp)
    Spacer(Modifier.height(18.dp))
    TextField(
        nick, { nick = it }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.signup_name)) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        singleLine = true,
        colors = fieldColors(),
    )
    Spacer(Modifier.height(12.dp))
    TextField(
        phone, { phone = it }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.signup_phone)) },
        placeholder = { Text(stringResource(R.string.signup_phone_placeholder)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit(phone, nick) }),
        singleLine = true,
        colors = fieldColors(),
    )
    Feedback(ui)
    // Passing ui.busy to Action disables the tap while a request is in flight.
    Action(stringResource(R.string.signup_action), ui.busy) { onSubmit(phone, nick) }
}

@Composable
private fun UsernameForm(ui: LoginUi, onSubmit: (String, String) -> Unit) {
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.login_hint), color = muted, fontSize = 15.sp)
    Spacer(Modifier.height(18.dp))
    TextField(
        user, { user = it }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.login_username)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
        singleLine = true,
        colors = fieldColors(),
    )
    Spacer(Modifier.height(12.dp))
    TextField(
        password, { password = it }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.login_password)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit(user, password) }),
        singleLine = true,
        colors = fieldColors(),
    )
    Feedback(ui)
    Action(stringResource(R.string.login_action), ui.busy) { onSubmit(user, password) }
}

@Composable
private fun Feedback(ui: LoginUi) {
    ui.errorRes?.let {
        Spacer(Modifier.height(12.dp))
        Text(stringResource(it), color = danger, fontSize = 14.sp)
    }
    Spacer(Modifier.height(20.dp))
}

@Composable
private fun Action(text: String, busy: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.clickable(enabled = !busy, onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = yellow, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = yellow, strokeWidth = 2.dp)
        else Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = yellow)
    }
}

@Composable
private fun Waiting(phone: String, onCancel: () -> Unit) {
    Text(stringResource(R.string.signup_waiting_title), color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        TypingDots()
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.signup_waiting), color = muted, fontSize = 15.sp)
    }
    Spacer(Modifier.height(8.dp))
    // Shows the phone number exactly as it is stored in ui.waitingPhone, in mineInk so it stands
    // out from the muted status text above it.
    Text(phone, color = mineInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(28.dp))
    Text(
        stringResource(R.string.signup_cancel), color = muted, fontSize = 15.sp,
        modifier = Modifier.clickable(onClick = onCancel).padding(vertical = 8.dp),
    )
}

@Composable
fun fieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedTextColor = ink, unfocusedTextColor = ink,
    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
    cursorColor = yellow, focusedIndicatorColor = yellow, unfocusedIndicatorColor = line,
    focusedLabelColor = yellow, unfocusedLabelColor = muted,
)
