/*
 * Counterpart of ConvertPdfFragment for PDF input. Its select button opens the import-way dialog
 * built with mode 0. Only a picked file whose type is exactly pdf is copied under
 * PATH_FILE_MANAGEMENT and opened in DocumentActivity. Setup in onActivityCreated runs in the same
 * order: the status bar margin, the dialog, then the listeners and the banner ad.
 */
package com.melteto.pdfexpert.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.app.Dialog
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.activity.DocumentActivity
import com.melteto.pdfexpert.activity.FileManagementActivity
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import com.melteto.pdfexpert.utils.getNewDestPath
import com.melteto.pdfexpert.utils.getResultFileInfo
import com.melteto.pdfexpert.utils.loadAd
import com.melteto.pdfexpert.view.getImportWayDialog
import java.io.File

class PdfConvetrtFragment : Fragment() {


    /**
     * Created by init with mode 0. It must exist before tv_select_pdf is tapped.
     */
    lateinit var importWayDialog: Dialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_pdf_convert, null);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        BarUtils.addMarginTopEqualStatusBarHeight(requireView().findViewById<TextView>(R.id.tv_files_management))
        init()
        setListener()
        loadAd(requireView().findViewById<LinearLayout>(R.id.adv_banner))
    }

    private fun init() {
        importWayDialog = getImportWayDialog(this, 0)
    }

    override fun onResume() {
        super.onResume()
        // Only the visible fragment restores light status bar icons, both when it is resumed and
        // when it is shown again after being hidden.
        if (isVisible) BarUtils.setStatusBarLightMode(requireActivity(), true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isVisible) BarUtils.setStatusBarLightMode(requireActivity(), true)
    }

    private fun setListener() {
        requireView().findViewById<TextView>(R.id.tv_files_management).setOnClickListener {
            startActivity(Intent(requireActivity(), FileManagementActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tv_select_pdf).setOnClickListener {
            importWayDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val resultFileInfo = getResultFileInfo(resultCode, data)
        // The check is case-sensitive, so a type of "PDF" does not match and the result is
        // dropped, as is a null result.
        if (resultFileInfo != null && "pdf" == resultFileInfo.fileType) {
            // The destination is built from the original file name inside PATH_FILE_MANAGEMENT and
            // passed through getNewDestPath before copying.
            val filePath = getNewDestPath(PATH_FILE_MANAGEMENT + resultFileInfo.fileName)
            FileUtils.copy(resultFileInfo.filePath, filePath)
            DocumentActivity.startActivity(requireActivity(), File(filePath), true)
        }
    }

}
