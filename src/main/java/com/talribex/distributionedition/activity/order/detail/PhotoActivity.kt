/*
 * Lets the user take up to three camera photos for an order, compresses each one, uploads them in
 * parallel with QiNiuUploader, posts the returned values through API.postOrderImage, and then
 * calls API.pickup or API.delivery depending on the "type" extra. Intent extras set up the screen;
 * photoList is shared by the grid adapter, the camera result, photo deletion and the upload, and
 * it is only changed on the main thread. takePhoto must run before onActivityResult, because it
 * records the target file in lastPhotoFile for that callback to use.
 */
package com.talribex.distributionedition.activity.order.detail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.request.API
import app.util.ActionNotify
import app.util.CameraDeniedAction
import app.util.CameraDeniedFallback
import app.util.compress
import app.util.log
import app.util.showToast
import app.util2.QiNiuUploader
import delivery.DeliveryNotifier
import permission.requestPermission
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoActivity : StaticActivity() {
    /**
     * Holds the compressed JPEG files that are shown in the grid and later uploaded; they live in
     * externalCacheDir and are deleted when removed or when the activity is destroyed.
     */
    @JvmField
    val photoList: ArrayList<File> = ArrayList()
    private val orderCode by lazy { intent.getStringExtra("orderCode") ?: "" }
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * When true, the submit button stays disabled until at least one photo exists.
     */
    private val isRequired by lazy { intent.getBooleanExtra("required", false) }
    private val orderState by lazy { intent.getIntExtra("orderState", 0) }

    // 1 = pickup, 2 = delivery
    private val actionName: String
        get() = when (type) {
            1 -> "取件"
            2 -> "送达"
            else -> ""
        }

    @JvmField
    val requestCode: Int = 103
    /**
     * The capture intent writes to EXTRA_OUTPUT and the result intent does not carry the path, so
     * the pending file is remembered here between takePhoto and onActivityResult.
     */
    private var lastPhotoFile: File? = null

    override fun getMainLayoutId(): Int = R.layout.activity_photo

    override fun initContent() {
        findViewById<TextView>(R.id.UI_ActionBar_Title).text = "拍照$actionName"
        findViewById<TextView>(R.id.UI_PhotoCount).text = "${photoList.size}/3"
        findViewById<Button>(R.id.UI_Submit).text = "确认$actionName"
        // An optional photo step can be submitted straight away with no photos.
        findViewById<Button>(R.id.UI_Submit).isEnabled = !isRequired
        findViewById<Button>(R.id.UI_Submit).setOnClickListener(this)

        findViewById<RecyclerView>(R.id.UI_Recycler).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.UI_Recycler).adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = layoutInflater.inflate(R.layout.item_order_detail_photo, parent, false)
                return ViewHolder(view)
            }

            // Adds one trailing "add" cell while there are fewer than three photos: 2 photos give
            // 3 items (positions 0 and 1 are photos, 2 is the add cell), while 3 photos give 3
            // items and no add cell. The three-photo limit is enforced only here.
            override fun getItemCount(): Int = photoList.size.let { if (it < 3) it + 1 else it }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val itemView = holder.itemView
                // The position equal to photoList.size can only be the trailing add cell.
                if (photoList.size == position) {
                    itemView.findViewById<ImageView>(R.id.UI_Del).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.UI_Image).setImageResource(R.drawable.shape_rect_add_photo)
                    // Recycled views may still hold a listener from their previous role, so both
                    // branches reset the listener they do not use.
                    itemView.findViewById<ImageView>(R.id.UI_Del).setOnClickListener(null)
                    itemView.findViewById<RelativeLayout>(R.id.UI_Root_Container).setOnClickListener { onAddPhotoClick() }
                } else {
                    itemView.findViewById<ImageView>(R.id.UI_Del).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.UI_Image).setImageURI(Uri.fromFile(photoList[position]))
                    itemView.findViewById<RelativeLayout>(R.id.UI_Root_Container).setOnClickListener(null)
                    // The captured position stays valid because each deletion calls
                    // notifyDataSetChanged, which rebinds every cell.
                    itemView.findViewById<ImageView>(R.id.UI_Del).setOnClickListener { deletePhoto(position) }
                }
            }
        }
    }

    private fun onAddPhotoClick() {
        // takePhoto runs only from the granted callback.
        requestPermission(this, arrayOf(Manifest.permission.CAMERA), ActionNotify.instance,
            CameraDeniedAction(null, this), CameraDeniedFallback(null, this)) { takePhoto() }
    }

    private fun takePhoto() {
        try {
            // A timestamp name keeps each capture in its own file.
            val photoFile = File(externalCacheDir, "${System.currentTimeMillis()}.jpg")
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match a FileProvider declared for "$packageName.provider"; if
                // it does not, getUriForFile throws and the catch below shows a toast.
                putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@PhotoActivity, "$packageName.provider", photoFile))
            }
            startActivityForResult(intent, requestCode)
            // Set only after the camera actually starts, so a failed launch leaves the previous
            // value in place.
            lastPhotoFile = photoFile
        } catch (_: Exception) {
            showToast("无法打开相机")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val photoFile = lastPhotoFile ?: return
                    launch {
                        showLoadingDialog()
                        withContext(Dispatchers.Default) {
                            compress(photoFile, 524288)
                        }
                        // The list is changed on the main thread, where the grid reads it.
                        photoList.add(photoFile)
                        dismissLoadingDialog()
                        // Safe calls allow for the views being absent after the coroutine resumes.
                        findViewById<RecyclerView>(R.id.UI_Recycler)?.adapter?.notifyDataSetChanged()
                        findViewById<TextView>(R.id.UI_PhotoCount)?.text = "${photoList.size}/3"
                        if (photoList.isNotEmpty()) findViewById<Button>(R.id.UI_Submit)?.isEnabled = true
                    }
                } catch (_: Exception) { }
            }
        }
    }

    private fun deletePhoto(position: Int) {
        photoList[position].delete()
        photoList.removeAt(position)
        findViewById<RecyclerView>(R.id.UI_Recycler).adapter?.notifyDataSetChanged()
        findViewById<TextView>(R.id.UI_PhotoCount).text = "${photoList.size}/3"
        // When the last photo is removed, the button returns to its initial state.
        if (photoList.isEmpty()) findViewById<Button>(R.id.UI_Submit).isEnabled = !isRequired
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == findViewById<Button>(R.id.UI_Submit)) uploadAndSubmit()
    }

    private fun uploadAndSubmit() {
        if (!isRequired || photoList.isNotEmpty()) {
            showLoadingDialog()
            launch {
                // Only reachable when photos are optional: it skips uploading and goes straight to
                // pickup or delivery.
                if (photoList.isEmpty()) {
                    submitPhotos(null)
                    return@launch
                }

                // A missing token ends the coroutine silently; invokeOnCompletion still closes the
                // dialog.
                val token = QiNiuUploader.fetchToken(this@PhotoActivity) ?: return@launch

                // Each file starts its own concurrent upload in the activity's scope; results keep
                // the order of photoList.
                val uploads = photoList.map { file ->
                    async {
                        log("---${file.name}图片大小 上传 -- ", "UI->PhotoActivity")
                        QiNiuUploader.uploadFile(token, file)
                    }
                }

                // all awaits each upload in turn and stops at the first null; when none is null,
                // awaitAll returns the finished values in list order, so the cast to non-null
                // strings holds.
                if (uploads.all { it.await() != null }) {
                    @Suppress("UNCHECKED_CAST")
                    submitPhotos(uploads.awaitAll() as List<String>)
                } else {
                    this@PhotoActivity.showToast("上传失败")
                }

            }.invokeOnCompletion {
                // Runs on every way the job ends, including early returns, failures and
                // cancellation.
                dismissLoadingDialog()
            }
        }
    }

    /**
     * A null list means no photos were taken; a failed image post stops here without pickup or
     * delivery.
     */
    private suspend fun submitPhotos(list: List<String>?) {
        if (list != null) {
            val postResult = API.postOrderImage(orderState, orderCode, list, false)
            if (!postResult.isOk()) return
        }
        // A type other than 1 or 2 sends nothing further and the screen stays open.
        if (type == 1) {
            val pickupResult = API.pickup(orderCode, false)
            if (pickupResult.isOk()) {
                showToast("${actionName}成功")
                finish()
            }
        } else if (type == 2) {
            val deliverResult = API.delivery(orderCode, false)
            if (deliverResult.isOk()) {
                // Only the delivery path notifies DeliveryNotifier.
                DeliveryNotifier.onDelivered(orderCode)
                showToast("${actionName}成功")
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Cached photos are not kept after the screen closes, whether or not they were submitted.
        photoList.forEach { it.delete() }
        super.onDestroy()
    }
}
