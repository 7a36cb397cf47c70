/*
 * Screen with a form that either creates a new record or, when an "expressId" extra is present,
 * edits an existing one whose fields are filled from the intent extras. onCreate fills the form
 * and requests the group list. The returned names and ids fill two index-aligned lists that the
 * group picker dialog uses. Picking an image goes through Matisse, and onActivityResult previews
 * it, then compresses it on a worker thread into a local file held in imagePath. On commit the
 * form is validated and any new image is uploaded first; the returned path is then sent with the
 * other fields to the add or edit call, and success returns RESULT_OK and closes the screen.
 */
package cn.calnovo.ty.ui.outlets

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.BitmapUtil
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.FileStorage
import cn.calnovo.ty.util.GifSizeFilter
import cn.calnovo.ty.util.ToastUtil
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.filter.Filter
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File
import java.io.FileOutputStream

class AddExpressActivity : BaseActivity() {

    /**
     * Request code passed to Matisse and matched in onActivityResult to recognise the picker's
     * result.
     */
    private val REQUEST_CODE_CHOOSE = 23

    /**
     * Server-side image path sent when no new file was picked. It stays empty in create mode,
     * holds the extra in edit mode, and is cleared by the delete button.
     */
    private var mImgPath = ""
    /**
     * Local compressed file of the newly picked image. Null means there is no new image, so commit
     * skips the upload.
     */
    private var imagePath: File? = null
    /** Compresses the last picked image; commit waits for it, so it never sends a partial file. */
    private var mCompress: Thread? = null
    /**
     * Group names and ids are filled together by groupList, so the same index gives a group's name
     * and its id.
     */
    private val mGItems = ArrayList<String>()
    private var mGItemIds = ArrayList<String>()

