package app.background

import android.content.BroadcastReceiver

class BroadcastHelper {
    abstract class Receiver : BroadcastReceiver()
}
