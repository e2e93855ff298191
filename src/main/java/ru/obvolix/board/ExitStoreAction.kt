package ru.obvolix.board

class ExitStoreAction(private val store: BoardStore) {
    /**
     * Suspends until the store finishes leaving; callers need a coroutine.
     */
    suspend operator fun invoke(){
         return store.exit()
    }
}