    /**
     * Index chosen in the group dialog. -1 means none is chosen, which blocks commit only in
     * create mode.
     */
    private var mCheckedIndex = -1
    /**
     * Non-null only when editing. It selects edit mode in onCreate and the edit branch on commit.
     */
    private var mExpressId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_express)

        mExpressId = intent?.getStringExtra("expressId")
        if (mExpressId == null) {
            setAppTitle("新增快递员信息")
        } else {
            setAppTitle("修改快递员信息")

            findViewById<EditText>(R.id.etName).setText(intent?.getStringExtra("expressName"))
            findViewById<EditText>(R.id.etCard).setText(intent?.getStringExtra("expressIdcard"))
            findViewById<EditText>(R.id.etTel).setText(intent?.getStringExtra("expressTel"))
            findViewById<EditText>(R.id.etJobNo).setText(intent?.getStringExtra("expressJobno"))
            findViewById<TextView>(R.id.tvGName).text = intent?.getStringExtra("expressGname")
            // The group id is kept in the view's tag. In edit mode commit reads it from here, so
            // it is the extra's value until the dialog replaces it.
            findViewById<TextView>(R.id.tvGName).tag = intent?.getStringExtra("expressGid")
            findViewById<EditText>(R.id.etDes).setText(intent?.getStringExtra("expressDes"))
            // The extra holds a path that is prefixed with ApiService.URI for loading only. The
            // path stays in mImgPath and is submitted unchanged when no new image is picked.
            mImgPath = intent?.getStringExtra("expressImg") ?: ""
            if (mImgPath != "") {
                findViewById<ImageView>(R.id.ivDelete).visibility = View.VISIBLE
                Glide.with(this@AddExpressActivity)
                    .load(ApiService.URI + mImgPath)
                    .error(R.mipmap.icon_update_img)
                    .into(findViewById<ImageView>(R.id.ivUpdateImg))
            }
        }
        // The group list arrives asynchronously. Until it does, mGItems is empty and tapping the
        // group field does nothing.
        ApiService.groupList(object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(t: Any?) {
                t as List<Map<String, Any>>
                // Both lists are cleared and refilled in the same loop to keep their indices
                // aligned.
                mGItems.clear()
                mGItemIds.clear()
                for (g in t) {
                    mGItems.add(DataUtil.getString(g["name"]))
                    mGItemIds.add(DataUtil.getString(g["id"]))
                }
            }
        })

        initEvent()
    }

    private fun initEvent() {

        findViewById<TextView>(R.id.tvGName)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (mGItems.isEmpty()) return
                    val items = mGItems.toTypedArray()
                    // mCheckedIndex persists across openings, so reopening the dialog marks the
                    // previous choice, or nothing while it is -1.
                    val builder = QMUIDialog.CheckableDialogBuilder(this@AddExpressActivity)
                        .setCheckedIndex(mCheckedIndex)
                        .addItems(
                            items, DialogInterface.OnClickListener { dialog, which ->
                                mCheckedIndex = which
                                findViewById<TextView>(R.id.tvGName).text = mGItems[which]
                                // Stores the id in the tag as well, so a group changed in edit
                                // mode reaches editSuser.
                                findViewById<TextView>(R.id.tvGName).tag = mGItemIds[which]
                                dialog.dismiss()
                            })
                    builder.create(R.style.QMUI_Dialog).show()
                }
            })

        findViewById<TextView>(R.id.btnCommit)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mCompress?.join()
                    val name = findViewById<EditText>(R.id.etName).text.toString().trim()
                    // Only name and phone are required. ID card, job number and description may be
                    // sent empty.
                    if (TextUtils.isEmpty(name)) {
                        ToastUtil.showShort("请输入真实姓名")
                        return
                    }
                    val tel = findViewById<EditText>(R.id.etTel).text.toString().trim()
                    if (TextUtils.isEmpty(tel)) {
                        ToastUtil.showShort("请输入手机号码")
                        return
                    }

                    val card = findViewById<EditText>(R.id.etCard).text.toString().trim()
                    val jobNo = findViewById<EditText>(R.id.etJobNo).text.toString().trim()
                    val des = findViewById<EditText>(R.id.etDes).text.toString().trim()

                    if (mExpressId == null) {
                        if (mCheckedIndex == -1) {
                            ToastUtil.showShort("请选择分组")
                            return
                        }

                        // With no new image, mImgPath is always empty in create mode, so the
                        // record is added without an image.
                        if (imagePath == null) {
                            ApiService.addSuser(mGItemIds[mCheckedIndex],tel,name,card,jobNo,mImgPath,des, object : ApiService.Companion.PostHttpCallback() {
                                override fun onSuccess(t: Any?) {
                                    // Activity.RESULT_OK is the signal to the caller that data
                                    // changed.
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                            })
                        } else {
                            // The group id is read before the upload starts, so the callback uses
                            // the group that was selected at commit time.
                            val gid = mGItemIds[mCheckedIndex]
                            ApiService.uploadImg("icon",imagePath!!,object :
                                ApiService.Companion.PostHttpCallback() {
                                override fun onSuccess(t: Any?) {
                                    // The upload's result, converted with DataUtil.getString,
                                    // becomes the image path stored with the record.
                                    ApiService.addSuser(gid,tel,name,card,jobNo,DataUtil.getString(t),des, object : ApiService.Companion.PostHttpCallback() {
                                        override fun onSuccess(t: Any?) {
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }

                                    })
                                }

                            })
                        }
                    } else {

                        // Without a new image, the existing server path in mImgPath is kept, or an
                        // empty one if the user deleted it.
                        if (imagePath == null) {
                            val gid = findViewById<TextView>(R.id.tvGName).tag.toString().trim()
                            ApiService.editSuser(gid,mExpressId!!,tel,name,card,jobNo,mImgPath,des,object : ApiService.Companion.PostHttpCallback() {
                                override fun onSuccess(t: Any?) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                            })
                        } else {
                            ApiService.uploadImg("icon",imagePath!!,object : ApiService.Companion.PostHttpCallback() {
                                override fun onSuccess(t: Any?) {
                                    // Unlike the create branch, the group tag is read only after
                                    // the upload succeeds.
                                    val gid = findViewById<TextView>(R.id.tvGName).tag.toString().trim()
                                    ApiService.editSuser(gid,mExpressId!!,tel,name,card,jobNo,DataUtil.getString(t),des,object : ApiService.Companion.PostHttpCallback() {
                                        override fun onSuccess(t: Any?) {
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }

                                    })
                                }

                            })
                        }
                    }
                }
            })

        findViewById<ImageView>(R.id.ivUpdateImg)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Allows a single image only, with camera capture enabled through the file
                    // provider authority given here.
                    Matisse.from(this@AddExpressActivity)
                        .choose(MimeType.ofImage(), false)
                        .countable(true)
                        .capture(true)
                        .captureStrategy(CaptureStrategy(true, "cn.calnovo.ty.fileProvider"))
                        .maxSelectable(1)
                        .addFilter(GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                        .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(0.85f)
                        .imageEngine(GlideEngine())
                        .forResult(REQUEST_CODE_CHOOSE)
                }

            })

        findViewById<ImageView>(R.id.ivDelete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<ImageView>(R.id.ivDelete).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivUpdateImg)
                        .setImageResource(R.mipmap.icon_update_img)
                    // Both the new file and, in edit mode, the previous image are dropped.
                    imagePath = null
                    mImgPath = ""
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and other request codes leave the current image and imagePath
        // untouched.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {

            findViewById<ImageView>(R.id.ivDelete).visibility = View.VISIBLE
            // Because maxSelectable is 1, the first result is the only one.
            val uri = Matisse.obtainResult(data).get(0)
            Glide.with(this@AddExpressActivity)
                .load(uri)
                .into(findViewById<ImageView>(R.id.ivUpdateImg))

            // Compress the picked image into a local file off the main thread
            mCompress = Thread {
                // imagePath is set before writing, so it names the target file even while
                // compression is still running. For this reason commit joins the thread before
                // reading it.
                imagePath = FileStorage().createIconFile()
                try {
                    val bm =
                        MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    var bitmap: Bitmap=  BitmapUtil.doCompressImage(bm);
                    val fos = FileOutputStream(imagePath)
                    // The already-compressed bitmap is written as a JPEG at quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // On any failure no file is used, and commit falls back to mImgPath.
                    imagePath = null
                }
            }
            mCompress!!.start()
        }
    }
}
