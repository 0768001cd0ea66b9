/*
 * Shows a slide-in panel where the user either picks a preset status from a list or types one, and
 * sends it for a bound group to the server. bindGroup must run before any send, because both the
 * list callback and the Enter key read the lateinit group. Each send shows a progress dialog and
 * calls ApiClient.editGroupStatus. On success it hands the returned status text and image to the
 * StringPairListener and slides the panel away. A failure or missing connection offers a retry
 * that repeats the same send.
 */
package dorvevan

import adapters.ItemCallback
import adapters.StatusAdapter
import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import animation.AnimatorHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper
import app.model.ApiResponse
import app.model.GroupResponse
import app.model.Room
import app.model.UserStatus
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import belvidor.resources.Resources2

class CustomStatusView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private var rootView: View? = null
    private var statusAction: StringPairListener? = null
    /**
     * Set only by bindGroup; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var group: Room

    init {
        setUp()
    }

    private fun setUp(){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(R.layout.view_status, null)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(context, linearLayoutManager.orientation)
        rootView?.findViewById<RecyclerView>(Resources2.Id.recyclerView)?.let {
            it.setLayoutManager(linearLayoutManager)
            it.addItemDecoration(dividerItemDecoration)
        }
        // Picking a preset sends that status's id together with its text; a null id or text throws
        // on the !! checks.
        val itemCallback = object: ItemCallback {
            override fun onItemSelected(status: UserStatus) {
                val groupId = group.id!!
                val statusId = status.id!!
                sendStatus(groupId, statusId, status.status!!)
            }
        }
        val statusAdapter = StatusAdapter(context, itemCallback)
        rootView?.findViewById<RecyclerView>(Resources2.Id.recyclerView)?.setAdapter(statusAdapter)
        // The preference must hold a JSON array string of statuses; it is parsed once here, so
        // later changes to it are not shown until the view is rebuilt.
        val statusListStr = utilities.getPreference(context, "status") as String
        // The TypeToken subclass carries the generic List<UserStatus> type, so Gson builds
        // UserStatus objects instead of generic maps.
        val type = StatusListTypeToken().type
        val statuses = Gson().fromJson<Any>(statusListStr, type) as MutableList<UserStatus>
        statusAdapter.statuses = statuses
        rootView?.findViewById<EditText>(Resources2.Id.status)?.setOnKeyListener { _, keyCode, event ->
            when {
                // Only the key-down of Enter sends, so the matching key-up does not send a second
                // time; returning true consumes the key so no newline is entered.
                event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER -> {
                    val statusStr = rootView?.findViewById<EditText>(Resources2.Id.status)?.text?.toString()?.trim()
                    // Typed text is sent with an empty status id, unlike a preset pick, which
                    // carries the preset's id.
                    sendStatus(group.id!!, "", statusStr)
                    return@setOnKeyListener true
                }
                else -> return@setOnKeyListener false
            }
        }
        // The edit icon clears the field and focuses it for typing a new status.
        rootView?.findViewById<ImageView>(Resources2.Id.edit)?.setOnClickListener {
            rootView?.findViewById<EditText>(Resources2.Id.status)?.setText("")
            rootView?.findViewById<EditText>(Resources2.Id.status)?.requestFocus()
        }
        rootView?.findViewById<EditText>(Resources2.Id.status)?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The smiley is marked selected and the edit icon shown only while the field has
                // text, e.g. typing "a" shows the icon and deleting it hides it again.
                rootView?.findViewById<ImageView>(Resources2.Id.smiley)?.isSelected = editable != null && editable.isNotEmpty()
                if (editable != null)
                    rootView?.findViewById<ImageView>(Resources2.Id.edit)?.visibility = if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

           override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

           }

        })
        addView(rootView)
    }

    fun bindGroup(group: Room, statusAction: StringPairListener){
        this.group = group
        this.statusAction = statusAction
        // A group without a status shows an empty field.
        rootView?.findViewById<EditText>(Resources2.Id.status)?.setText(if(group.status != null) group.status else "")
        // Repeats the text watcher's rule here so the edit icon matches the bound text right away.
        rootView?.findViewById<ImageView>(Resources2.Id.edit)?.visibility = if(rootView?.findViewById<EditText>(Resources2.Id.status)?.text!!.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Show the status view.
     */
    fun show(){
        showAnimated()
    }

    /**
     * Hide the status view.
     */
    fun hide(){
        hideAnimated()
        utilities.hideKeyboard(rootView?.findViewById<EditText>(Resources2.Id.status))
    }

    private fun showAnimated(){
        val animator = AnimatorHelper.animate(this, "translationY", 250, 300f, 0f)
        animator.start()
        // The view is made visible at once so the slide up from 300 px below is seen from its
        // start.
        visibility = View.VISIBLE
    }

    private fun hideAnimated(){
        val animator = AnimatorHelper.animate(this, "translationY", 250, 0f, 1000f)
        animator.start()
        // GONE is delayed by the 250 ms animation length, so the slide down to 1000 px plays out
        // before the view leaves layout.
        postDelayed({visibility = View.GONE}, 250)
    }

    /**
     * Sends the new status of the group to the server.
     *
     * @param groupId the group id in which the status changed.
     * @param statusId the status id.
     * @param status the status string.
     */
    private fun sendStatus(groupId: String, statusId: String, status: String?){
        // The dialog is dismissed on every path of both callbacks, including before a retry, which
        // opens its own dialog.
        val  progressDialog = utilities.showProgressDialog(context, context.getString(R.string.please_wait))
        // The hosting context must be MainActivity, otherwise this cast throws.
        val batteryLevel = (context as MainActivity).batteryLevel
        ApiClient.editGroupStatus(groupId, statusId, status, System.currentTimeMillis().toString(), utilities.getTimeZoneId(), batteryLevel,object : JsonCallback {
            override fun onSuccess(`object`: Any?) {
                val response = `object` as ApiResponse<GroupResponse>
                // handleResponse returns a pair whose first value is whether an error occurred and
                // whose second is whether it was a missing connection.
                val errorAndNetPair = utilities.handleResponse(context!!, response)
                val noInternet = errorAndNetPair.second
                val hasError = errorAndNetPair.first
                if(hasError){
                    // Only a missing connection gets a retry dialog here; other errors leave the
                    // panel open with nothing more done in this method.
                    if(noInternet) {
                        DialogHelper.showNoInternetDialog(context!!) {
                            sendStatus(groupId, statusId, status)
                        }
                    }
                }
                else{
                    // The listener receives the status text and image from the server response,
                    // not the values typed or picked locally.
                    if(statusAction != null) statusAction?.onPairSelected(response.data?.group?.status, response.data?.group?.statusImage)
                    hide()
                }
                progressDialog.dismiss()
            }

            override fun onFailure(`object`: Any?) {
                DialogHelper.showNoInternetDialog(context!!) {
                    sendStatus(groupId, statusId, status)
                }
                progressDialog.dismiss()
            }

        })
    }

    /**
     * Declared as a named subclass so the generic type argument is kept at runtime for Gson.
     */
    class StatusListTypeToken : TypeToken<List<UserStatus>>()
}
