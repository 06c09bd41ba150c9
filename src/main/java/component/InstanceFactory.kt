package component

import container.ComponentLookup

fun interface InstanceFactory {
    fun create(container: ComponentLookup): Any
}

/** A component type registered under a qualifier. */
data class QualifiedKey(val qualifier: String, val type: Class<*>)
