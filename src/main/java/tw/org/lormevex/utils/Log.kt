package tw.org.lormevex.utils

class Log {
    companion object {
        fun v(msg: String){
            android.util.Log.v(getTAG(),msg)
        }

        fun v(msg: String, thr: Throwable) {
            android.util.Log.v(getTAG(),msg,thr)
        }

        fun d(msg: String) {
            android.util.Log.d(getTAG(),msg)
        }

        fun d(msg: String, thr: Throwable) {
            android.util.Log.d(getTAG(),msg,thr)
        }

        fun i(msg: String) {
            android.util.Log.i(getTAG(),msg)
        }

        fun i(msg: String, thr: Throwable) {
            android.util.Log.i(getTAG(),msg,thr)
        }

        fun e(msg: String) {
            android.util.Log.e(getTAG(),msg)
        }

        fun w(msg: String) {
            android.util.Log.w(getTAG(),msg)
        }

        fun w(msg: String, thr: Throwable) {
            android.util.Log.w(getTAG(),msg,thr)
        }

        fun w(thr: Throwable) {
            // Android's Log needs a message, so an empty one is passed.
            android.util.Log.w(getTAG(),"",thr)
        }

        fun e(msg: String, thr: Throwable) {
            android.util.Log.e(getTAG(),msg,thr)
        }

        // Builds the tag from the file name and method of the code that called the logging method
        private fun getTAG(): String {
            val e = Throwable().fillInStackTrace()
            // Index 0 is getTAG and 1 is the public wrapper, so 2 is the calling code; calling
            // getTAG through any extra layer would shift this.
            val caller = e.stackTrace[2]
            // Keeps the text before the first dot, so "MainActivity.kt" becomes "MainActivity". A
            // frame without a file name (a shrunk build) gives its simple class name instead.
            val tmp = caller.fileName?.split(".")?.get(0) ?: caller.className.substringAfterLast('.')
            return "$tmp.${caller.methodName}()"
        }
    }
}
