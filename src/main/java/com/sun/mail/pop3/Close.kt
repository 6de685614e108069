package com.sun.mail.pop3

import javax.mail.Store

/**
 * Closes a store that may be blocked in another thread. A POP3 store has a forced close, reachable
 * only from this package; other stores close normally.
 */
fun close(store: Store) {
    if (store is POP3Store) store.close(true) else store.close()
}
