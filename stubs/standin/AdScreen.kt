// Shared piece of the ad-network SDK stand-ins (stubs/com/{google,inmobi,facebook,mbridge,mobilefuse,
// moloco,bytedance,vungle}): the networks' own full-screen ad screens can't be had, so a shown ad is a
// plain Dialog that names the network and the ad. Closing it (back, a tap, or dismiss()) ends the ad,
// as the user closing the network's ad does. No network traffic.
package standin

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

object AdScreen {
    /** Shows the ad screen; [onShown] runs once it is up, [onClosed] once it is closed. */
    fun show(context: Context, text: String, onShown: () -> Unit, onClosed: () -> Unit): Dialog {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setOnShowListener { onShown() }
        dialog.setOnDismissListener { onClosed() }
        dialog.show()
        return dialog
    }

    /** SDK callbacks arrive on the main thread, after the call that started them returns. */
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
