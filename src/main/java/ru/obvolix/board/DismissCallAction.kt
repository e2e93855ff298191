package ru.obvolix.board

class DismissCallAction(private val store: BoardStore) {
    /**
     * Delegates to the store so the board holds no call state itself.
     */
    operator fun invoke(){
         return store.dismissCall()
    }
}
