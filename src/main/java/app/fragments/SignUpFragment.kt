/*
 * Collects the full name and an optional profile photo during sign-up and sends them to
 * ApiClient.updateUserProfile. The form is prefilled from the "user" preference, and proceed stays
 * enabled only while the trimmed name is non-empty. Adding a photo starts with a storage
 * permission request through the PermissionHelper registered on LoginActivity. Once it is granted,
 * the user picks camera or gallery, each result goes to the CropImage cropper, and the cropped URI
 * in selectedImageUri becomes the picture to upload. On success, the returned user and device are
 * stored and LoginActivity moves on to the location permission fragment.
 */
package app.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.theartofdev.edmodo.cropper.CropImage
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper.showNoInternetDialog
import app.model.ApiResponse
import app.model.AppSettings
import app.model.User
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.LoginActivity
import belvidor.resources.Resources2.Id
import utilities.PermissionHelper
import utilities.getPreference
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.putPreference
import utilities.showProgressDialog

class SignUpFragment : BaseFragment(), View.OnClickListener {
    /**
     * Holds whichever image URI was set last: the new MediaStore entry made for the camera, the
     * gallery pick, or the cropped result. submitSignUp decodes the upload from it and sends no
     * picture when it is null.
     */
    private var selectedImageUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater?.inflate(R.layout.fragment_signup, container, false)!!

        //Loading stored user details
        val json = context.getPreference("user") as String?
        val user = Gson().fromJson(json, User::class.java)
        val fullname = rootView.findViewById<EditText>(Id.fullname)
        fullname.setText(user.fullname ?: "")
        // The stored picture is shown first; a newly cropped image later replaces it through
        // setImageURI in onActivityResult.
        val glide = Glide.with(context)
        glide.load(user.profilePic).asBitmap().override(300,300).centerCrop().placeholder(R.drawable.ic_profilepic_placeholder)
            .into(rootView.findViewById<RoundedImageView>(Id.profilePicture))

        val proceed = rootView.findViewById<Button>(Id.proceed)
        // Proceed starts disabled when the prefilled name trims to empty, so "   " becomes "" and
        // disables it. FullNameWatcher keeps the state in step while the user types.
        proceed.isEnabled = (!TextUtils.isEmpty(rootView.findViewById<EditText>(Id.fullname).text.toString().trim()))
        rootView.findViewById<EditText>(Id.fullname).setOnKeyListener(ProceedKeyListener(rootView))
        rootView.findViewById<EditText>(Id.fullname).addTextChangedListener(FullNameWatcher(rootView))
        (getActivity() as LoginActivity).setPermissionListener(
            PermissionHelper(context, object : PermissionHelper.PermissionCallback {
                // The helper is stored on LoginActivity so that permission results reach it. A
                // grant, whatever the request code, opens the photo chooser, while denial and the
                // other outcomes do nothing.
                override fun onPermissionGranted(requestCode: Int) {
                    showPhotoOptions()
                }

                override fun onPermissionDenied(requestCode: Int, deniedPermission: ArrayList<String>) {

                }

                override fun onPermissionRationale(requestCode: Int) {
                }

                override fun onPermissionNeverAsk(requestCode: Int) {
                }
            })
        )

        rootView.findViewById<ImageView>(Id.back).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(Id.takePhoto).setOnClickListener(this)
        rootView.findViewById<Button>(Id.proceed).setOnClickListener(this)


