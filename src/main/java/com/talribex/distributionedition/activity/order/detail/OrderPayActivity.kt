/*
 * Shows a payment QR code for an order: either the normal order payment or, when the "premiumId"
 * extra is positive, a price-difference payment. loadData fetches the matching bean through API,
 * keeps it in a field, rebuilds infoItems, and then switches to the content or error page.
 * onContentReady reads that stored bean and list to set the price text and QR image and to bind
 * the info list. The save button asks for storage permission, captures the whole window and
 * inserts it into the media store.
 */
package com.talribex.distributionedition.activity.order.detail

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.util.ActionClose
import app.util.PermissionDeniedAction
import app.util.QrCodeUtils
import app.util.StorageDeniedAction
import app.util.ToastUtil
import app.util.applySizeSpan
import app.util.dpToPxRounded
import app.util.formatTimestamp

import permission.requestPermissions

import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.OrderPayBean
import com.talribex.distributionedition.bean.OrderPayPremiumBean
import com.talribex.distributionedition.request.API

import kotlinx.android.synthetic.main.activity_order_pay.*
import kotlinx.android.synthetic.main.item_order_pay_info.view.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
 * 收款码
 */
class OrderPayActivity : DynamicActivity() {

    /**
     * Only one of these two beans is filled per screen, picked by premiumId, and onContentReady
     * reads the same one.
     */
    private var orderPayBean: OrderPayBean? = null
    private var orderPayPremiumBean: OrderPayPremiumBean? = null

    override fun getActionBarTitle() = "收款"

    override fun getMainLayoutId() = R.layout.activity_order_pay

    override suspend fun loadData() {
        // A missing "premiumId" extra reads as 0, so it takes the normal-order path; a missing
        // "orderCode" makes the !! throw.
        if (premiumId <= 0) {
            API.getOrderPayCode(orderCode!!, false).also {
                orderPayBean = it.data
                // If data is null, the error page is shown instead of the content page.
                orderPayBean?.run {
                    fillOrderInfo(this)
                    showContentPage()
                } ?: showErrorPage()
            }
        } else {
            API.getOrderPremiumCode(orderCode!!, false).also {
                orderPayPremiumBean = it.data
                orderPayPremiumBean?.run {
                    fillPremiumInfo(this)
                    showContentPage()
                } ?: showErrorPage()
            }
        }
    }

    /**
     * Retrying repeats the whole load, and each fill method clears infoItems first, so rows never
     * pile up.
     */
    override suspend fun retryLoad() {
        loadData()
    }

