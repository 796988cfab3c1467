/*
 * Shows document files from app folders in a list, filtered by the "type" argument, and lets the
 * user import, open, rename, share and delete them. init reads the type, registers with BusUtils,
 * wires the adapter to the shared fileList and sets the empty-state text; updateFileList then
 * rebuilds that list from disk, newest first. Rename and delete post BUS_TAG_UPDATE_FILE_LIST with
 * the file's type, and updateList decides whether this instance reloads. Importing runs through a
 * storage permission request, choiceFile and onActivityResult, which copies a picked PDF into the
 * reader folder and opens it.
 */
package com.melteto.pdfexpert.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.activity.DocumentActivity
import com.melteto.pdfexpert.adapter.DocumentFileAdapter
import com.melteto.pdfexpert.utils.BUS_TAG_UPDATE_FILE_LIST
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import com.melteto.pdfexpert.utils.PATH_FILE_READER
import com.melteto.pdfexpert.utils.choiceFile
import com.melteto.pdfexpert.utils.getDocumentFileType
import com.melteto.pdfexpert.utils.getFileType2
import com.melteto.pdfexpert.utils.getNewDestPath
import com.melteto.pdfexpert.utils.getResultFileInfo
import com.melteto.pdfexpert.utils.getSimpleName
import com.melteto.pdfexpert.utils.isPurchased
import com.melteto.pdfexpert.utils.loadAd
import com.melteto.pdfexpert.utils.shareFile
import com.melteto.pdfexpert.view.DialogInPutListener
import com.melteto.pdfexpert.view.OptionPop
import com.melteto.pdfexpert.view.getInputDialog
import com.melteto.pdfexpert.view.getVerifyDialog
import java.io.File

class ReaderFragment : Fragment() {

    /**
     * Created in onActivityCreated and shown under an item's child view to offer rename, share and
     * delete for that item.
     */
    lateinit var optionPop: OptionPop

    /**
     * The adapter holds this same list instance, so updateFileList clears and refills it in place
     * rather than replacing it; adapter positions index directly into it.
     */
    var fileList = ArrayList<File>()
    lateinit var adapter: DocumentFileAdapter

    lateinit var importWayDialog: Dialog

