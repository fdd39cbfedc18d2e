package app.cache.images

import android.os.StatFs

/** The block figures of a StatFs as longs (the int getters overflow on large storage). */
object StatFsCompat {
    @JvmStatic
    fun blockSize(statFs: StatFs): Long = statFs.blockSizeLong

    @JvmStatic
    fun blockCount(statFs: StatFs): Long = statFs.blockCountLong

    @JvmStatic
    fun availableBlocks(statFs: StatFs): Long = statFs.availableBlocksLong
}