    override fun onContentReady() {
        // The price text is the number_sign resource followed by the price of whichever bean
        // premiumId selects, with a size span from 0 to 1 applied to the start of the string.
        UI_OrderPrice.text = (
            ("${resources.getString(R.string.number_sign)}${orderPayPremiumBean?.price}".takeIf { premiumId > 0 }
                ?: "${resources.getString(R.string.number_sign)}${orderPayBean?.price}").toString()).applySizeSpan(
            14.dpToPxRounded(),
            0,
            1
        )
        // For the price difference, payQrcode is encoded as given; a null value passes null to
        // setImageBitmap.
        if (premiumId > 0) {
            UI_OrderPriceDesc.text = "差价金额"
            UI_PayCode.setImageBitmap(
                orderPayPremiumBean?.payQrcode?.let {
                    QrCodeUtils.createQrBitmap(it)
                }
            )
        }else {
            UI_OrderPriceDesc.text = "收款金额"

            // Only the part of image after its first comma is encoded: "ab,XYZ" gives "XYZ". With
            // no comma, indexOf returns -1, so substring starts at 0 and the whole string is used.
            val index = orderPayBean?.image?.indexOf(",")
            UI_PayCode.setImageBitmap(
                if (index != null) {
                    orderPayBean?.image?.substring(
                        index + 1,
                        orderPayBean?.image?.length ?: 0
                    )?.let {
                        QrCodeUtils.createQrBitmap(
                            it
                        )
                    }
                } else {
                    null
                }
            )
        }
        // Clicks reach this activity's onClick, which routes them by view.
        UI_SaveImage.setOnClickListener(this)
        UI_OrderPayInfoRv.layoutManager = LinearLayoutManager(this@OrderPayActivity)
        // The adapter reads infoItems directly, so the row count is always the list's current
        // size.
        UI_OrderPayInfoRv.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_order_pay_info,
                        parent,
                        false
                    )
                )
            }

            override fun getItemCount() = infoItems.size

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                infoItems[position].run {
                    // Each key gets a full-width colon added before it is shown.
                    holder.rootView.UI_Key.text = "${this.first}："
                    holder.rootView.UI_Value.text = this.second
                }
            }

        }
    }

    /**
     * Shared by both fill methods and the adapter; each fill method replaces its contents as a
     * whole.
     */
    private val infoItems = ArrayList<Pair<String, String?>>()

    private fun fillOrderInfo(order: OrderPayBean) {
        infoItems.clear()
        infoItems.add(Pair<String, String?>("订单编号", order.orderCode))
        // Type and weight are joined with "kg" added, e.g. typeName "A" and weight 5 give "A5kg".
        infoItems.add(Pair<String, String?>("类型重量", "${order.typeName}${order.weight}kg"))
        // The product-name row is added only when the name is not null or blank, so this list has
        // three or four rows.
        if (order.orderName.isNullOrBlank().not()) {
            infoItems.add(Pair<String, String?>("商品名称", order.orderName))
        }

        infoItems.add(
            Pair<String, String?>(
                "下单时间",
                order.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss")
            )
        )
    }

    private fun fillPremiumInfo(order: OrderPayPremiumBean) {
        infoItems.clear()
        infoItems.add(Pair<String, String?>("订单编号", order.orderCode))


        // The amount gets a yuan suffix here, while the header price uses the number sign instead.
        infoItems.add(Pair<String, String?>("差价金额", "${order.price}元"))
        infoItems.add(Pair<String, String?>("差价备注", order.remark))

        infoItems.add(
            Pair<String, String?>(
                "补差价时间",
                order.createTime.formatTimestamp("yyyy-MM-dd HH:mm:ss")
            )
        )
    }

    /**
     * Both extras are read from the intent on first use and then cached.
     */
    private val orderCode by lazy { intent.getStringExtra("orderCode") }
    private val premiumId by lazy { intent.getIntExtra("premiumId", 0) }

    private fun saveImage() {
        // The permission request and every toast run on the main dispatcher.
        launch(Dispatchers.Main) {
            // shared by both denial callbacks
            val onDenied = {
                ToastUtil.showCenteredToast(
                    this@OrderPayActivity,
                    "存储权限已禁用，保存失败"
                )
            }
            // The trailing lambda runs only once the permission is granted.
            requestPermissions(
                *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onShowRationale = ActionClose.instance,
                onPermissionDenied = StorageDeniedAction(onDenied, this@OrderPayActivity),
                onNeverAskAgain = PermissionDeniedAction(onDenied, this@OrderPayActivity)
            ) {
                // A failed capture or insert (null uri) tells the user the save failed.
                try {
                    // insertImage returns the new image's URI string, or null when the insert
                    // fails.
                    val uri = MediaStore.Images.Media.insertImage(
                        contentResolver,
                        captureScreen(this@OrderPayActivity),
                        "title",
                        "description"
                    )
                    ToastUtil.showCenteredToast(this@OrderPayActivity, if (uri != null) "保存成功" else "保存失败")
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showCenteredToast(this@OrderPayActivity, "保存失败")
                }
            }
        }
    }

    /**
     * Draws the full decor view, action bar included, into an RGB_565 bitmap. This format has no
     * alpha and uses two bytes per pixel. If the view has no size yet, createBitmap throws, and
     * the catch in saveImage handles it.
     */
    private fun captureScreen(ctx: Activity): Bitmap {
        val decorView = ctx.window.decorView
        val decorWidth = decorView.width
        val decorHeight = decorView.height
        val bitmap = Bitmap.createBitmap(decorWidth, decorHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        decorView.draw(canvas)
        return bitmap
    }

    override fun onClick(v: View?) {
        // The base class handles the click first; this class then handles only the save button.
        super.onClick(v)
        when (v) {
            UI_SaveImage -> {
                saveImage()
            }
        }
    }
}
