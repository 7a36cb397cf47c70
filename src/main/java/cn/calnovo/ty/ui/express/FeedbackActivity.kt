/*
 * Lets the user write feedback text, attach up to three images picked through Matisse, and submit
 * them. mBitmaps backs a four-column grid and holds the chosen image URIs, followed by a
 * placeholder URI that opens the picker while free slots remain. mSelectable counts the free
 * slots, and both the delete handler and onActivityResult keep it in step with the list. On
 * commit, text alone goes straight to ApiService.feedback. With images attached, each one is
 * re-encoded to a JPEG file, the files are uploaded first, and the returned strings are passed to
 * the feedback call while a loading dialog stays up.
 */
package cn.calnovo.ty.ui.express

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.BitmapUtil
import cn.calnovo.ty.util.FileStorage
import cn.calnovo.ty.util.GifSizeFilter
import cn.calnovo.ty.util.ToastUtil
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.filter.Filter
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.activity_feedback.*
import java.io.File
import java.io.FileOutputStream

@SuppressLint("CheckResult")
class FeedbackActivity : BaseActivity() {


    /**
     * Binds mBitmaps by reference, so every change to that list needs a notifyDataSetChanged call
     * before it shows.
     */
    lateinit var mAdapter: CommonAdapter<Uri>
    
    /**
     * Resource URI of the add-image icon, compared by equality to tell the placeholder apart from
     * real images in mBitmaps.
     */
    lateinit var mAddBitmap: Uri
    
    lateinit var showDialog: QMUITipDialog

    /**
     * Free slots, from 3 down to 0; at commit, the value 3 is read as meaning no image is
     * attached.
     */
    var mSelectable = 3

    /**
     * Rebuilt on each commit with one JPEG file per real image, in grid order.
     */
    val mImgFiles = ArrayList<File>()
    /**
     * Selected image URIs, with mAddBitmap last whenever fewer than three images are held.
     */
    val mBitmaps = ArrayList<Uri>()