        return rootView
    }

    override fun onClick(view: View?) {
        when (view) {
            getView()?.findViewById<ImageView>(Id.back) -> {
                getActivity()!!.onBackPressed()
            }
            getView()?.findViewById<Button>(Id.proceed) -> {
                // The name is trimmed before the check, so a name of only spaces shows the
                // empty-name dialog instead of being submitted.
                val fullname : String = getView()?.findViewById<EditText>(Id.fullname)?.text.toString().trim()
                if (TextUtils.isEmpty(fullname)) {
                    val builder = android.support.v7.app.AlertDialog.Builder(context!!)
                        .setMessage(getString(R.string.fullname_should_not_be_empty))
                        .setPositiveButton(context!!.getString(R.string.ok), EmptyNameDialogListener)
                        .create()
                    builder.show()
                }else{
                    submitSignUp(fullname)
                }
            }
            getView()?.findViewById<RelativeLayout>(Id.takePhoto) -> {
                // Request code 1 and the gallery rationale text go to the helper set up in
                // onCreateView. If LoginActivity returns no helper, the safe call skips the
                // request.
                val requestCode = 1
                val permissions = arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val permissionHelper = (getActivity() as LoginActivity).getPermissionListener()
                permissionHelper?.requestPermissions(
                    permissions,
                    getString(R.string.the_application_needs_to_access_your_gallery),
                    requestCode
                )

            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK, such as a cancelled camera, picker or crop, is ignored,
        // and selectedImageUri keeps its previous value.
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                // photo taken with the camera
                10002 -> {

                    // The camera's result data is not read, because the picture was written to the
                    // URI chosen in openCamera, which is still held in selectedImageUri.
                    cropCapturedImage()

                }

                // image picked from the gallery
                10003 -> {

                    onImagePicked(data)


                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    // The crop result's URI replaces the source URI, so submitSignUp uploads the
                    // cropped image and the preview shows it at once.
                    selectedImageUri = result.getUri()

                    getView()?.findViewById<RoundedImageView>(Id.profilePicture)?.setImageURI(selectedImageUri)
                }
            }
        }
    }


    private fun showPhotoOptions() {
        val items: Array<CharSequence> =
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_library))
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
            if (items[item] == getString(R.string.take_photo)) {
                openCamera()
            } else if (items[item] == getString(R.string.choose_from_library)) {
                pickFromGallery()

            }
        })
        builder.show()

    }


    private fun openCamera() {
        val values = ContentValues()
        // Inserting an empty ContentValues creates a blank image entry. Its URI is passed as
        // EXTRA_OUTPUT so the camera writes the full picture there, and it is kept for cropping
        // when result 10002 arrives.
        selectedImageUri =
            context!!.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri)
        startActivityForResult(intent, 10002)

    }


    private fun onImagePicked(data: Intent?) {
        // The gallery's chosen URI is stored and also handed to the cropper, whose result comes
        // back to this fragment under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        selectedImageUri = data!!.data
        CropImage.activity(selectedImageUri).start(context, this)

    }

    private fun cropCapturedImage() {
        CropImage.activity(selectedImageUri).start(context, this)
    }


    private  fun pickFromGallery() {
        //Create an Intent with action as ACTION_PICK
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Launching the Intent
        startActivityForResult(intent, 10003)
    }

    private fun submitSignUp(fullName: String) {
        val progressDialog = showProgressDialog(
            context!!, getString(R.string.please_wait)
        )
        // The bitmap is decoded on the calling thread before the request is sent. With no selected
        // image, null is passed and only the name is sent.
        val bitmap = selectedImageUri?.let {
            MediaStore.Images.Media.getBitmap(context!!.contentResolver, it)
        }

        ApiClient.updateUserProfile(fullName, null,bitmap,object : JsonCallback {
            override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ApiResponse<AppSettings>
                val pair = handleResponse(getActivity(), response)
                val hasError = pair.first
                if (hasError) {
                    val noInternet = pair.second
                    if (noInternet) {
                        // The error code is checked only when both flags from handleResponse are
                        // set. Code 1018 shows a message dialog with no retry, and any other code
                        // offers a retry that resubmits the same name. Errors without the second
                        // flag only close the progress dialog.
                        when(response.error?.code){
                            1018 -> {
                                val builder = android.support.v7.app.AlertDialog.Builder(context!!)
                                    .setMessage(getString(R.string.file_was_not_uloaded))
                                    .setPositiveButton(context!!.getString(R.string.ok), UploadErrorDialogListener)
                                    .create()
                                builder.show()
                            }
                            else ->{
                                showNoInternetDialog(context) {
                                    submitSignUp(fullName)
                                }
                            }
                        }
                    }
                } else {
                    //Storing user details
                    context.putPreference("user", response.data?.user?.toJson())
                    // Both the user and device JSON are saved before moving on, and the next step
                    // casts the activity, so the host must be LoginActivity.
                    context.putPreference("user_device", response.data?.userDevice?.toJson())
                    (getActivity() as LoginActivity).showLocationPermissionFragment()
                    hideKeyboard(getView()?.findViewById<EditText>(Id.fullname))

                }
                progressDialog.dismiss()
            }

            override fun onFailure(responseObject: Any?) {
                // The retry calls submitSignUp again, which opens a new progress dialog and
                // decodes the selected image again.
                showNoInternetDialog(context) {
                    submitSignUp(fullName)
                }
                progressDialog.dismiss()
            }


        });
    }

    private object UploadErrorDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            //nothing
        }
    }

    private object EmptyNameDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            //nothing
        }
    }

    private class ProceedKeyListener(rootView: View) : View.OnKeyListener {
        val rootView1: View
        /**
         * Only a key-down of Enter clicks proceed, so it goes through the same empty-name check
         * and submit. Other keys and key-ups return false so the field still handles them.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event?.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        // Perform action on Enter key press
                        rootView1.findViewById<Button>(Id.proceed).performClick()
                        return true
                    }
                }
            }
            return false
        }

        init {
            rootView1 = rootView
        }
    }

    class FullNameWatcher(rootView: View) : TextWatcher {
        val rootView1: View

        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, st: Int, start: Int, after: Int) {

        }

        /**
         * Runs on each edit: it trims the current text and enables proceed only if something
         * remains, so "Ann " enables it and " " disables it.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {
            val proceed = rootView1.findViewById<Button>(Id.proceed)
            proceed.isEnabled = (!TextUtils.isEmpty(s.toString().trim()))
        }

        init {
            rootView1 = rootView
        }
    }


    private var viewCache: HashMap<Any, Any>? = null

    override fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
