/*
 * Runs once when the app process starts: it sets up the shared HTTP client, configures the global
 * image loader with caching off by default, empties that loader's memory and disk caches, and then
 * loads the current skin through a skin manager that has Material, ConstraintLayout and CardView
 * inflaters added. The image loader must be initialized before its caches are cleared, since the
 * library rejects calls made before init.
 */
package com.dradafen.usmart.Application;

import android.app.Application;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dradafen.usmart.util.HttpUtil;

import skin.support.SkinCompatManager;
import skin.support.app.SkinCardViewInflater;
import skin.support.constraint.app.SkinConstraintViewInflater;
import skin.support.design.app.SkinMaterialViewInflater;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		HttpUtil.initClient();
		initImageCache();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		SkinCompatManager.withoutActivity(this)
				.addInflater(new SkinMaterialViewInflater())
				.addInflater(new SkinConstraintViewInflater())
				.addInflater(new SkinCardViewInflater())
				.setSkinStatusBarColorEnable(false)
				.setSkinWindowBackgroundEnable(false)
				.loadSkin();
	}


	private void initImageCache() {

		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(false);
		builder.cacheOnDisc(false);
		// Images are decoded with power-of-two sampling, so a bitmap is shrunk by 2, 4, 8 and so
		// on toward the target size.
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		StorageUtils.getOwnCacheDirectory(this, "imageloader/wjc");
		// Up to five download threads run, and LIFO order means the most recently requested image
		// is fetched first; the memory cache is capped at 2*1024*1024 bytes (2 MiB), and
		// connections time out after 5000 ms and reads after 30000 ms.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(dm.widthPixels, dm.heightPixels)
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheExtraOptions(200,200)
				.memoryCache(new UsingFreqLimitedMemoryCache(2*1024*1024))
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(builder.build())
				.imageDownloader(new BaseImageDownloader(this,5*1000,30*1000))
				.build();
		ImageLoader.getInstance().init(config);


	}

	/**
	 * Builds a fresh options object with memory and disk caching both off, matching the loader
	 * defaults set in initImageCache.
	 */
	public static DisplayImageOptions getLoaderOptions(){
		DisplayImageOptions.Builder mb = new DisplayImageOptions.Builder();
		mb.cacheInMemory(false);
		mb.cacheOnDisc(false);
		return mb.build();
	}

}
