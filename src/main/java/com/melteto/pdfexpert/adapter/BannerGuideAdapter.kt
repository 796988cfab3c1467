/*
 * Supplies the pages of a guide banner built on the youth banner library. Each page is inflated
 * from one layout at full size, and its background is picked by its position. Binding never reads
 * the string data. Only positions 0, 1 and 2 set a background, so any later page keeps whatever
 * background its view already has.
 */
package com.melteto.pdfexpert.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.melteto.pdfexpert.R
import com.youth.banner.adapter.BannerAdapter

class BannerGuideAdapter(var context: Context, bannerList: List<String>) : BannerAdapter<String, BannerGuideAdapter.BannerViewHolder>(bannerList) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view: View = View.inflate(context, R.layout.item_banner_guide, null)
        // Inflating with a null parent leaves the view without layout params. MATCH_PARENT on both
        // sides makes each page fill the banner.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return BannerViewHolder(view)
    }

    /**
     * Holder is nullable here, so each call goes through a safe call and does nothing when the
     * holder is null.
     */
    override fun onBindView(holder: BannerViewHolder?, data: String, position: Int, size: Int) {
        if (position == 0) {
            holder?.llBody?.setBackgroundResource(R.drawable.bg_guide_1)
        } else if (position == 1) {
            holder?.llBody?.setBackgroundResource(R.drawable.bg_guide_2)
        } else if (position == 2) {
            holder?.llBody?.setBackgroundResource(R.drawable.bg_guide_3)
        }
    }

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llBody: LinearLayout = view.findViewById(com.pdf.expert.pro.R.id.ll_body)
        var ivTips: ImageView = view.findViewById(R.id.iv_tips)
    }


}
