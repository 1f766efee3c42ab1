package app.datastore

/**
 * Forwards each item into [collector]. With [kind] 0 the item is a store state whose data is
 * emitted; any other kind emits the key set of a preferences snapshot.
 */
class DataStoreCollector(
    @JvmField val collector: X9.h_2,
    @JvmField val kind: Int,
) : X9.h_2 {
    override suspend fun a(value: Any?) {
        when (kind) {
            0 -> {
                // value must be a b0_2. Only a c_2 state's data reaches the collector. A T_2
                // rethrows its stored error, and the other states throw IllegalStateException.
                val state = value as b0_2
                val data = when (state) {
                    is T_2 -> throw state.b
                    is c_2 -> state.b
                    is Q_2, is c0_2 -> throw IllegalStateException(
                        "This is a bug in DataStore. Please file a bug at: " +
                            "https://issuetracker.google.com/issues/new?component=907884&template=1466542",
                    )
                }
                collector.a(data)
            }
            else -> collector.a((value as S1.b_2).a().keys)
        }
    }
}
