/*
 * Runs the profile-editing screen: it fills the form from the user JSON stored in preferences,
 * lets the user change the picture and saves name, email and picture to the server, and it can
 * also deactivate the account. Tapping the picture area asks the activity's PermissionHelper for
 * storage permission, and a grant opens a dialog to choose camera or gallery. Both results come
 * back to onActivityResult under request codes 10002 and 10003 and go on to the cropper, whose
 * result becomes the preview. The imageUri field links these steps, and saveProfile reads it to
 * decide whether a picture is uploaded.
 */
package app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import app.userstats.DialogHelper.showNoInternetDialog
import app.model.AppSettings
import app.model.ApiResponse
import app.model.User
import connection.ApiClient
import connection.JsonCallback
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.PermissionHelper
import utilities.getPreference
import utilities.putPreference
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.isValidEmail
import utilities.logout
import utilities.showProgressDialog
import java.util.ArrayList

class ProfileFragment : BaseFragment(),View.OnClickListener{
    /**
     * Points first at the camera's output entry or the gallery pick, then at the cropped image;
     * when it is non-null at save time, its image is uploaded. If cropping is cancelled, it keeps
     * the uncropped URI.
     */
    private var imageUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_profile, container,false)!!
        // Reads the user saved as JSON under the "user" key, which saveProfile rewrites after a
        // successful update.
        val userAsJson = getPreference(context!!, "user") as String?
        val user = Gson().fromJson(userAsJson, User::class.java)
        rootView.findViewById<EditText>(R.id.fullname).setText(user.fullname ?: "")
        rootView.findViewById<EditText>(R.id.email).setText(user.email ?: "")
        rootView.findViewById<EditText>(R.id.phoneNumber).setText(user.mobileNumber ?: "")
        // The phone number is shown read-only; saveProfile sends only the name and email.
        rootView.findViewById<EditText>(R.id.phoneNumber).isEnabled = false

        // A target height of 0 makes Picasso scale to a width of 300 pixels and keep the aspect
        // ratio; the placeholder shows until the image loads.
        Picasso.with(context).load(user.profilePic)
            .placeholder(R.drawable.ic_profilepic_placeholder).resize(300, 0)
            .into(rootView.findViewById<RoundedImageView>(R.id.profilePicture))

        (activity as MainActivity).permissionHelper = PermissionHelper(context, object : PermissionHelper.PermissionCallback {
            // The request code is ignored here; the permission request in onClick uses code 1.
            override fun onPermissionGranted(requestCode: Int) {
                showImageSourceDialog()
            }

            // Rationale, denial and never-ask do nothing, so the screen stays as it is and no
            // picture dialog opens.
            override fun onPermissionRationale(requestCode: Int) {

            }

            override fun onPermissionDenied(requestCode: Int, perms: ArrayList<String>) {

            }

            override fun onPermissionNeverAsk(requestCode: Int) {

            }

        })

        val backImageView = rootView.findViewById<ImageView>(R.id.back)
        // All four clickable views send their taps to this fragment's onClick, which tells them
        // apart.
        backImageView.setOnClickListener(this)

        val profileLayout = rootView.findViewById<LinearLayout>(R.id.profilePictureLayout)
        profileLayout.setOnClickListener(this)

        val saveTextView = rootView.findViewById<TextView>(R.id.save)
        saveTextView.setOnClickListener(this)

        val deactivateAccount = rootView.findViewById<RelativeLayout>(R.id.deactivateAccount)
        deactivateAccount.setOnClickListener(this)

        return rootView
    }

    override fun onClick(view: View?) {
        // Finds the source by comparing the clicked view with each view looked up again from the
        // fragment's root.
        if (view == this.view?.findViewById<ImageView>(R.id.back)) {
            activity!!.onBackPressed()
        } else if (view == this.view?.findViewById<TextView>(R.id.save)) {
            val fullname = this.view?.findViewById<EditText>(R.id.fullname)?.text.toString().trim()
            val email = this.view?.findViewById<EditText>(R.id.email)?.text.toString().trim()

            // The name is checked before the email, and only the first failed check shows a
            // dialog; the request is sent only when both pass.
            if (TextUtils.isEmpty(fullname)) {
                android.support.v7.app.AlertDialog.Builder(context!!).setMessage(getString(R.string.fullname_should_not_be_empty))
                    .setPositiveButton(context!!.getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> }).create().show()
            } else if (!email.isValidEmail(true)) {
                android.support.v7.app.AlertDialog.Builder(context!!).setMessage(getString(R.string.email_is_not_valid))
                    .setPositiveButton(context!!.getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> }).create().show()
            } else {
                saveProfile(fullname, email)
            }
        } else if (view == this.view?.findViewById<LinearLayout>(R.id.profilePictureLayout)) {
            // The rationale string is passed for the helper to show if needed, and request code 1
            // marks this request.
            val permissions = arrayListOf("android.permission.WRITE_EXTERNAL_STORAGE")
            (activity as MainActivity).permissionHelper?.requestPermissions(permissions, getString(R.string.the_application_needs_to_access_your_gallery), 1)
        } else if (view == this.view?.findViewById<RelativeLayout>(R.id.deactivateAccount)) {
            deactivateAccount()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are dropped, so imageUri keeps whatever value it had before the other
        // activity started.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode){
                // Picked from the gallery
                10003 -> {
                    handleGalleryResult(data)
                }
                // Taken with the camera
                10002 -> {
                    cropCapturedImage()
                }
                // The cropper returns a new URI for the cropped image; it replaces imageUri and is
                // shown in the preview.
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    imageUri = result.getUri()
                    view?.findViewById<RoundedImageView>(R.id.profilePicture)?.setImageURI(imageUri)
                }
                else -> {}
            }
        }
    }

    private fun showImageSourceDialog() {
        val options = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_library))
        val builder = AlertDialog.Builder(context)
        // The tapped option is found by comparing its label text, not its position.
        builder.setItems(options, DialogInterface.OnClickListener { dialog, item ->
            if (options[item] == getString(R.string.take_photo)) {
                launchCamera()
            } else if (options[item] == getString(R.string.choose_from_library)) {
                pickFromGallery()
            }
        })
        builder.show()
    }

    private fun launchCamera() {
        val values = ContentValues()
        // Inserting empty values creates a new MediaStore image entry. The camera writes the photo
        // there, so cropCapturedImage reads it from the field rather than from the result intent.
        imageUri = context!!.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, 10002)
    }

    private fun handleGalleryResult(data: Intent?) {
        imageUri = data!!.data
        // Passing this fragment sends the crop result back to this fragment's onActivityResult
        // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).start(context, this)
    }

    private fun cropCapturedImage() {
        CropImage.activity(imageUri).start(context, this)
    }

    private fun pickFromGallery() {
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(pickIntent, 10003)
    }

    private fun saveProfile(fullname: String, email: String) {
        // The progress dialog is dismissed at the end of both callbacks, whatever the outcome.
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        var profileBitmap: Bitmap? = null
        if (imageUri != null) {
            // The whole image is decoded into a bitmap on the calling thread; if imageUri is null,
            // no picture is sent.
            profileBitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, imageUri)
        }

        ApiClient.updateUserProfile(fullname, email, profileBitmap, object: JsonCallback {
            override fun onSuccess(response: Any?) {
                val serverResponse = response as ApiResponse<AppSettings>
                // handleResponse returns a pair: the first value says whether the response is an
                // error, the second whether a retry should be offered. An error without retry
                // shows nothing further here.
                val responseStatus = handleResponse(activity, serverResponse)
                val hasError = responseStatus.first
                val shouldRetry = responseStatus.second
                if (hasError) {
                    if (shouldRetry) {
                        // Error 1018: the profile picture could not be uploaded
                        if (serverResponse.error?.code == 1018) {
                            // Error code 1018 shows an upload-failed message with no retry. Any
                            // other retryable error opens the no-internet dialog, whose action
                            // calls saveProfile again with the same name and email and reads
                            // imageUri again.
                            android.support.v7.app.AlertDialog.Builder(context!!).setMessage(getString(R.string.file_was_not_uloaded))
                                .setPositiveButton(context!!.getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> }).create().show()
                        } else {
                            showNoInternetDialog(context) { saveProfile(fullname, email) }
                        }
                    }
                } else {
                    val responseData = serverResponse.data
                    val user = responseData?.user
                    // Both objects are stored as JSON, and the "user" entry is what onCreateView
                    // reads the next time the screen opens.
                    putPreference(context!!, "user", user?.toJson().toString())
                    val userDevice = responseData?.userDevice
                    putPreference(context!!, "user_device", userDevice?.toJson().toString())

                    hideKeyboard(view?.findViewById<EditText>(R.id.fullname))
                    // After a successful save the keyboard is hidden and the screen closes.
                    activity!!.onBackPressed()
                }

                loadingDialog.dismiss()
            }

            override fun onFailure(serializedErrorBody: Any?) {
                // A transport failure always offers a retry with the same arguments; each retry
                // opens its own progress dialog.
                showNoInternetDialog(context) { saveProfile(fullname, email) }
                loadingDialog.dismiss()
            }
        })
    }

    private fun deactivateAccount() {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        // Follows the same response handling as saveProfile, but a retry calls deactivateAccount
        // again and success logs the user out through logout.
        ApiClient.deactivateAccount(object: JsonCallback {
            override fun onSuccess(response: Any?) {
                val serverResponse = response as ApiResponse<Any>
                val responseStatus = handleResponse(activity, serverResponse)
                val hasError = responseStatus.first
                val shouldRetry = responseStatus.second
                if (hasError) {
                    if (shouldRetry) {
                        showNoInternetDialog(context) { deactivateAccount() }
                    }
                }else{
                    logout(context!!)
                }
                loadingDialog.dismiss()
            }

            override fun onFailure(serializedErrorBody: Any?) {
                showNoInternetDialog(context) { deactivateAccount() }
                loadingDialog.dismiss()
            }
        })
    }

}
