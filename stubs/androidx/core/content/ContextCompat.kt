/*
 * Stand-in for androidx.core's ContextCompat (stubs/): only the permission check the app calls,
 * answered by the framework's own Context.checkPermission for this process.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
