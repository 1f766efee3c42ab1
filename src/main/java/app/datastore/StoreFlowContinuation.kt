/*
 * Suspending wrappers that hand a store to P_2.b and a source to Q1.c_2.a.
 */
package app.datastore

suspend fun storeFlowInit(store: P_2) {
    P_2.b(store)
}

suspend fun storeFlowKind(source: Q1.c_2, flag: Boolean): Any? = Q1.c_2.a(source)
