package ru.obvolix.board

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class PickDateAction(private val store: BoardStore, private val context: Context, private val scope: CoroutineScope) {
    /**
     * Runs outside composition; the scope lets the picker's choice reach the store afterwards.
     */
    operator fun invoke(){
         return store.pickDate(context, scope)
    }
}
