/*
 * Shows a list of program entries loaded once from Firestore in a RecyclerView. onCreate gets the
 * Firestore instance, onCreateView inflates the layout, and onViewCreated attaches the adapter
 * before calling load. That order matters because the success callback in load passes the results
 * to the adapter. The query reads a subcollection under one fixed document, sorted by timestamp
 * with the newest first. Each result becomes a Prog and replaces the adapter's data. A failure
 * shows a toast, and completion hides the progress bar either way.
 */
package com.evnevia.fmimpacto909.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.evnevia.fmimpacto909.R
import com.evnevia.fmimpacto909.adapter.ProgAdapter
import com.evnevia.fmimpacto909.model.Prog

class FragmentProgramacion : Fragment() {

    private lateinit var db: FirebaseFirestore
    private lateinit var adapter: ProgAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        db = FirebaseFirestore.getInstance()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_programacion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvProgramas = view.findViewById<RecyclerView>(R.id.list)

        rvProgramas.setHasFixedSize(true)
        adapter = ProgAdapter()
        rvProgramas.adapter = adapter

        // This must run after the adapter is assigned, because the success listener calls
        // adapter.setData and an unassigned lateinit property would throw.
        load()
    }

    private fun load() {

        db.collection("programas")
            .document("OKXWNf26GLdzMkh5gYT69834bcz1")
            .collection("programas")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->

                val list = arrayListOf<Prog>()

                snapshot.documents.forEach {
                    // The `!!` throws if toObject returns null; fields missing from a document
                    // fall back to Prog's empty-string defaults.
                    list.add(it.toObject(Prog::class.java)!!)
                }

                adapter.setData(list)

            }
            .addOnFailureListener {
                // No message once the fragment was detached before the failure arrived.
                activity?.let { Toast.makeText(it, R.string.msg_sww, Toast.LENGTH_LONG).show() }
            }
            .addOnCompleteListener {
                // Runs after either success or failure, so the spinner always hides, unless the
                // view was destroyed before the query finished.
                view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
            }
    }
}
