// Stand-in for Firebase Realtime Database (the library is not served): an in-memory tree kept by
// the process; writes complete at once. Lists are stored as children "0".."n-1" like Firebase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    internal val root = LinkedHashMap<String, Any>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    companion object {
        private val theInstance by lazy { FirebaseDatabase() }
        @JvmStatic fun getInstance(): FirebaseDatabase = theInstance
    }
}

@Suppress("UNCHECKED_CAST")
class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    /** [pathString] is '/'-separated, relative to this node. */
    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/').filter { it.isNotEmpty() })

    /** Replaces whatever is at this path; null (or an empty map/list) removes it. */
    fun setValue(value: Any?): Task<Void> {
        synchronized(db) {
            val stored = toTree(value)
            if (path.isEmpty()) {
                db.root.clear()
                (stored as? Map<String, Any>)?.let { db.root.putAll(it) }
            } else if (stored == null) {
                remove(db.root, 0)
            } else {
                var node: MutableMap<String, Any> = db.root
                for (key in path.dropLast(1)) {
                    node = node[key] as? MutableMap<String, Any> ?: LinkedHashMap<String, Any>().also { node[key] = it }
                }
                node[path.last()] = stored
            }
        }
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    /** The stored value: a leaf, a Map of children, a List for children "0".."n-1", or null. */
    fun getValue(): Any? = synchronized(db) {
        var node: Any? = db.root
        for (key in path) node = (node as? Map<String, Any>)?.get(key)
        fromTree(node)
    }

    // Removes the rest of the path below node, from index i; true when node is left empty (the parent drops it too).
    private fun remove(node: MutableMap<String, Any>, i: Int): Boolean {
        val key = path[i]
        if (i == path.size - 1) node.remove(key)
        else (node[key] as? MutableMap<String, Any>)?.let { if (remove(it, i + 1)) node.remove(key) }
        return node.isEmpty()
    }

    private fun toTree(value: Any?): Any? = when (value) {
        null -> null
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> toTree(v)?.let { k.toString() to it } }.toMap(LinkedHashMap()).ifEmpty { null }
        is List<*> -> toTree(value.withIndex().associate { it.index.toString() to it.value })
        is Array<*> -> toTree(value.toList())
        else -> value
    }

    private fun fromTree(node: Any?): Any? {
        if (node !is Map<*, *> || node.isEmpty()) return node.takeUnless { it is Map<*, *> }
        val children = node.mapValues { fromTree(it.value) }
        return if (children.keys == List(children.size) { it.toString() }.toSet()) List(children.size) { children[it.toString()] }
        else children
    }
}
