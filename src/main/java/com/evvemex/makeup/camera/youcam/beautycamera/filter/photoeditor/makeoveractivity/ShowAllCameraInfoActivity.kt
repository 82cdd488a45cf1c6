/*
 * Lists every camera on the device. Indices from zero up to the camera count are mapped through
 * CameraInfoMapper on a computation thread. Each result becomes a row on the main thread showing
 * the index and facing, and a click opens the flattened parameters as key-value info. Failures go
 * to ErrorLogger, and addDisposable takes the subscription.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.torletro.beautycircle.Intents
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class ShowAllCameraInfoActivity : BaseFragmentActivity() {
    /**
     * Looked up lazily, so the first access must come after setContentView in onCreate.
     */
    val showAllBackImageView: ImageView by lazy { findViewById<ImageView>(R.id.show_all_back_image) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_camera_info_layout)
        showAllBackImageView.setOnClickListener {
            finish()
        }
        showCameraInfoList()
    }

    private fun showCameraInfoList() {
        val listContainer = findViewById<LinearLayout>(R.id.list_show_all_camera_info)
        // With zero cameras nothing is added. An exception for any camera, such as one that cannot
        // be opened, ends the stream, so cameras after it get no row.
        addDisposable(Observable.range(0, Camera.getNumberOfCameras())
                .subscribeOn(Schedulers.computation())
                .map(CameraInfoMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Triple<Int, Int, String>> { triple ->
                    listContainer.addView(TestSettingActivity.SettingRowView(this@ShowAllCameraInfoActivity)
                            .setTitle(getString(R.string.u_camera) + " " + triple.first)
                            .setValueRes(triple.second)
                            .setOnClickListener(View.OnClickListener {
                                Intents.showKeyValueInfo(this@ShowAllCameraInfoActivity,
                                        "Camera Flatten", triple.third, ";", "=")
                            }).build())
                }, ErrorLogger)
        )

    }

    companion object {
    }
}
