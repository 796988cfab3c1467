/*
 * Shows a list of files in a RecyclerView, one row per File in the given list. Each row shows the
 * name without its suffix, an icon chosen by that suffix and, when showInfo is on, the size and
 * last modified time. Clicks on the row body and on its more icon go, with the row position, to
 * the single listener set through setOnItemClickListener. The list is held by reference, and both
 * the item count and binding read it on every call.
 */
package com.melteto.pdfexpert.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.utils.getSimpleName

import java.io.File
import java.util.ArrayList

class DocumentFileAdapter(private var context: Context, private var documentFileList: ArrayList<File>) : RecyclerView.Adapter<DocumentFileAdapter.ViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called. The click handlers use safe calls, so
     * clicks do nothing until then.
     */
    private var onItemClickListener: OnItemClickListener? = null

    private var showInfo: Boolean = false

    /**
     * Only stores the flag. Rows already on screen show the change only when they are bound again.
     */
    fun setShowInfo(showInfo: Boolean) {
        this.showInfo = showInfo
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating without a parent drops layout params, so they are set here: full width, with
        // height taken from the content.
        val view = View.inflate(context, R.layout.item_file, null)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = documentFileList[position]
        // Splits the name at the last dot: "a.b.pdf" gives the name "a.b" and the suffix ".pdf".
        // A name without a dot is all name, with an empty suffix.
        val fileName = getSimpleName(file.name)
        val suffix = file.name.substring(fileName.length)
        holder.tvFileName.text = fileName
        if (showInfo) {
            holder.tvFileInfo.visibility = View.VISIBLE
            // Size and time are joined by a full-width space. The time uses TimeUtils' default
            // pattern.
            holder.tvFileInfo.text = "${FileUtils.getSize(file)}　${TimeUtils.millis2String(file.lastModified())}"
        } else {
            holder.tvFileInfo.visibility = View.GONE
        }
        // Matching is case-sensitive, so ".PDF", an empty suffix or any unlisted suffix all fall
        // through to the image icon.
        when (suffix) {
            ".doc", ".docx" -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_word)
            }
            ".pdf" -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_pdf)
            }
            ".html", ".htm" -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_html)
            }
            ".ppt", ".pptx" -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_ppt)
            }
            ".txt" -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_txt)
            }
            ".xls", ".xlsx" -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_excel)
            }
            else -> {
                holder.ivFileIcon.setImageResource(R.drawable.icon_file_image)
            }
        }
        // Extra space below the last item
        val params = holder.llBody.layoutParams as LinearLayout.LayoutParams
        if (position == documentFileList.size - 1) {
            params.bottomMargin = SizeUtils.dp2px(250f)
        } else {
            // The margin is reset explicitly because a recycled holder may still carry the 250 dp
            // margin from when it showed the last row.
            params.bottomMargin = SizeUtils.dp2px(0f)
        }
        holder.llBody.setOnClickListener {
            // Reports the position captured when the row was bound. If the list changes without a
            // rebind, this value can differ from the row's current place.
            onItemClickListener?.onItemClick(holder.llBody, position)
        }
        holder.ivMore.setOnClickListener {
            onItemClickListener?.onItemChildClick(holder.ivMore, position)
        }
    }

    override fun getItemCount(): Int {
        return documentFileList.size
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Looks up its views once, in init, so binding does no view lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var llBody: LinearLayout
        lateinit var ivFileIcon: ImageView
        lateinit var ivMore: ImageView
        lateinit var tvFileName: TextView
        lateinit var tvFileInfo: TextView

        init {
            llBody = itemView.findViewById(com.pdf.expert.pro.R.id.ll_body)
            ivFileIcon = itemView.findViewById(R.id.iv_icon)
            ivMore = itemView.findViewById(R.id.iv_more)
            tvFileName = itemView.findViewById(R.id.tv_file_name)
            tvFileInfo = itemView.findViewById(R.id.tv_file_info)
        }

    }

    /**
     * onItemClick receives the row body and onItemChildClick receives the more icon, each with the
     * bound position.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemChildClick(view: View, position: Int)
    }
}