    /**
     * Lets onActivityResult recognise the picker's result.
     */
    private val REQUEST_CODE_CHOOSE = 23


    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_feedback)

        setAppTitle("异常反馈")

        // Builds an android.resource URI so Glide loads the bundled icon the same way as a picked
        // image.
        val resourcePath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                applicationContext.packageName + "/" + R.mipmap.icon_update_img
        mAddBitmap = Uri.parse(resourcePath)

        // Starts with only the placeholder, matching mSelectable = 3.
        mBitmaps.add(mAddBitmap)

        mAdapter = object : CommonAdapter<Uri>(this, R.layout.item_bitmap, mBitmaps) {

            override fun convert(holder: ViewHolder?, uri: Uri?, position: Int) {

                Glide.with(this@FeedbackActivity)
                        .load(uri)
                        .into(holder?.getView<ImageView>(R.id.iv_img))

                // While more images can be picked, the last item is the "add image" placeholder
                if (mSelectable > 0 && position == mBitmaps.size - 1) {
                    // The placeholder has no delete button, and tapping it opens the picker.
                    holder?.setVisible(R.id.iv_delete, false)
                    holder?.setOnClickListener(R.id.layoutData, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            add()
                        }
                    })
                } else {
                    holder?.setVisible(R.id.iv_delete, true)
                    // Replaces any add listener left on a recycled holder, so tapping a real image
                    // does nothing.
                    holder?.setOnClickListener(R.id.layoutData, object : View.OnClickListener {
                        override fun onClick(v: View) {}
                    })

                    holder?.setOnClickListener(R.id.iv_delete, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Example: with [a, b, c] and no slots free, deleting b leaves [a, c]
                            // and mSelectable 1, and then the placeholder is appended.
                            mBitmaps.removeAt(position)
                            mSelectable += 1

                            // The contains check stops a second placeholder from being added when
                            // one is already present.
                            if (mSelectable > 0 && !mBitmaps.contains(mAddBitmap)) {
                                mBitmaps.add(mAddBitmap)
                            }

                            mAdapter.notifyDataSetChanged()
                        }
                    })
                }
            }
        }
        recyclerView.adapter = mAdapter
        // Four columns fit three images plus the placeholder in one row.
        recyclerView.layoutManager = GridLayoutManager(this, 4)

        // One loading dialog is reused across commits; the upload failure handler or the final
        // feedback call's onFinish cancels it.
        showDialog = QMUITipDialog.Builder(mContext)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).create()

        initEvent()
    }


    private fun initEvent() {
        etFeedback.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Shows the raw, untrimmed length, while the check at commit uses the trimmed
                // text.
                tvCount.text = "${s?.length}" + "/300"
            }
        })

        btnCommit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var feedbackStr = etFeedback.text.toString()

                // Trimming before the checks makes whitespace-only input count as empty.
                feedbackStr = feedbackStr.trim()

                if (TextUtils.isEmpty(feedbackStr)) {
                    ToastUtil.showShort("请输入反馈内容...")
                    return
                }

                // Rejects 300 or more characters, so 299 trimmed characters is the longest text
                // accepted.
                if (feedbackStr.length >= 300) {
                    ToastUtil.showShort("请输入反馈内容超出限定长度...")
                    return
                }

                // Three free slots means no image was picked, so feedback is sent with three empty
                // image strings, with no upload and no dialog.
                if (mSelectable == 3) {

                    ApiService.feedback(feedbackStr, "", "", "",
                            object : ApiService.Companion.PostHttpCallback() {
                                override fun onSuccess(data: Any?) {
                                    onBackPressed()
                                }
                            })
                } else {
                    // The dialog stays up through image encoding, the upload and the feedback
                    // call.
                    if (!showDialog.isShowing) showDialog.show()

                    var file: File?

                    mImgFiles.clear()
                    // One try wraps the whole loop. A failure on any image stops the remaining
                    // conversions, and nothing is sent: the user is told instead.
                    try {
                        mBitmaps.forEach {

                            // Skips the placeholder, which is a bundled icon, not a picked image.
                            if (it != mAddBitmap) {

                                file = FileStorage().createIconFile()

                                // use closes the stream even if decoding or compressing throws;
                                // quality 100 is the highest JPEG quality.
                                FileOutputStream(file).use { out ->
                                    BitmapUtil.getBitmapFromUri(this@FeedbackActivity, it)
                                            .compress(Bitmap.CompressFormat.JPEG, 100, out)
                                }

                                mImgFiles.add(file!!)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (showDialog.isShowing) showDialog.cancel()
                        ToastUtil.showShort("图片处理失败，请重新选择")
                        return
                    }

                    // The upload runs first because the feedback call needs the image strings it
                    // returns.
                    ApiService.uploadImgs("feedback", mImgFiles,
                            object : ApiService.Companion.PostHttpCallback(false) {
                                override fun onSuccess(data: Any?) {
                                    var img = ""
                                    var img1 = ""
                                    var img2 = ""
                                    (data as List<String>).let {

                                        for (i in 0 until data.size) {

                                            when (i) {
                                                0 -> {
                                                    img = data[0]
                                                }
                                                1 -> {
                                                    img1 = data[1]
                                                }
                                                2 -> {
                                                    img2 = data[2]
                                                }
                                                else -> {
                                                }
                                            }
                                        }

                                        ApiService.feedback(feedbackStr, img, img1, img2,
                                                object : ApiService.Companion.PostHttpCallback(false) {
                                                    override fun onSuccess(data: Any?) {
                                                        onBackPressed()
                                                    }

                                                    // Cancels the loading dialog once the feedback call
                                                    // finishes.
                                                    override fun onFinish() {
                                                        super.onFinish()

                                                        if (showDialog.isShowing) showDialog.cancel()
                                                    }
                                                })
                                    }
                                }

                                // A failed upload means the feedback call is never made, so the
                                // dialog is cancelled here instead.
                                override fun onFailure(errorNo: Int, strMsg: String?) {
                                    super.onFailure(errorNo, strMsg)

                                    if (showDialog.isShowing) showDialog.cancel()
                                }

                            })
                }
            }
        })

        ivFeedback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

            }
        })
    }

    /**
     * Opens the image picker limited to the remaining slots, and does nothing when none are free.
     * Camera capture goes through the named file provider authority, and the picker is locked to
     * portrait.
     */
    fun add() {
        if (mSelectable in 1..3) {
            Matisse.from(this)
                    .choose(MimeType.ofImage(), false)
                    .countable(true)
                    .capture(true)
                    .captureStrategy(
                            CaptureStrategy(true, "cn.calnovo.ty.fileProvider"))
                    .maxSelectable(mSelectable)
                    .addFilter(GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                    .gridExpectedSize(
                            resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(GlideEngine())
                    .forResult(REQUEST_CODE_CHOOSE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            // Drops the last item before appending the results; that item is the placeholder,
            // since add() is reachable only by tapping it.
            mBitmaps.removeAt(mBitmaps.size - 1)
            for (item in Matisse.obtainResult(data)) {
                // Each returned URI uses one slot. For example, picking two from [placeholder]
                // with 3 free gives [a, b] and mSelectable 1, and the size check below then
                // appends the placeholder.
                mSelectable -= 1
                mBitmaps.add(item)
            }
            // With three images no placeholder is added, so the grid shows three deletable images
            // and mSelectable is 0.
            if (mBitmaps.size < 3) mBitmaps.add(mAddBitmap)

            mAdapter.notifyDataSetChanged()
        }
    }
}