    /**
     * Empty means the plain reader mode, which lists PDFs under PATH_FILE_READER; "all", "pdf",
     * "word", "excel", "ppt" and "txt" filter PATH_FILE_MANAGEMENT, and any other value falls back
     * to the reader mode listing.
     */
    var type = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_reader, null)


    /**
     * The view exists by this point, so init and setListener can use requireView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        optionPop = OptionPop(requireContext())

        // init must run before setListener, because setListener uses the lateinit adapter that
        // init creates.
        init()
        setListener()
    }

    override fun onResume() {
        super.onResume()
        // isVisible is false while the fragment is hidden, so only the fragment on screen switches
        // the status bar to light mode.
        if (isVisible) {
            BarUtils.setStatusBarLightMode(requireActivity(), true)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Runs on hide and on show; isVisible already reflects the new state, so only showing sets
        // light mode.
        if (isVisible) {
            BarUtils.setStatusBarLightMode(requireActivity(), true)
        }
    }

    private fun init() {
        // A missing arguments bundle or a missing key both give "", which selects the reader mode.
        type = arguments?.getString("type", "") ?: ""

        // Paired with unregister in onDestroy; while registered, updateList receives the bus
        // posts.
        BusUtils.register(this)

        // 创建适配器，并将 fileList 传入其中
        adapter = DocumentFileAdapter(requireContext(), fileList)
        // 将适配器设置到RecyclerView上，
        requireView().findViewById<RecyclerView>(R.id.rv_reader_pdf).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_reader_pdf).adapter = adapter

        // Only the reader mode pushes the list and empty text below the status bar, shows the add
        // button and loads the banner ad.
        if (type.isEmpty()) {
            BarUtils.addMarginTopEqualStatusBarHeight(requireView().findViewById<RecyclerView>(R.id.rv_reader_pdf))
            BarUtils.addMarginTopEqualStatusBarHeight(requireView().findViewById<TextView>(R.id.tv_no_pdf))
            requireView().findViewById<ImageView>(R.id.iv_reader_add).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.adv_banner).visibility = View.VISIBLE
            loadAd(requireView().findViewById<LinearLayout>(R.id.adv_banner))
        } else {
            // For example, "all" shows "No DOCUMENT yet", and "word" shows "No WORD yet".
            val typeName = if (type == "all") {
                "DOCUMENT"
            } else {
                type.uppercase()
            }
            requireView().findViewById<TextView>(R.id.tv_no_pdf).text =
                "No ${typeName} yet\nClick the top right button to import ${typeName}"
        }
        // 更新 fileList 并通知适配器更新RecyclerView视图
        updateFileList()
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.iv_reader_add).setOnClickListener {
            // The button does nothing unless isPurchased returns true; after the permission is
            // granted, choiceFile uses request code 0 and the pick comes back in onActivityResult.
            if (isPurchased(requireActivity())) {
                PermissionUtils.permission(PermissionConstants.STORAGE)
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            choiceFile(this@ReaderFragment, 0)
                        }

                        override fun onDenied() {
                            ToastUtils.showShort("no File Permission")
                        }
                    }).request()
            }
        }
        adapter.setOnItemClickListener(object : DocumentFileAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (isPurchased(requireActivity())) {
                    // Opens the file at the clicked position and passes the isConvert argument,
                    // which is null when the fragment has no arguments.
                    DocumentActivity.startActivity(
                        requireActivity(),
                        fileList[position],
                        arguments?.getBoolean("isConvert")
                    )
                }
            }


            override fun onItemChildClick(view: View, position: Int) {

                // Captured when the item is clicked, so the popup callbacks act on this File even
                // if the list reloads in the meantime.
                val file = fileList[position]
                optionPop.showDown(view, object : OptionPop.OptionPopListener {
                    override fun onRename() {
                        if (isPurchased(requireActivity())) {
                            // A name without a dot is all base name, with no extension.
                            val simpleName =
                                getSimpleName(file.name)
                            // The suffix is whatever getSimpleName left off. For example, if it
                            // returns "report" for "report.pdf", fileType is ".pdf".
                            val fileType =
                                file.name.substring(simpleName.length)

                            getInputDialog(requireContext(),
                                null, null, "Please enter a new file name",
                                "The new file name", simpleName, object : DialogInPutListener() {
                                    override fun onConfirm(input: String?) {
                                        super.onConfirm(input)
                                        if (input.isNullOrEmpty()) {
                                            ToastUtils.showShort("The file name cannot be empty")
                                        } else {
                                            // The user edits only the base name, and the old
                                            // suffix is always added back. For example, " notes "
                                            // with ".pdf" gives "notes.pdf".
                                            val name = input.trim() + fileType
                                            // Checks for the new name in the same folder. If a
                                            // file already has that name, including when the name
                                            // is unchanged, only a toast is shown.
                                            if (FileUtils.isFileExists(file.parent + File.separator + name)) {
                                                ToastUtils.showShort("A file with the same name already exists")
                                            } else {
                                                FileUtils.rename(file, name)
                                                // Posts with the file's type so every list
                                                // showing that type can refresh, not only this one.
                                                BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, getFileType2(getDocumentFileType(file.path)))
                                            }

                                        }
                                    }
                                }).show()
                        }
                    }

                    override fun onShare() {
                        shareFile(requireActivity(), file)
                    }

                    override fun onDelete() {
                        if (isPurchased(requireActivity())) {
                            getVerifyDialog(requireContext(),
                                null,
                                "Confirm whether to delete the file. After deletion, the file cannot be recovered",
                                "cancel",
                                "confirm",
                                false,
                                false,
                                object : DialogInPutListener() {
                                    override fun onConfirm(input: String?) {
                                        super.onConfirm(input)
                                        FileUtils.delete(file)
                                        // file.path still holds the deleted file's path, and here
                                        // it serves only to derive the type tag from the name.
                                        BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, getFileType2(getDocumentFileType(file.path)))
                                    }
                                }).show()
                        }
                    }
                })
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null info matches no branch, and so does any type other than "pdf", so those results
        // are ignored.
        val info = getResultFileInfo(resultCode, data)
        when (info?.fileType) {
            "pdf" -> {
                // getNewDestPath receives the reader folder plus the picked name, and the copy
                // goes to the path it returns.
                val destPath = getNewDestPath(PATH_FILE_READER + info.fileName)

                //生成新地址，并复制到浏览的文件夹下
                FileUtils.copy(info.filePath, destPath)

                //跳转到阅读页
                DocumentActivity.startActivity(requireActivity(), File(destPath))

                // Reloads only this instance directly; no bus post is made, so other lists are not
                // told about the import.
                this.updateFileList()
            }
        }
    }

    /**
     * 更新文件列表
     */
    private fun updateFileList() {
        // Collected in a temporary list so that fileList changes only once, just before the
        // adapter is notified.
        val fList = mutableListOf<File>()
        // Each branch lists its folder recursively. Suffix checks are case-sensitive, so "A.PDF"
        // does not match ".pdf".
        when (type) {
            "all" -> {
                //所有文件
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_MANAGEMENT,
                        { true },
                        true
                    )
                )
            }

            "pdf" -> {
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_MANAGEMENT,
                        { file -> file.name.endsWith(".pdf") },
                        true
                    )
                )
            }

            "word" -> {
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_MANAGEMENT,
                        { file -> file.name.endsWith(".doc") || file.name.endsWith(".docx") },
                        true
                    )
                )
            }

            "excel" -> {
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_MANAGEMENT,
                        { file -> file.name.endsWith(".xls") || file.name.endsWith(".xlsx") },
                        true
                    )
                )
            }

            "ppt" -> {
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_MANAGEMENT,
                        { file -> file.name.endsWith(".ppt") || file.name.endsWith(".pptx") },
                        true
                    )
                )
            }

            "txt" -> {
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_MANAGEMENT,
                        { file -> file.name.endsWith(".txt") },
                        true
                    )
                )
            }

            else -> {
                fList.addAll(
                    FileUtils.listFilesInDirWithFilter(
                        PATH_FILE_READER,
                        { file -> file.name.endsWith(".pdf") },
                        true
                    )
                )
            }
        }
        // Sorts by lastModified descending, so the newest file comes first; files with equal times
        // keep their listing order because sortWith is stable.
        fList.sortWith { o1, o2 ->
            o2.lastModified().compareTo(o1.lastModified())
        }
        fileList.clear()
        fileList.addAll(fList)
        adapter.notifyDataSetChanged()

        // Exactly one of the empty-state text and the list is visible, depending on whether any
        // file was found.
        if (fileList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_no_pdf).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_reader_pdf).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_no_pdf).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_reader_pdf).visibility = View.VISIBLE
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        // Stops bus delivery that began in init, so posts no longer reach this fragment.
        BusUtils.unregister(this)
    }

    /**
     * Delivery on the main thread lets updateFileList touch views directly.
     */
    @BusUtils.Bus(tag = BUS_TAG_UPDATE_FILE_LIST, threadMode = BusUtils.ThreadMode.MAIN)
    fun updateList(type: String?) {
        // Reloads when the posted type equals this one, always in "all" mode, and in reader mode
        // only for "pdf". For example, a "pdf" post reaches the "pdf", "all" and reader instances,
        // while a null post reaches only "all".
        if (this.type == type || this.type == "all" || (this.type.isEmpty() && type == "pdf")) {
            updateFileList()
        }
    }


}
