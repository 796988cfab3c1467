/*
 * Shows the user's documents grouped by type, with one navigation fragment per type inside a
 * single host and an Import button that opens a dialog for choosing where to import from. Picking
 * a radio button swaps the shown fragment and records the matching type key in tempType. When a
 * picked file comes back through onActivityResult, it is copied into the file-management folder
 * and a bus event carrying its type tells listeners to refresh. init must run before setListener,
 * because it assigns the lateinit controller and dialog that the listeners use, and the bus
 * registration made there is undone in onDestroy.
 */
package com.melteto.pdfexpert.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.utils.BUS_TAG_UPDATE_FILE_LIST
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import com.melteto.pdfexpert.utils.getFileType2
import com.melteto.pdfexpert.utils.getNewDestPath
import com.melteto.pdfexpert.utils.getResultFileInfo
import com.melteto.pdfexpert.view.getImportWayDialog
import com.melteto.pdfexpert.view.FixFragmentNavigator

class FileManagementActivity : AppCompatActivity() {
    private lateinit var navController: NavController
    /**
     * Holds the key of the last tab chosen: "word", "all", "excel", "pdf", "ppt" or "txt". It
     * stays empty until the radio group first reports a change.
     */
    var tempType = ""
    lateinit var importWayDialog: Dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_management)
        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.rl_top_bar))
        init()
        setListener()
    }

    private fun setListener() {
        // Each radio id navigates to its own destination and then stores the key. An id not listed
        // here changes neither the fragment nor tempType.
        findViewById<RadioGroup>(R.id.rg_type).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_word -> {
                    navController.navigate(R.id.wordFragment)
                    tempType = "word"
                }
                R.id.rb_all -> {
                    navController.navigate(R.id.allFragment)
                    tempType = "all"
                }
                R.id.rb_excel -> {
                    navController.navigate(R.id.excelFragment)
                    tempType = "excel"
                }
                R.id.rb_pdf -> {
                    navController.navigate(R.id.pdfFragment)
                    tempType = "pdf"
                }
                R.id.rb_ppt -> {
                    navController.navigate(R.id.pptFragment)
                    tempType = "ppt"
                }
                R.id.rb_txt -> {
                    navController.navigate(R.id.txtFragment)
                    tempType = "txt"
                }
            }

        }

        // The left text acts as a back button by routing to the normal back handling.
        findViewById<TextView>(R.id.tv_left).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            importWayDialog.show()
        }
    }

    private fun init() {
        BusUtils.register(this)
        // The dialog is built once here and shown again on each Import tap.
        importWayDialog = getImportWayDialog(this, 2)
        navController = Navigation.findNavController(this, R.id.fragment_file_management);
        // The double-bang throws if the layout has no fragment with this id, so the navigator
        // cannot be built without the host.
        val hostFragment = supportFragmentManager.findFragmentById(R.id.fragment_file_management)!!
        // Custom navigator registered before the graph is set so fragments are reused
        val navigator = FixFragmentNavigator(
            this,
            hostFragment.childFragmentManager,
            R.id.fragment_file_management
        )
        navController.navigatorProvider.addNavigator(navigator)
        navController.setGraph(R.navigation.nav_file_management)
        findViewById<TextView>(R.id.tv_middle).text = "File management"
        findViewById<TextView>(R.id.tv_right).gravity = Gravity.CENTER
        findViewById<TextView>(R.id.tv_right).setBackgroundResource(R.drawable.shap_round_gray_border_8dp)
        // Gives the Import label 12 dp of horizontal padding, with dp2px converting to pixels for
        // the screen density.
        findViewById<TextView>(R.id.tv_right).setPadding(
            SizeUtils.dp2px(12f),
            0,
            SizeUtils.dp2px(12f),
            0
        )
        (findViewById<TextView>(R.id.tv_right).layoutParams as RelativeLayout.LayoutParams).rightMargin =
            SizeUtils.dp2px(16f)
        (findViewById<TextView>(R.id.tv_right).layoutParams as RelativeLayout.LayoutParams).height =
            SizeUtils.dp2px(30f)
        // TextView.setTextSize with a bare float uses sp units, so this is 14 sp.
        findViewById<TextView>(R.id.tv_right).textSize = 14f
        findViewById<TextView>(R.id.tv_right).text = "Import"
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result means no usable file came back, and then nothing is copied or posted.
        val documentFileBean = getResultFileInfo(resultCode, data)
        if (documentFileBean != null) {
            // The source path from the result is copied to a target built from the file-management
            // folder plus the original name, passed through getNewDestPath.
            FileUtils.copy(
                documentFileBean.filePath,
                getNewDestPath(PATH_FILE_MANAGEMENT + documentFileBean.fileName)
            )
            // The post comes after the copy returns, so a refresh can see the new file.
            BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, getFileType2(documentFileBean.fileType))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in init so the bus stops holding this activity once it is
        // destroyed.
        BusUtils.unregister(this)
    }

}
