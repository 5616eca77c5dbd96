package com.example.hitv

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader

import com.example.hitv.data.monetization.StartupProbe
import com.example.hitv.data.settings.HitvImages

/**
 * 앱 실행 시 한 번만 만들어지는 Application 클래스입니다.
 * Coil 이미지 로딩 설정을 한 곳에서 제공하려고 사용합니다.
 */
class HitvApplication : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        StartupProbe.install()
    }

    /**
     * Coil이 이미지를 화면에 표시할 때 필요한 ImageLoader를 반환합니다.
     * App 전체에서 같은 loader를 공유한다.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        HitvImages.get(context).imageLoader
}
