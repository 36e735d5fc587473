// Stand-in for Cloud Firestore, which no registry serves: it reads the JSON data file named by the
// system property "firestore.data" (default stubs/firestore.json), an object of documents by path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

class FirebaseFirestore private constructor() {
    companion object {
        /**
         * Builds a new object on each call, where Firebase returns the same default instance.
         */
        fun getInstance() = FirebaseFirestore()
    }

    fun collection(path: String) = CollectionReference(path)
}

private fun <T> read(result: (JsonObject) -> T): Task<T> = try {
    Tasks.forResult(result(Gson().fromJson(File(System.getProperty("firestore.data", "stubs/firestore.json")).readText(), JsonObject::class.java)))
} catch (e: Exception) {
    Tasks.forException(e)
}

open class Query(private val path: String, private val field: String? = null, private val direction: Direction = Direction.ASCENDING) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(path, field, direction)

    fun get(): Task<QuerySnapshot> = read { docs ->
        var found = docs.entrySet().filter { it.key.substringBeforeLast('/') == path }.map { it.value.asJsonObject }
        if (field != null) {
            found = found.filter { it.has(field) }.sortedWith { a, b ->
                val (x, y) = listOf(a, b).map { it[field].asJsonPrimitive }
                // A mix of numbers and strings is compared as strings here, while Firestore orders
                // all numbers before all strings.
                if (x.isNumber && y.isNumber) x.asDouble.compareTo(y.asDouble) else x.asString.compareTo(y.asString)
            }
            if (direction == Direction.DESCENDING) found = found.reversed()
        }
        QuerySnapshot(found.map { DocumentSnapshot(it) })
    }
}

class CollectionReference(private val path: String) : Query(path) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference(private val path: String) {
    fun collection(id: String) = CollectionReference("$path/$id")

    fun get(): Task<DocumentSnapshot> = read { DocumentSnapshot(it[path]?.asJsonObject) }
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

class DocumentSnapshot(private val data: JsonObject?) {
    fun <T> toObject(valueType: Class<T>): T? = data?.let { Gson().fromJson(it, valueType) }
}
