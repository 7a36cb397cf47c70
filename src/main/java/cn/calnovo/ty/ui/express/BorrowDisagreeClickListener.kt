/*
 * Click handler for the refuse button of a borrow request. No request id is passed, so only the
 * state string tells the server which answer this is, and a failed call leaves the panel showing.
 */
package cn.calnovo.ty.ui.express

import android.view.View

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService

/**
 * Refuses the borrow request shown in layoutBorrow: responBike state "0". The panel hides once the
 * server has the answer.
 */
class BorrowDisagreeClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        ApiService.responBike("0", object : ApiService.Companion.PostHttpCallback() {

            override fun onSuccess(any: Any?) {
                activity.findViewById<View>(R.id.layoutBorrow).visibility = View.GONE
            }
        })
    }

}
