/*
 * Shows a drop-down popup menu with cancel, rename, share and delete entries, and passes the
 * chosen action to a listener. The constructor builds the window and wires its click handlers
 * once. showDown then displays it under an anchor view and stores the listener that those handlers
 * read.
 */
package com.melteto.pdfexpert.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.melteto.pdfexpert.R

/**
 * 删除、重命名、分享的选项弹窗
 */

class OptionPop constructor(context: Context) {
    lateinit var popupWindow: PopupWindow
    lateinit var context: Context
    lateinit var contentView: View
    var listener: OptionPopListener? = null

    /**
     * 初始化
     */
    init {
        this.context = context
        popupWindow = PopupWindow()
        // 设置透明背景
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isTouchable = true
        // Outside-touchable together with focusable lets a tap outside the popup, or the back key,
        // dismiss it.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        contentView = View.inflate(context, R.layout.view_pop_option, null)
        popupWindow.contentView = contentView
        setListener()
    }

    /**
     * 设置监听
     */
    private fun setListener() {
        // Each handler reads the listener when tapped, not when registered, so the one stored by
        // showDown is used. If it is still null, the tap only dismisses the popup.
        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            popupWindow.dismiss()
        }
        contentView.findViewById<TextView>(R.id.tv_rename).setOnClickListener {
            listener?.onRename()
            popupWindow.dismiss()
        }
        contentView.findViewById<TextView>(R.id.tv_share).setOnClickListener {
            listener?.onShare()
            popupWindow.dismiss()
        }
        contentView.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            listener?.onDelete()
            popupWindow.dismiss()
        }
    }

    /**
     * 向下展开
     */
    fun showDown(view: View, listener: OptionPopListener) {
        // The offset is in pixels; -16 pulls the popup up over the anchor's bottom edge.
        popupWindow.showAsDropDown(view, 0, -16)
        // This replaces any listener from an earlier showing.
        this.listener = listener
    }

    interface OptionPopListener {
        fun onRename()
        fun onShare()
        fun onDelete()
    }
}
