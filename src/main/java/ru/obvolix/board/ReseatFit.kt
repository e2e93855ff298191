package ru.obvolix.board

/** Результат проверки пригодности для пересадки: разрешено, и своп со встречной броней. */
data class ReseatFit(val allowed: Boolean, val swap: Reservation? = null)
