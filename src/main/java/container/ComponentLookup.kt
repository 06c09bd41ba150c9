package container

import component.QualifiedKey
import provider.ObjectProvider

/** The components a factory may ask for; the container that calls the factory hands it in. */
interface ComponentLookup {
    fun fetch(type: Class<*>): Any?
    fun <T> fetchAll(type: Class<T>): Set<T>
    fun fetchProvider(type: Class<*>): ObjectProvider
    fun fetchQualified(key: QualifiedKey): Any?
}
