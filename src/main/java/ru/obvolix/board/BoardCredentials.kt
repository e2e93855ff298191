package ru.obvolix.board

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException

/** Keeps the board device identity, access token, cached snapshot and per-venue booking sets in encrypted shared preferences. */
class BoardCredentials @Throws(IOException::class, GeneralSecurityException::class) constructor(context: Context) {
  /**
   * The preference names and values are encrypted with a master key created for this context, so
   * the file is unreadable without that key.
   */
  private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "hostess-board",
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
  )

  /**
   * Device identity survives clearShift; only explicit assignment replaces or removes it.
   */
  var device: String?
    get() = preferences.getString("device", null)
    set(value) = preferences.edit().putString("device", value).apply()

  /**
   * Access token for the current shift; cleared by clearShift while the device identity stays.
   */
  var access: String?
    get() = preferences.getString("access", null)
    set(value) = preferences.edit().putString("access", value).apply()

  /**
   * Stored under the "snapshot" key, which clearShift removes along with the access token.
   */
  var cachedBoard: String?
    get() = preferences.getString("snapshot", null)
    set(value) = preferences.edit().putString("snapshot", value).apply()

  /** Bookings already seen for the venue, or null when nothing has been saved yet. */
  fun seenBookings(venueId: String): Set<String>? = preferences.getStringSet("seen_bookings_$venueId", null)?.toSet()

  /**
   * Writes asynchronously with apply, so an immediate read in another process may still see the
   * old set.
   */
  fun saveSeenBookings(venueId: String, seen: Set<String>) = preferences.edit().putStringSet("seen_bookings_$venueId", seen).apply()

  /** Bookings marked closed for the venue; empty when nothing has been saved. */
  fun closedBookings(venueId: String): Set<String> = preferences.getStringSet("closed_bookings_$venueId", null).orEmpty().toSet()

  /**
   * Stored per venue id, so each venue keeps its own closed set.
   */
  fun saveClosedBookings(venueId: String, closed: Set<String>) = preferences.edit().putStringSet("closed_bookings_$venueId", closed).apply()

  /** Drops the access token and the cached snapshot; the device identity stays. */
  fun clearShift() = preferences.edit().remove("access").remove("snapshot").apply()
}
