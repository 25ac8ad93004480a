/*
 * Shows the current user's profile screen: a collapsing app bar whose large avatar shrinks while
 * scrolling, a hosted SettingsFragment, and a flow to replace the avatar. The avatar flow runs
 * pickAvatar, then takePicture (the camera writes into tempFile through FileProvider) or
 * takeFromGallery, then onActivityResult, which sends the image to CropImage and uploads the
 * cropped file as a multipart form through ConnectorHttp.client. Upload status is written into
 * progressText by toast, and the avatar stays at half alpha until a finished upload restores it.
 * While uploading is true, back and done need a second press within 3 seconds. Leaving with
 * SharedConfig.reload set clears the cache and Person.IAM and restarts StartupActivity.
 */
package obmevio.omega

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.net.toFile

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.abs
import kotlin.math.roundToInt

import obmevio.omega.permissions.runWithPermissions
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.weak

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class ProfileActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout
    private val settingsFragment = SettingsFragment()

    private var appBarExtended = true

    /**
     * Guards the one-time computation of startAvatarAnimatePointY and animateWeight.
     * startAvatarAnimatePointY is the scroll fraction where shrinking begins, and animateWeight
     * maps the rest of the range onto 0..1. With an app bar height of 600, an avatar of 300 and a
     * scroll range of 450, the start is about 0.67 and the weight is 3.
     */
    private var isCalculated = false
    private var startAvatarAnimatePointY = 0f
    private var animateWeight = 0f
    /**
     * These are pixel sizes from dimension resources. They are read in onCreate before the offset
     * listener can use them.
     */
    private var EXPAND_AVATAR_SIZE = 0f
    private var COLLAPSE_IMAGE_SIZE = 0f

    /**
     * readyToExit is armed by a first back or done press during an upload and cleared 3 seconds
     * later. uploading is true from the start of a request until either OkHttp callback runs.
     */
    private var readyToExit = false
    private var uploading = false

    private lateinit var avatarBig: ImageView

    private lateinit var progressText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The camera's file outlives a recreation while the camera app is open.
        tempFile = savedInstanceState?.getString("tempFile")?.let { File(it) }

        EXPAND_AVATAR_SIZE = resources.getDimension(R.dimen.expanded_image_size)
        COLLAPSE_IMAGE_SIZE = resources.getDimension(R.dimen.collapsed_image_size)

        progressText = findViewById(R.id.progressText)

        avatarBig = findViewById(R.id.avatarBig)
        // Loads the current user's large image into the header avatar.
        Glide.with(this).load(Person.IAM.visualBig()).into(avatarBig)

        findViewById<FloatingActionButton>(R.id.changeAvatar).setOnClickListener { pickAvatar() }

        toolbar = findViewById(R.id.anim_toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayUseLogoEnabled(true)
        }

        appBarLayout = findViewById(R.id.app_bar_layout)
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener {
            _, verticalOffset ->
            appBarExtended = abs(verticalOffset) <= 200
            invalidateOptionsMenu()

            // This runs in the first offset callback rather than in onCreate because
            // appBarLayout.height is only known after layout.
            if (!isCalculated) {
                startAvatarAnimatePointY = abs((appBarLayout.height - EXPAND_AVATAR_SIZE) / appBarLayout.totalScrollRange)
                animateWeight = 1f / (1f - startAvatarAnimatePointY)
                isCalculated = true
            }

            // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, so
            // this fraction runs from 0 to 1.
            val percentageValue = abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
            updateViews(percentageValue)
        })

        findViewById<FloatingActionButton>(R.id.doneBtn).setOnClickListener { done() }

        supportFragmentManager.beginTransaction().replace(R.id.settings, settingsFragment).commit()
    }

    private fun updateViews(percentOffset: Float) {
        // Rescales the fraction so the avatar shrink runs from startAvatarAnimatePointY up to 1.
        // Below that point the value is held at 0, so the avatar keeps EXPAND_AVATAR_SIZE. With
        // start 0.4 and offset 0.7: (0.7 - 0.4) * 1.67 ≈ 0.5, halfway to the collapsed size.
        val newPercentValue = ((percentOffset - startAvatarAnimatePointY) * animateWeight).coerceAtLeast(0f)
        val newSize = EXPAND_AVATAR_SIZE - (EXPAND_AVATAR_SIZE - COLLAPSE_IMAGE_SIZE) * newPercentValue
        // The width-to-height ratio grows from 0.7 at full expansion to 1.0 when collapsed. At an
        // offset of 0.5 it is 0.85, so a height of 200 gives a width of 170.
        val scaleWeight = 0.7 + percentOffset * (1 - 0.7)

        val layoutParams = avatarBig.layoutParams
        // A relayout is requested only when the rounded height changes, not on every scroll pixel.
        if (layoutParams.height != newSize.roundToInt()) {
            layoutParams.height = newSize.roundToInt()
            layoutParams.width = (newSize * scaleWeight).roundToInt()
            avatarBig.requestLayout()
        }
    }

    private fun pickAvatar() {
        val takePhoto: String = getString(R.string.take_photo)
        val chooseFromGallery: String = getString(R.string.choose_from_gallery)
        val cancel: String = getString(R.string.cancel)

        val options = arrayOf<CharSequence>(takePhoto, chooseFromGallery, cancel)
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.choose_your_profile_picture))
            // The picked label is matched against the strings, not the index. Camera and gallery
            // each hand their action to runWithPermissions with the permission they need.
            setItems(options) { dialog, which ->
                when {
                    options[which] == takePhoto -> this@ProfileActivity.runWithPermissions(android.Manifest.permission.CAMERA) {
                        takePicture()
                    }
                    options[which] == chooseFromGallery -> this@ProfileActivity.runWithPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE) {
                        takeFromGallery()
                    }
                    options[which] == cancel -> dialog.dismiss()
                }
            }
        }.show()
    }

    /**
     * Holds the file the camera writes into. takePicture sets it, onSaveInstanceState saves it,
     * and onActivityResult reads it for PHOTO_AVATAR.
     */
    var tempFile: File? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tempFile", tempFile?.path)
    }

    /**
     * createTempFile inserts a unique part between the prefix and ".jpg", so two calls in the same
     * second still get different names. If getExternalFilesDir returns null, the default temporary
     * directory is used.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val filename = "avatar_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(filename, ".jpg", storageDir)
    }


    internal fun takePicture() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(packageManager)?.also {
                val photoFile = createImageFile()
                tempFile = photoFile
                // The camera app runs in another process, so it gets a content URI rather than a
                // path. The authority must equal the one declared for the FileProvider.
                val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "obmevio.omega.provider",
                        photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, PHOTO_AVATAR)
            }
        }
    }

    internal fun takeFromGallery() {
        val img = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        img.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(img, PICK_AVATAR)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The crop screen answers with its own request code, so its result is handled separately
        // from the camera and gallery results.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                avatarBig.setImageURI(resultUri)
                // Half alpha marks the upload in progress. Only toast with isDone true restores
                // full alpha.
                avatarBig.alpha = .5F
                uploadImagesToServer(resultUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Log.d(TAG, error?.message ?: "unknown error", error)
                toast(getString(R.string.error_retry), false)
            }
        } else if (requestCode == PHOTO_AVATAR || requestCode == PICK_AVATAR) {
            if (resultCode == Activity.RESULT_OK) {
                var imageURI: Uri? = null
                when (requestCode) {
                    PICK_AVATAR -> {
                        val uri = data?.data
                        // A gallery result without data leaves imageURI null and falls into the
                        // error branch below.
                        if(uri != null) imageURI = uri
                    }
                    PHOTO_AVATAR -> {
                        // tempFile is kept in the saved state, so it is there after a recreation
                        // while the camera was open.
                        imageURI = Uri.fromFile(tempFile)
                    }
                }

                if (imageURI == null) {
                    Log.d(TAG, "can't get image")
                    toast(getString(R.string.error_retry), true)
                } else {
                    // Crops to a 7:10 aspect ratio. The result comes back here under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(imageURI).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(7, 10).start(this)
                }
            } else {
                Log.d(TAG, "can't fetch image")
                toast(getString(R.string.error_retry), true)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Get real file path from URI
     *
     * @param contentUri uri of image
     * @return path of file
     */
    private fun getRealPathFromUri(contentUri: Uri?): String? {
        if (contentUri == null) {
            return null
        }
        var result: String? = null
        val cursor = contentResolver.query(contentUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                result = cursor.getString(colIndex)
            }
            cursor.close()
        }
        return result
    }

    private fun uploadImagesToServer(avatar: Uri) {

        // toFile accepts only file-scheme URIs. The path's extension decides the MIME type.
        val file = avatar.toFile()
        val filePath = file.path
        val fileType = getMimeType(filePath)
        val fileName = file.name

        // An unknown type aborts before uploading is set, so back and done are not held.
        if (fileType == null) {
            Log.d(TAG, "unknown data type")
            toast(getString(R.string.error_retry), false)
            return
        }
        uploading = true

        toast(getString(R.string.uploading), false)

        val fileData = file.asRequestBody(fileType.toMediaTypeOrNull())
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, fileData)
                .build()

        val request = Request.Builder()
                .url("https://server.example/upload/avatar/")
                .post(requestBody)
                .build()

        // The callbacks reach the activity only through ref, which may be null. In that case their
        // messages are skipped.
        val ref by weak<ProfileActivity>(this)

        // OkHttp runs these callbacks off the main thread, which is why toast routes view changes
        // through UI.dispatch.
        ConnectorHttp.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                uploading = false
                val msg = e.message ?: "unknown"
                Log.d(TAG, msg)
                ref?.toast(getString(R.string.error_retry), false)
            }

            override fun onResponse(call: Call, response: Response) {
                uploading = false
                // Only success passes isDone true, which clears the text and restores alpha.
                // Failures leave the message and the half-alpha avatar in place.
                if (response.isSuccessful) {
                    ref?.toast(getString(R.string.done), true)
                } else {
                    ref?.toast(getString(R.string.upload_fail), false)
                }
            }
        })
    }

    /**
     * For example, "/pics/avatar_1.jpg" yields "jpg" and then "image/jpeg". An extension the map
     * doesn't know gives null.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * The message is set through UI.dispatch. When isDone is true, a second dispatch with 5000L
     * clears the text and resets the avatar alpha.
     */
    private fun toast(msg: String?, isDone: Boolean) {
        val ref by weak<ProfileActivity>(this)
        UI.dispatch {
            ref?.progressText?.text = msg
        }
        if (isDone) {
            UI.dispatch({
                progressText.text = ""
                avatarBig.alpha = 1F
            }, 5000L)
        }
    }

    override fun onBackPressed() {
        // During an upload, the first press only warns and arms readyToExit for 3 seconds. A
        // second press within that window falls through to leaving. Without an upload, a pending
        // reload goes through closeProfile.
        if (uploading && !readyToExit) {
            // uploading avatar
            Toast.makeText(this, getString(R.string.abort_upload_and_continue), Toast.LENGTH_SHORT).show()
            readyToExit = true
            Handler().postDelayed({ readyToExit = false }, 3000)
        } else {
            // back
            if (SharedConfig.reload) {
                closeProfile()
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun done() {
        if (uploading && !readyToExit) {
            // uploading avatar
            Toast.makeText(this, getString(R.string.abort_upload_and_continue), Toast.LENGTH_SHORT).show()
            readyToExit = true
            Handler().postDelayed({ readyToExit = false }, 3000)
        } else {
            // done
            val appPreferences = getSharedPreferences("obmevio", Context.MODE_PRIVATE)
            try {
                appPreferences.edit().putInt(StartupActivity.FIRSTRUN_SETTINGS, 3).apply()
            } catch (e: Exception) {
                appPreferences.edit().remove(StartupActivity.FIRSTRUN_SETTINGS).apply()
            }
            closeProfile()
        }
    }

    private fun closeProfile() {
        // The reload flag is reset first, so later closes don't repeat the restart. The cache,
        // locale and Person.IAM are refreshed before StartupActivity is started. finish runs in
        // every case.
        if (SharedConfig.reload) {
            SharedConfig.reload = false
            ConnectorHttp.cache.cleanup()
            SharedConfig.updateLocale(this)
            Person.IAM = null
            this.startActivity(Intent(this, StartupActivity::class.java))
        }
        finish()
    }

    companion object {
        const val TAG = "ProfileActivity"
        /**
         * These request codes tell camera results from gallery results in onActivityResult. They
         * must differ from each other and from CropImage's code.
         */
        const val PICK_AVATAR = 17
        const val PHOTO_AVATAR = 19
    }
}
