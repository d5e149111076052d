/*
 * A screen that lets the user edit the Firebase Realtime Database from one text field and two
 * buttons. Both click handlers read the same trimmed field, reject blank input with a toast, and
 * show a loading dialog before starting an asynchronous write. Delete removes the child of the
 * root whose key is the input. Save splits the input on commas and writes the list under "tester".
 * Each completion callback hides the dialog, clears the field on success and shows a result toast.
 */
package dtm.app.mobil.screen.fdb

import android.widget.Button
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseFragment
import dtm.app.mobil.common.view.LoadingDialog
import android.view.View

class FdbFragment : BaseFragment() {
    private val layoutId = R.layout.fdb_fragment

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // Both handlers capture this root reference, so every path they build starts at the top of
        // the database.
        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference

        view!!.findViewById<Button>(R.id.btnDelete).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // A new dialog is built on each click, but it is only shown when the input passes
                // the blank check below.
                val loading: LoadingDialog = LoadingDialog(requireActivity(), 2)
                loading.setMessage("Deleting ... Please wait...")

                var formRef: TextInputEditText = view!!.findViewById<TextInputEditText>(R.id.form_childs)
                var data = formRef.text.toString().trim()

                // Input that is empty or only whitespace trims to length zero and never reaches
                // the database.
                if(data.length > 0) {
                    loading.show()

                    // The trimmed input is the key of the child node to remove
                    var records = myRef.child(data)

                    // Removing a node also removes everything beneath it, and the result arrives
                    // later through the completion listener.
                    records.removeValue()
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(task: Task<Void>) {
                                // The dialog is dismissed before the context check, so it is not
                                // left showing when the fragment has been detached.
                                loading.dismiss()
                                // The user may have left the screen before the database answered.
                                val context = context ?: return

                                if (task.isSuccessful) {
                                    // The field is cleared only on success, so a failed entry
                                    // stays in place and can be retried.
                                    view?.findViewById<TextInputEditText>(R.id.form_childs)?.setText("")
                                    Toast.makeText(context, "Delete successful", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Delete failed: ${task.exception?.message}", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                } else Toast.makeText(requireActivity(), "Form Kosong", Toast.LENGTH_SHORT).show();
            }
        })

        view!!.findViewById<Button>(R.id.btnAddUser).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val loading: LoadingDialog = LoadingDialog(requireActivity(), 2)
                loading.setMessage("Saving ... Please wait...")

                var formRef: TextInputEditText = view!!.findViewById<TextInputEditText>(R.id.form_childs)
                var data = formRef.text.toString().trim()

                if(data.length > 0) {
                    loading.show()

                    // Comma-separated input is stored as a list under "tester"
                    var records = data.split(",")
                    var userRef = myRef.child("tester").setValue(records)

                    userRef
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(task: Task<Void>) {
                                loading.dismiss()
                                val context = context ?: return
                                if (task.isSuccessful) {
                                    view?.findViewById<TextInputEditText>(R.id.form_childs)?.setText("")
                                    Toast.makeText(context, "Saving successful", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Unlike the delete handler, this failure message does not
                                    // include the exception text.
                                    Toast.makeText(context, "Saving failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                } else Toast.makeText(requireActivity(), "Form Kosong", Toast.LENGTH_SHORT).show();
            }
        })
    }
}
