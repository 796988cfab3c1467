/*
 * Top-level builders for the app's dialogs: loading, confirm, text input, import source and output
 * mode. Each one inflates its layout into a Dialog with the CustomDialog style and wires click
 * listeners that report to a DialogInPutListener or lambda and then dismiss. Each ends with
 * setCustomDialogAttributes, which sets the content view, cancel rules, gravity and size. The
 * dialog is returned unshown, so the caller must call show(). The import dialog also checks
 * isPurchased and asks for storage permission before choiceFile opens the system picker.
 */
package com.melteto.pdfexpert.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.activity.FromOtherAppDescribeActivity
import com.melteto.pdfexpert.utils.choiceFile
import com.melteto.pdfexpert.utils.isPurchased

/**
 * Sets the cancel behavior and content view, then writes gravity, width and height into the
 * window's attributes object in place. A null contentView or window makes the !! throw. Returns
 * null in every case.
 */
fun setCustomDialogAttributes(
    dlg: Dialog,
    contentView: View?,
    gravity: Int,
    canceledOnTouchOutside: Boolean,
    cancelable: Boolean,
    width: Int,
    height: Int
): TextView? {
    dlg.setCanceledOnTouchOutside(canceledOnTouchOutside)
    dlg.setCancelable(cancelable)
    dlg.setContentView(contentView!!)

    val window = dlg.window
    val attributes = window!!.attributes
    attributes.gravity = gravity
    attributes.width = width
    attributes.height = height
    return null
}

fun getLoadingDialog(context: Context, toastStr: String?): Dialog {
    // A dim of -1 keeps the style's own dim, since only values of 0 or more are applied. This
    // dialog can be cancelled by back but not by a touch outside.
    return getLoadingDialog(context, toastStr, false, true, -1.0f)
}

fun getLoadingDialog(
    context: Context,
    toastStr: String?,
    canceledOnTouchOutside: Boolean,
    cancelable: Boolean,
    backgroundDim: Float
): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog).also{
        if (backgroundDim >= 0) {
            it.window!!.setDimAmount(backgroundDim)
        }
    }
    val v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
    val tvToast = v.findViewById<TextView>(R.id.tv_toast)
    // Null or empty text falls back to a generic loading label.
    if (!TextUtils.isEmpty(toastStr)) {
        tvToast.text = toastStr
    } else {
        tvToast.text = "loading…"
    }
    setCustomDialogAttributes(
        dialog,
        v,
        Gravity.CENTER,
        canceledOnTouchOutside,
        cancelable,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    return dialog
}


/**
 * Each text view is hidden when its string is null or empty, so a dialog with no cancelStr shows
 * only the confirm button. The listener is called before the dialog is dismissed. onConfirm gets
 * no input here, so its parameter is null.
 */
fun getVerifyDialog(
    context: Context, title: String?, hint: String?, cancelStr: String?, confirmStr: String?,
    canceledOnTouchOutside: Boolean, cancelable: Boolean, listener: DialogInPutListener?
): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    val view = View.inflate(context, R.layout.dialog_verify, null)
    val tv_title = view.findViewById<TextView>(R.id.tv_title)
    val tv_hint = view.findViewById<TextView>(R.id.tv_hint)
    val tv_confirm = view.findViewById<TextView>(R.id.tv_confirm)
    val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
    if (title == null || title.isEmpty()) {
        tv_title.visibility = View.GONE
    } else {
        tv_title.visibility = View.VISIBLE
        tv_title.text = title
    }
    if (hint == null || hint.isEmpty()) {
        tv_hint.visibility = View.GONE
    } else {
        tv_hint.visibility = View.VISIBLE
        tv_hint.text = hint
        // LinkMovementMethod lets link spans in the hint respond to taps.
        tv_hint.movementMethod = LinkMovementMethod.getInstance()
    }
    if (cancelStr == null || cancelStr.isEmpty()) {
        tv_cancel.visibility = View.GONE
    } else {
        tv_cancel.visibility = View.VISIBLE
        tv_cancel.text = cancelStr
    }

    if (confirmStr == null || confirmStr.isEmpty()) {
        tv_confirm.visibility = View.GONE
    } else {
        tv_confirm.visibility = View.VISIBLE
        tv_confirm.text = confirmStr
    }
    tv_confirm.setOnClickListener {
        listener?.onConfirm()
        dialog.dismiss()
    }
    tv_cancel.setOnClickListener {
        listener?.onCancel()
        dialog.dismiss()
    }

    setCustomDialogAttributes(
        dialog,
        view,
        Gravity.CENTER,
        canceledOnTouchOutside,
        cancelable,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    return dialog
}

/**
 * The input field keeps its own inputType and filters when those arguments are null, and starts
 * with oldStr as text and hintStr as hint. Outside taps never close this dialog, but back does.
 */
