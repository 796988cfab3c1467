package com.melteto.pdfexpert.utils

class PublicHelper2 {

    companion object {

        // 获取是否是订阅状态
        fun isPurchased2(): Boolean {
            // No context is passed, so this only reads the state and never opens SellActivity.
            return isPurchased()
        }

    }

}
