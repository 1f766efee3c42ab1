/*
 * Suspending wrapper that runs P_2.d on the given store.
 */
package app.datastore

suspend fun initStore(store: P_2) {
    P_2.d(store)
}
