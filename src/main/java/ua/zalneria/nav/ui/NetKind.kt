package ua.zalneria.nav.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Вид мережі з її можливостей: без мережі чи інтернету - NONE, безлімітна - UNMETERED, інакше MOBILE. */
fun netKind(hasNetwork: Boolean, hasInternet: Boolean, notMetered: Boolean): NetKind = when {
    // Internet capability is required; a connected network without it is NONE.
    !hasNetwork || !hasInternet -> NetKind.NONE
    notMetered -> NetKind.UNMETERED
    else -> NetKind.MOBILE
}

/** Поточний вид мережі; якщо його не вдалося прочитати - NONE. */
fun netKindAuto(ctx: Context): NetKind = netKindRead(ctx) ?: NetKind.NONE

/** Поточний вид мережі для дії, яку користувач запускає сам; якщо його не вдалося прочитати - UNMETERED. */
fun netKindNow(ctx: Context): NetKind = netKindRead(ctx) ?: NetKind.UNMETERED

/** Вид активної мережі або null, якщо читання не вдалося. */
private fun netKindRead(ctx: Context): NetKind? = runCatching {
    // Any exception while reading is turned into null by runCatching.
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    // Беремо саме активну мережу, а не будь-яку з доступних.
    val caps = cm.activeNetwork?.let(cm::getNetworkCapabilities)
    // Null capabilities, as with no active network, give hasNetwork false and so NONE.
    netKind(caps != null, caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true)
}.getOrNull()