fun getInputDialog(
    context: Context,
    inputType: Int?,
    filters: Array<InputFilter>?,
    title: String?,
    hintStr: String?,
    oldStr: String?,
    listener: DialogInPutListener?
): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    val view = View.inflate(context, R.layout.dialog_input, null)
    if (title == null || title.isEmpty()) {
        view.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
    } else {
        view.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.tv_title).text = title
    }
    if (inputType != null) {
        view.findViewById<ClearEditText>(R.id.cedtv_input).inputType = inputType
    }
    if (filters != null) {
        view.findViewById<ClearEditText>(R.id.cedtv_input).filters = filters
    }
    view.findViewById<ClearEditText>(R.id.cedtv_input).hint = hintStr
    view.findViewById<ClearEditText>(R.id.cedtv_input).setText(oldStr)
    view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
        // The keyboard is hidden while the field is still attached; then the dialog is dismissed,
        // and only afterwards does the listener get the text, which may be empty.
        KeyboardUtils.hideSoftInput(view.findViewById<ClearEditText>(R.id.cedtv_input))
        dialog.dismiss()
        listener?.onConfirm(view.findViewById<ClearEditText>(R.id.cedtv_input).text.toString())
    }
    view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
        KeyboardUtils.hideSoftInput(view.findViewById<ClearEditText>(R.id.cedtv_input))
        dialog.dismiss()
        listener?.onCancel()
    }

    setCustomDialogAttributes(
        dialog,
        view,
        Gravity.CENTER,
        false,
        true,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    return dialog
}

/**
 * A Fragment is resolved to its host activity, which must be attached for requireActivity to
 * succeed, and an Activity is used as it is.
 */
fun getImportWayDialog(
    activityOrFragment: Any,
    fileType: Int,
    callback: ((type: Int) -> Unit)? = null
): Dialog {
    val context = when (activityOrFragment) {
        is Fragment -> activityOrFragment.requireActivity()
        is Activity -> activityOrFragment
        else -> {
            null!!
        }
    }
    val dialog = Dialog(context, R.style.CustomDialog)
    val view = View.inflate(context, R.layout.dialog_choose_the_way, null)
    val tv_from_files = view.findViewById<TextView>(R.id.tv_from_files)
    val tv_from_wechat = view.findViewById<TextView>(R.id.tv_from_wechat)
    val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
    // The dialog is dismissed on every tap, whether or not isPurchased holds or permission is
    // granted. The picker opens only once the STORAGE group is granted, and its result goes back
    // to activityOrFragment with fileType as the request code.
    tv_from_files.setOnClickListener {
        if (isPurchased(context)) {
            PermissionUtils.permission("STORAGE")
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        choiceFile(activityOrFragment, fileType)
                    }

                    override fun onDenied() {
                        ToastUtils.showShort("no File Permission")
                    }
                }).request()
        }
        dialog.dismiss()
    }
    // Opens the activity that describes importing from other apps, again only when isPurchased is
    // true.
    tv_from_wechat.setOnClickListener {
        if (isPurchased(context)) {
            context.startActivity(
                Intent(
                    context,
                    FromOtherAppDescribeActivity::class.java
                )
            )
        }
        dialog.dismiss()
    }
    tv_cancel.setOnClickListener {
        dialog.dismiss()
    }

    // Shown as a full-width sheet at the bottom of the screen.
    setCustomDialogAttributes(
        dialog,
        view,
        Gravity.BOTTOM,
        false,
        true,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    return dialog
}

/**
 * Each option passes its extension to callback and dismisses; cancel dismisses without calling
 * back.
 */
fun getSelectModeDialog(
    context: Context,
    callback: ((type: String) -> Unit)? = null
): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    val view = View.inflate(context, R.layout.dialog_select_mode, null)
    val tv_word = view.findViewById<TextView>(R.id.tv_word)
    val tv_excel = view.findViewById<TextView>(R.id.tv_excel)
    val tv_ppt = view.findViewById<TextView>(R.id.tv_ppt)
    val tv_txt = view.findViewById<TextView>(R.id.tv_txt)
    val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
    tv_word.setOnClickListener {
        callback?.invoke("docx")
        dialog.dismiss()
    }
    tv_excel.setOnClickListener {
        callback?.invoke("xlsx")
        dialog.dismiss()
    }
    tv_ppt.setOnClickListener {
        callback?.invoke("pptx")
        dialog.dismiss()
    }
    tv_txt.setOnClickListener {
        callback?.invoke("txt")
        dialog.dismiss()
    }
    tv_cancel.setOnClickListener {
        dialog.dismiss()
    }

    setCustomDialogAttributes(
        dialog,
        view,
        Gravity.BOTTOM,
        false,
        true,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    return dialog
}

/**
 * Holds nothing; the dialog builders are the top-level functions above.
 */
class DialogHelper {
    companion object {


    }
}
